/*
 * Callbacks that report progress while fragments are reassembled into a message.
 */
package casa.dodwan.pubsub;

import casa.dodwan.docware.Descriptor;
import casa.dodwan.message.Message;
import casa.dodwan.util.Processor;

/**
 * Told of the progress of message assembly.
 */
public interface PubSubListener
{
	/**
	 * Called for each fragment, with the count still missing.
	 */
	public void newFragmentReceived(String docId, int nbFragments, int nbMissingFragments,
					Descriptor descriptor, Processor<Message> processor) throws Exception;

	/**
	 * Called once a message is complete.
	 */
	public void newMessageReceived(Message message, Processor<Message> processor) throws Exception;
}
