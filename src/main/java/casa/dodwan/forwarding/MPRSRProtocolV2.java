package casa.dodwan.forwarding;

import casa.dodwan.message.Message;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

/**
 * <p>Edited version of MPR-SR-Protocol implem.</p><p> Here we will
 * try to propagate trough mpr without knowledge of fwd.</p>
 * 
 * 
 *
 */
public class MPRSRProtocolV2 extends ForwardingProtocol<Message>
{

  /** Max number of level of depth in neighbourhood */
  private int                   hopsToLive = 2;

  /** Hostname of the node it will run on */
  private String                hostName_;
  
  /** Sources this host acted as mpr for */
  private Set<String> mprFor_ = new HashSet<String>();

  /** Computation of the mprs */
  private MPRAlgorithm          mpr_;

  /** Object storing all neighbours information */
  private NeighbourhoodManager  neighbourhoodManager_;

  /** Table used to hold values of the source route for the request */
  private Map<String,LinkedList<String>> sourceRoute_;


 /** Default constuctor
 * 
 */

  public MPRSRProtocolV2(String hostname)
  {
    hostName_    = hostname;
    neighbourhoodManager_ = new NeighbourhoodManager(hostName_);
    mpr_ = new MPRAlgorithm(hostName_,neighbourhoodManager_);
    sourceRoute_ = new HashMap<String,LinkedList<String>>();
  }

