package casa.dodwan.forwarding;

import casa.dodwan.message.Message;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * <p>MPR-SR forwarding protocol implem.</p>
 * <p>There is a entry for the forwarding of routed msg  
 * <br></p>
 * @see MPRAlgorithm 
 * @see NeighbourhoodManager
 * @see ForwardingProtocol
 *
 */
public class MPRSRProtocol extends ForwardingProtocol<Message>
{

  private int                   hopsToLive = 3;  /** Max number of level of depth in neighbourhood */
  private String                hostName_;  /** Hostname of the node it will run on */
  private MPRAlgorithm          mpr_;    /** Computation of the mprs */
  private NeighbourhoodManager  neighbourhoodManager_;  /** Object storing all neighbours information */
  private Map<String,LinkedList<String>> sourceRoute_;  /** Table used to hold values of the source route for the request */

 /** Default constuctor
 * 
 */

  public MPRSRProtocol(String hostname)
  {
    hostName_    = hostname;
    neighbourhoodManager_ = new NeighbourhoodManager(hostName_);
    mpr_ = new MPRAlgorithm(hostName_,neighbourhoodManager_);
    sourceRoute_ = new HashMap<String,LinkedList<String>>();
  }

  @Override
  /**
   * forward(Message message)
   * sends the msg away again if this host is one of its relays
   */
  public void forward (Message message) 
  {
    boolean forward = false;

    LinkedList<String> forwarders = new LinkedList<String>();
    forwarders.addAll(message.getDescriptor().getForwarders());

    LinkedList<String> relays = new LinkedList<String>();
    relays.addAll(message.getDescriptor().getRelays());

    String forwarderType = message.getDescriptor().getForwarderType();

    int hopsToLive = message.getDescriptor().getHopsToLive();
    hopsToLive--;

    // Only a host named in the relay list acts; any other host just delivers its copy.
    if(relays.size() > 0 && relays.contains(hostName_))
    { 
      if(forwarderType.equals("MPR"))
      {
        relays.clear();
        forwarders.addFirst(hostName_);
        // Relays are chosen again only while more than one hop would remain; otherwise the relay
        // list goes out empty.
        if(hopsToLive > 1)
        {
          relays = mpr_.getMprs();
        }
        forward = true;
      }
      else if(forwarderType.equals("SR") && relays.getFirst().equals(hostName_))
      {

        relays.remove(hostName_);
        forwarders.addFirst(hostName_);
        forward = true;
      }
      
      message.getDescriptor().setLastRelay(hostName_);
      message.getDescriptor().setForwarders(forwarders);
      message.getDescriptor().setRelays(relays);
      message.getDescriptor().setHopsToLive(hopsToLive);

      if(forward)
      {
        try
        {
         outputSink.sink_.write(message);
        }catch(Exception e){e.printStackTrace();}
      }
    }
  }

/*
 * Records the source route of announces and feeds direct-neighbour announces
 * to the neighbourhood manager, then forwards a copy and delivers the msg.
 */
  
  @Override
  public void receive(Message message)
  {
    String serviceType = message.getDescriptor().getServiceType();

    if (serviceType != null && serviceType.equals("service/cache/announce"))
    {
      // The forwarders list of an announce is stored as the route back to its source, most recent
      // relay first, because forwarders prepend themselves.
      sourceRoute_.put(message.getDescriptor().getSource(),message.getDescriptor().getForwarders());
      
      // An empty forwarders list means the announce came straight from its source, so only direct
      // neighbours reach the neighbourhood manager; own announces are skipped.
      if(message.getDescriptor().getForwarders().isEmpty() && !message.getDescriptor().getSource().equals(hostName_))
      {
        try
        {
          neighbourhoodManager_.write(message);
        }catch(Exception e){e.printStackTrace();}
      }
    }
    // A clone is forwarded because forward changes the descriptor, and the original must reach the
    // cache unchanged.
    forward((Message)message.clone());
    try
    {
      
      inputSink.sink_.write(message);
    }catch(Exception e){e.printStackTrace();}

  }

  @Override
  public void send(Message message)
  {
    String serviceType = message.getDescriptor().getServiceType();

    if (serviceType != null && serviceType.equals("service/cache/lookup/documents"))
    {
      message.getDescriptor().setForwarderType("SR");

      LinkedList<String> forwarders = new LinkedList<String>();
      message.getDescriptor().setForwarders(forwarders);

      LinkedList<String> relays = new LinkedList<String>();
      if(sourceRoute_.containsKey(message.getDescriptor().getDestination()))
      {
        // A stored route is used only once and is dropped, so a second lookup to the same
        // destination goes out with no relays.
        relays = sourceRoute_.get(message.getDescriptor().getDestination());
        sourceRoute_.remove(message.getDescriptor().getDestination());
      }

      message.getDescriptor().setRelays(relays);
      
      // The hop budget equals the route length, one hop per listed relay; an empty route gives
      // zero.
      message.getDescriptor().setHopsToLive(relays.size());
      try
      {
        outputSink.sink_.write(message);
      }catch(Exception e){e.printStackTrace();}
      return;
    }
    
    if (serviceType != null && serviceType.equals("service/cache/announce"))
    {
      // Relays are recomputed, and the neighbour table is read and then reset, only when an
      // announce is sent, so each announce carries the neighbours heard since the last one.
      mpr_.computeMprs();
      message.getDescriptor().setAttributeSet("neighbours",neighbourhoodManager_.getDirectNeighbours());
      neighbourhoodManager_.reset();
    }

    LinkedList<String> forwarders = new LinkedList<String>();
    message.getDescriptor().setForwarders(forwarders);

    message.getDescriptor().setForwarderType("MPR");
    message.getDescriptor().setRelays(mpr_.getMprs());

    message.getDescriptor().setHopsToLive(hopsToLive);
    
    try
    {
      outputSink.sink_.write(message);
    }catch(Exception e){System.out.println("ERROR ERROR ERROR ERROR ");e.printStackTrace();}
  }
}
