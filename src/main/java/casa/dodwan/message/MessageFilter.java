package casa.dodwan.message;

import casa.dodwan.docware.Descriptor;
import casa.dodwan.util.Selector;
import casa.dodwan.util.Sink;
import casa.dodwan.util.SinkListener;
import casa.dodwan.util.Verbosity;

import java.util.HashSet;

/**
 * Hands a message to the sink when at least one selector matches it, or when there are no
 * selectors.
 */
public class MessageFilter implements Sink<Message>, SinkListener<Message>
{
	// Selecteurs utilises par le filtre 
	private HashSet<Selector<Descriptor>> selectors_;
	
	// Sink recevant les messages acceptes
	private Sink<Message> sink_;

	public Verbosity verbosity = new Verbosity();
	
	/**
	 * Message Filter Constructor
	 * @param sink : sink recevant les messages acceptés.
	 * @param selector : premier sélecteur du filtre.
	 */
	public MessageFilter(Sink<Message> sink, Selector<Descriptor> selector)
	{
		setSink(sink);
		addSelector(selector);
	}
	
	public HashSet<Selector<Descriptor>> getSelectors() {
		return selectors_;
	}
	
	public Sink<Message> getSink() {
		return sink_;
	}

	/**
	 * Replaces all current selectors with this one.
	 */
	public void setSelector(Selector<Descriptor> selector)
	{
		if(selectors_ == null) selectors_ = new HashSet<Selector<Descriptor>>();
		selectors_.clear();
		selectors_.add(selector);
	}
	
	public void addSelector(Selector<Descriptor> selector)
	{
		if(selectors_ == null) selectors_ = new HashSet<Selector<Descriptor>>();
		selectors_.add(selector);
	}
	
	public void setSink(Sink<Message> sink)
	{
		sink_ = sink;
	}

	/**
	 * On recoit des messages. Si un des sélecteurs les accepte, ces messages sont dirigés vers
	 * le Sink qui est derrière.
	 */
	public void write(Message message) throws Exception
	{
		boolean matched = ((selectors_ == null) || selectors_.isEmpty());

		// Once matched is true, || skips the remaining selectors.
		for (Selector<Descriptor> selector : selectors_)
			matched = ((matched) || ( (selector.isMatchedBy(message.getDescriptor()))));

		if(verbosity.isEnabled()) {
		System.out.println("Filter.write()"+message+")");
		System.out.println("  Selector is matched: "+matched);
		}

		// Messages no selector accepts are dropped without notice.
		if(matched) sink_.write(message);
	}
}
