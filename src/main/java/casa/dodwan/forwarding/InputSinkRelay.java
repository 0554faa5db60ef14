package casa.dodwan.forwarding;

import casa.dodwan.message.Message;

/**
*
* Interface between the Cache and the Forwarding Protocol.
* All msg going into node get through it.
*
*/
public class InputSinkRelay extends SinkRelay<Message>
{

  /**
  * Upon initialisation of relay we want to keep the
  * Protocol handling it
  */
  public InputSinkRelay(ForwardingProtocol prot)
  {
    super(prot);
  }

  /**
   * we define here the msg handler for the
   * forwarding protocol.
   */
  @Override
  public void write(Message doc)
  {
    // Everything written into this relay goes to the protocol's receive, which decides whether to
    // forward before delivering.
    protocol_.receive(doc);
  }

}
