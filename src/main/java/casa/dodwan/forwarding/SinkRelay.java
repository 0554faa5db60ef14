/*
 * Couples a forwarding protocol with one downstream sink: subclasses turn write into a protocol
 * call, and the protocol writes its results to sink_. addSink replaces any earlier sink.
 */
package casa.dodwan.forwarding;

import casa.dodwan.util.Sink;
import casa.dodwan.util.Verbosity;

public abstract class SinkRelay<E> implements Sink<E>
{
	protected ForwardingProtocol<E> protocol_;
	protected Sink<E> sink_;	
	public Verbosity verbosity = new Verbosity();
	
	public SinkRelay(ForwardingProtocol prot) {
		protocol_ = prot;
	}
	
	public void addSink(Sink<E> sink)
	{
		if (verbosity.isEnabled())
			System.out.println(this+"Dispatcher.addSink("+sink+")");
		sink_ = sink;
	}

	public Sink<E> getSink()
	{
		return sink_;
	}
	
	public abstract void write(E item);
}
