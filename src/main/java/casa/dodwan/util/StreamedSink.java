package casa.dodwan.util;

import java.util.Collection;

/**
 * Writes the elements of a collection to a sink one after the other, spaced by the delay in
 * milliseconds: the first at once, the next ones on the shared timer. With a delay of 0 all are
 * written at once.
 */
public class StreamedSink<E>
{
    private Sink<E> sink_;
    private long delay_;

    public StreamedSink(Sink<E> sink, long delay)
    {
	sink_ = sink;
	delay_ = delay;
    }

    public void setDelay(long delay) { delay_ = delay; }

    public void write(Collection<E> values) throws Exception
    {
	// Delays add up: with a delay of 50 ms and three values, the writes happen at 0, 50 and 100
	// ms. Only the first runs on the caller's thread; an empty collection writes nothing.
	long delay = 0;
	for (E value : values) {
	    if (delay == 0)
		sink_.write(value);
	    else
		Time.timer().schedule(new SendTask<E>(sink_, value), delay);
	    delay += delay_;
	}
    }
}
