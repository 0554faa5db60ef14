/*
 * Passes received messages straight to the input sink and outgoing ones straight to the output
 * sink, and forward does nothing, so no message is relayed on.
 */
package casa.dodwan.forwarding;

import casa.dodwan.message.Message;

public class OneHopProtocol extends ForwardingProtocol<Message> 
{

	@Override
	public void forward(Message message) {			// No message forwarding is done
	}

	@Override
	public void receive(Message doc) 
	{	
		try {
			inputSink.sink_.write(doc);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void send(Message doc) {
		try {
			outputSink.sink_.write(doc);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
