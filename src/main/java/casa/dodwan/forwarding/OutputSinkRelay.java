/*
 * Sends every message written to it into the protocol's send, which decides how it goes out.
 */
package casa.dodwan.forwarding;

import casa.dodwan.message.Message;

public class OutputSinkRelay extends SinkRelay<Message>
{
	public OutputSinkRelay(ForwardingProtocol prot) {
		super(prot);
	}
	
	@Override
	public void write(Message doc) {			
		protocol_.send(doc);	
	}
}
