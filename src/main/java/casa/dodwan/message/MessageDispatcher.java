/*
 * Passes each received message to every registered listener in turn; an exception from one
 * listener stops the loop and propagates to the caller.
 */
package casa.dodwan.message;

import casa.dodwan.util.Listenable;

public class MessageDispatcher extends Listenable<MessageListener>
	implements MessageListener
{
	public void receivedMessage(Message message) throws Exception
	{
		for (MessageListener listener : getListeners())
		{
			listener.receivedMessage(message);
		}
	}
}
