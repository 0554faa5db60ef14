package casa.dodwan.forwarding;

import casa.dodwan.message.Message;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

/**
* Edited version of MPR-SR-Protocol implem.
* Here we will try to propagate trough mpr without knowledge of fwd.
* 
*
*/
public class MPRSRProtocolV2OLD extends ForwardingProtocol<Message>{

    /** Max number of level of depth in neighbourhood */
    private int hopsToLive = 2;

    /** Hostname of the node it will run on */
    private String hostName_;

    /** Sources this host acted as mpr for */
    private Set<String> mprFor_ = new HashSet<String>();

    /** Computation of the mprs */
    private MPRAlgorithm mpr_;

    /** Object storing all neighbours information */
    private NeighbourhoodManager neighbourhoodManager_;

    /** Table used to hold values of the source route for the request */
    private Map<String, LinkedList<String>> sourceRoute_;

    /*
     * Default constuctor
     */

    public MPRSRProtocolV2OLD(String hostname) {
        hostName_ = hostname;
        neighbourhoodManager_ = new NeighbourhoodManager(hostName_);
        mpr_ = new MPRAlgorithm(hostName_, neighbourhoodManager_);
        sourceRoute_ = new HashMap<String, LinkedList<String>>();
    }

    /*
     * forward(Message message) sends the msg away again if this host is one of its relays,
     * or if it is an mpr msg that did not reach all neighbours yet
     */
    @Override
    public void forward(Message message) {
        boolean forward = false;
        LinkedList<String> forwarders = new LinkedList<String>();
        forwarders.addAll(message.getDescriptor().getForwarders());

        LinkedList<String> relays = new LinkedList<String>();
        relays.addAll(message.getDescriptor().getRelays());

        // Getting fwd info
        String forwarderType = message.getDescriptor().getForwarderType();
        int hopsToLive = message.getDescriptor().getHopsToLive();

        hopsToLive--;

        // if relays and this host is a relay it does some work
        if (relays.size() != 0 && relays.contains(hostName_)) {

                // it will try to forward in 2 possible ways
                if (forwarderType.equals("MPR")) {
                    mprFor_.add(message.getDescriptor().getSource());
                    relays.clear();
                    forwarders.addFirst(hostName_);
                    if (hopsToLive > 1) {
                        relays = mpr_.getMprs();
                    }
                    forward = true;
                } else if (forwarderType.equals("SR") && relays.getFirst().equals(hostName_)) {

                    relays.remove(hostName_);
                    forwarders.addFirst(hostName_);
                    forward = true;
                }

                message.getDescriptor().setLastRelay(hostName_);
                message.getDescriptor().setForwarders(forwarders);
                message.getDescriptor().setRelays(relays);
                message.getDescriptor().setHopsToLive(hopsToLive);
                System.out.println("HopsToLive : " + hopsToLive);

                if (forward) {
                    try {
                        outputSink.sink_.write(message);
                    } catch (Exception e) {e.printStackTrace();}
                }

        } else if (forwarderType.equals("MPR") && mprFor_.contains(message.getDescriptor().getLastRelay())
                && !message.getDescriptor().getAttributeSet("reaches").containsAll(mpr_.getNeighboursViaMprs())) {
              
              message.getDescriptor().setLastRelay(hostName_);
              forwarders.addFirst(hostName_);
              message.getDescriptor().setForwarders(forwarders);
              message.getDescriptor().setRelays(relays);
              message.getDescriptor().setHopsToLive(hopsToLive);
              System.out
                        .println("From " + message.getDescriptor().getSource() + "Forwarders : "
                                + message.getDescriptor().getForwarders());
              System.out.println("HopsToLive : " + hopsToLive);
              try {
                    outputSink.sink_.write(message);
                } catch (Exception e) {e.printStackTrace();}
        }
    }

    /*
     * Records the source route of announces and feeds direct-neighbour announces
     * to the neighbourhood manager, then forwards a copy and delivers the msg.
     */

    @Override
    public void receive(Message message) {
        String serviceType = message.getDescriptor().getServiceType();

        if (serviceType != null && serviceType.equals("service/cache/announce")) {
            sourceRoute_.put(message.getDescriptor().getSource(), message.getDescriptor().getForwarders());

            if (message.getDescriptor().getForwarders().isEmpty()
                    && !message.getDescriptor().getSource().equals(hostName_)) {
                try {
                    neighbourhoodManager_.write(message);
                } catch (Exception e) {e.printStackTrace();}
            }
        }
        forward((Message) message.clone());
        try {
            inputSink.sink_.write(message);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void send(Message message) {
        String serviceType = message.getDescriptor().getServiceType();

        if (serviceType != null && serviceType.equals("service/cache/lookup/documents")) {
            message.getDescriptor().setForwarderType("SR");

            // With no stored route for the destination, the lookup goes out with no relays and no
            // hops.
            LinkedList<String> relays = sourceRoute_.getOrDefault(message.getDescriptor().getDestination(), new LinkedList<String>());
            message.getDescriptor().setRelays(relays);

            message.getDescriptor()
                    .setHopsToLive(relays.size());
            try {
                outputSink.sink_.write(message);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }

        if (serviceType != null && serviceType.equals("service/cache/announce")) {
            System.out.print("sannounce ");
            mpr_.computeMprs();

            System.out.print("MPR ");
            message.getDescriptor().setAttributeSet("neighbours", neighbourhoodManager_.getDirectNeighbours());
            neighbourhoodManager_.reset();
        }

        LinkedList<String> forwarders = new LinkedList<String>();
        message.getDescriptor().setForwarders(forwarders);

        message.getDescriptor().setForwarderType("MPR");
        message.getDescriptor().setRelays(mpr_.getMprs());
        // The sender names itself as the last relay, so hosts that relayed for it can match it in
        // the branch without relays.
        message.getDescriptor().setLastRelay(hostName_);

        message.getDescriptor().setHopsToLive(hopsToLive);
        
        System.out
                .println(message.getDescriptor().getSource() + " using MPR " + message.getDescriptor().getRelays());
        System.out.println("Reaches neighbours : " + mpr_.getNeighboursViaMprs());
        
        message.getDescriptor().setAttributeSet("reaches",mpr_.getNeighboursViaMprs());
        try {
            outputSink.sink_.write(message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
