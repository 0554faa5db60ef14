package casa.dodwan.forwarding;

/**
 * <p>Defines the basics for all msg forwarding protocol.</p>
 *
 * <p>All msg passing throught a protocol go into/from a input/output relay :
 *
 * input : <br>
 *          - getting to a node A's cache
 *               * writes to previous Sink in Cache
 *          - leaving node A's cache
 *               * writes to next component in CommunicationsLayer for A's node
 * ouput : <br>
 *         - going to a node B's cache
 *              * writes to previous Sink in CommunicationsLayer for B's node
 *         - leaving a node C's cache
 *              * gives to next forwarding protocol 
 * </p>
 *
 *@see InputSinkRelay
 *@see OutputSinkRelay
 */
public abstract class ForwardingProtocol<E>
{
  /**
   * Sink Relay to use when writing to previous Cache component
   */
  public InputSinkRelay inputSink        = null;

  /**
   * Sink Relay to use when writing to the next CommunicationLayer component
   */
  public OutputSinkRelay outputSink      = null;


  /**
   * Initialisation of input/ouput sink relays.
   */
  public ForwardingProtocol(){inputSink = new InputSinkRelay(this);outputSink= new OutputSinkRelay(this);}
  
  /**
   * Method called to propagate a msg to the neighbours.
   * It can decrement a ttl (time to live), or change the msg.
   */
  public abstract void forward (E message);
  
  /**
   * Method supposed to be called by the communication layer to actually handle the incoming msg.
   */
  public abstract void receive(E msg);
  
  /**
   * This method is supposed to help the forwarding protocol work in its context.
   * It upadate the msg fields to add type of forwarding, routing info, effective time to leave (ttl)...
   */
  public abstract void send(E msg);


}