  @Override
  /**
   * forward(Message message)
   * sends the msg away again if this host is one of its relays,
   * or if it is an mpr msg that did not reach all neighbours yet
   */
  public void forward (Message message) 
  {
    boolean forward = false;
    System.out.print(" Forwarding task " + hostName_ + " ");
    LinkedList<String> forwarders = new LinkedList<String>();
    forwarders.addAll(message.getDescriptor().getForwarders());

    LinkedList<String> relays = new LinkedList<String>();
    relays.addAll(message.getDescriptor().getRelays());
    
    //Getting fwd info
    String forwarderType = message.getDescriptor().getForwarderType();
    int hopsToLive = message.getDescriptor().getHopsToLive();
    
    hopsToLive--;
    System.out.print(" ttl " + hopsToLive + " ");

    //if relays and this host is a relay it does some work
    if(relays.size() > 0)
    { 
      //only listed relays act
      if(relays.contains(hostName_))
      {
      
        //it will try to forward in 2 possible ways
        if(forwarderType.equals("MPR"))
        {
          // The source is recorded so that later copies relayed by it can be recognised in the
          // branch without relays.
          mprFor_.add(message.getDescriptor().getSource());
          System.out.print(" " + forwarderType + " ");
          relays.clear();
          forwarders.addFirst(hostName_);
          // Relays are chosen again only while more than one hop would remain; with the default
          // budget of 2, a first relay leaves 1 and sends no relays on.
          if(hopsToLive > 1)
          {
            relays = mpr_.getMprs();
          }
          forward = true;
        }
        //if and only if first relay to send msg
        else if(forwarderType.equals("SR") && relays.getFirst().equals(hostName_))
        {
          System.out.print(" " + forwarderType + " ");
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
         System.out.print(" end.");
        }catch(Exception e){e.printStackTrace();}
      }
      }
    }
    else if(forwarderType.equals("MPR"))
    {
      System.out.print("mprFor ");
      // A copy with no relays is re-sent only if its last relay is a host this node relayed for,
      // and this node is not already among its forwarders.
      if(mprFor_.contains(message.getDescriptor().getLastRelay()) && !message.getDescriptor().getForwarders().contains(hostName_))
      {
        System.out.print(!message.getDescriptor().getAttributeSet("reaches").containsAll(mpr_.getNeighboursViaMprs()));
        // It is re-sent only if the source's "reaches" set does not already hold every neighbour
        // this host reaches through its own relays.
        if(!message.getDescriptor().getAttributeSet("reaches").containsAll(mpr_.getNeighboursViaMprs()) )
        {
          relays.clear();
          relays = mpr_.getMprs();

          message.getDescriptor().setLastRelay(hostName_);
          forwarders.addFirst(hostName_);
          message.getDescriptor().setForwarders(forwarders);
          message.getDescriptor().setRelays(relays);
          message.getDescriptor().setHopsToLive(hopsToLive);
          System.out.print(" From " + message.getDescriptor().getSource() + "Forwarders : " + message.getDescriptor().getForwarders());
          try
          {
            outputSink.sink_.write(message);
          }catch(Exception e){e.printStackTrace();}
        }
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
    System.out.print("Receive task " + hostName_ + " ");
    
    String serviceType = message.getDescriptor().getServiceType();

    if (serviceType != null && serviceType.equals("service/cache/announce"))
    {
      sourceRoute_.put(message.getDescriptor().getSource(),message.getDescriptor().getForwarders());
      
      if(message.getDescriptor().getForwarders().isEmpty() && !message.getDescriptor().getSource().equals(hostName_))
      {
        try
        {
          neighbourhoodManager_.write(message);
        }catch(Exception e){e.printStackTrace();}
      }
    }
    // The clone keeps changes made by forward away from the copy given to the cache.
    forward((Message)message.clone());
    try
    {
      System.out.print("before input "+message.getDescriptor().getDocumentId());
      inputSink.sink_.write(message);
      
      
      System.out.println(" END ;-)");
    }catch(Exception e){e.printStackTrace();}

  }

  @Override
  public void send(Message message)
  {
    String serviceType = message.getDescriptor().getServiceType();

    if (serviceType != null && serviceType.equals("service/cache/lookup/documents"))
    {
      System.out.print(" " + message.getDescriptor().getDocumentId() + " Send task " + hostName_ + " ");
      message.getDescriptor().setForwarderType("SR");

      LinkedList<String> forwarders = new LinkedList<String>();
      message.getDescriptor().setForwarders(forwarders);

      LinkedList<String> relays = new LinkedList<String>();
      if(sourceRoute_.containsKey(message.getDescriptor().getDestination()))
      {
        relays = sourceRoute_.get(message.getDescriptor().getDestination());
        sourceRoute_.remove(message.getDescriptor().getDestination());
      }
      
      System.out.print(" relay " + relays + " ");

      message.getDescriptor().setRelays(relays);
      
      // The hop budget equals the route length; if no route is stored, it is zero and the relay
      // list is empty.
      message.getDescriptor().setHopsToLive(relays.size());
      
      System.out.print("htl " + message.getDescriptor().getHopsToLive() + " ");
      try
      {
        outputSink.sink_.write(message);
        System.out.print(" end.");
      }catch(Exception e){e.printStackTrace();}
      return;
    }
    
    if (serviceType != null && serviceType.equals("service/cache/announce"))
    {
      System.out.print("sannounce ");
      
      mpr_.computeMprs();
      
      message.getDescriptor().setAttributeSet("neighbours",neighbourhoodManager_.getDirectNeighbours());
      neighbourhoodManager_.reset();
      // The set of sources relayed for is cleared on each announce, so it only covers the current
      // round.
      mprFor_.clear();
    }

    LinkedList<String> forwarders = new LinkedList<String>();
    message.getDescriptor().setForwarders(forwarders);

    message.getDescriptor().setForwarderType("MPR");
    message.getDescriptor().setRelays(mpr_.getMprs());

    message.getDescriptor().setHopsToLive(hopsToLive);
    
    System.out.print("Reaches neighbours : " + mpr_.getNeighboursViaMprs());
    // The "reaches" set tells receiving hosts whether another relay round is still needed.
    message.getDescriptor().setAttributeSet("reaches",mpr_.getNeighboursViaMprs());
    try
    {
      outputSink.sink_.write(message);
      System.out.print(" end.");
    }catch(Exception e){System.out.println("ERROR ERROR ERROR ERROR ");e.printStackTrace();}
  }
}
