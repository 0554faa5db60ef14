package casa.dodwan.forwarding;

import casa.dodwan.message.Message;

import java.util.LinkedList;

/**
 * Flooding implementation of the forwarding protocol interface
 * 
 *  receive (ingoing flow) : if typeOfForwarding == flooding and ttl &gt; 0 then write it back on ouput, and give it to cache (via input)
 *  
 *  send (outgoing flow) : just set things up and send it away (via output)  
 *
 */
public class FloodingProtocol extends ForwardingProtocol<Message>
{
  /**
   * Hostname of the hosting node
   */
  private String hostname_;


  /**
   * <p>Init this forarder with a hostname whitch identifie the node it is ran on.</p>
   * @param hostname hostname or ip adress of the node hosting it
   */
  public FloodingProtocol(String hostname){hostname_ = hostname;}

  /**
    * <p>This method is supposed to be called upon receiving message which are not destined for the node itself.
    * It decrements hop2live , and if still &gt; 0 writes it to output.</p>
    */
  /*
    * Design details :
    *  - Loop avoidance with forwarders field, because in flooding, a node receiving twice a copy
    *    of the message with the hop2live number will not always have the same value 
    *    (depending on which node it received the message from)
    */
  @Override
  public void forward (Message message) 
  {
    // The count is decremented before the test, so a message arriving with 3 hops left is re-sent
    // with 2, and one arriving with 1 is not re-sent at all.
    int hopsToLive = message.getDescriptor().getHopsToLive();
    hopsToLive--;
    if(hopsToLive > 0)// atleast one forward
    { 
      message.getDescriptor().setHopsToLive(hopsToLive);

      // A fresh list is filled from the descriptor so the check and the append below work on this
      // host's own copy.
      LinkedList<String> forwarders = new LinkedList<String>();
      forwarders.addAll(message.getDescriptor().getForwarders());
      // A host already listed has relayed this message once, so it stops here; this breaks loops
      // that the hop count alone cannot, since copies arrive with different counts.
      if(forwarders.contains(hostname_))
      {
        return;
      }
      // The host is appended only after the duplicate check, otherwise every copy would find
      // itself listed and never leave.
      forwarders.add(hostname_);
      message.getDescriptor().setForwarders(forwarders);
      try
      {
        System.out.println("Forwarding mess:" + message.getDescriptor().getDocumentId() + " on host:" + hostname_ + " forwarders:" + forwarders);
        outputSink.sink_.write(message);
      }catch(Exception e){e.printStackTrace();}
    }
  }

 
  @Override
  /**
    * <p>This method is thought to be used by the network layer to give any message received to this forwarder</p>
    *  Flooding messages are forwarded, then every message is delivered to the cache.
   */
  public void receive(Message message)
  {
    // Only flooding messages are relayed, but every message, flooding or not, still goes to the
    // cache below.
    if(message.getDescriptor().getForwarderType().matches("FLOODING"))
      forward(message);
        try
      {
        inputSink.sink_.write(message);
      }catch(Exception e){e.printStackTrace();}

  }

  @Override
  /**
   * <p>This method is supposed to be used upon sending message.</p>
   * <p>It just sets msg fields and send it away</p>
   */
  public void send(Message message)
  {
    // The originator is listed as the first forwarder, so its own neighbours will not send the
    // message back through it.
    message.getDescriptor().setForwarderType("FLOODING");
    LinkedList<String> forwarders= new LinkedList<String>();
    forwarders.add(hostname_);
    message.getDescriptor().setForwarders(forwarders);
    // Three hops is the fixed starting budget, so a message reaches at most three relays away from
    // its source.
    message.getDescriptor().setHopsToLive(3);
    try
    {
      outputSink.sink_.write(message);
    }catch(Exception e){e.printStackTrace();}

  }
}
