/*
 * Narrows a History to recent entries. Each lookup and toString first calls purgeBefore with the
 * current time minus span_; a span of 5000 at time 100000 gives a cutoff of 95000. The size is
 * passed unchanged to History.
 */
package casa.dodwan.util;

public class BoundedHistory<TYPE>
    extends History<TYPE>
{
    private long       span_;

    public BoundedHistory(int size,
			  long span)
    {
	super(size);

	span_ = span;
    }

    public synchronized long lookupFirst(TYPE data)
    {
	purgeBefore(Time.currentTimeMillis() - span_);
	return super.lookupFirst(data);
    }

    public synchronized long lookupLast(TYPE data)
    {
	purgeBefore(Time.currentTimeMillis() - span_);
	return super.lookupLast(data);
    }

    public String toString()
    {
	purgeBefore(Time.currentTimeMillis() - span_);
	return super.toString();
    }
}
