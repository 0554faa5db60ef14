/*
 * Routes cache traffic over a multi-hop network with three relay schemes carried in each message
 * descriptor: MPR flooding for announces, source routing for lookups, and a level-by-level relay
 * tree for replies. send stamps each outgoing message with a scheme and relay list. receive learns
 * routes and requests from incoming messages, then passes a copy to forward, which decides whether
 * this host relays it. Announces fill sourceRoute_ with the path back to each announcer, and
 * lookups fill reverseRoute_ and requestedKeys_. A reply whose document id was requested travels
 * down a tree built from those reverse routes, and sending an announce empties the neighbour
 * tables, pending requests and reverse routes.
 */
package casa.dodwan.forwarding;

import casa.dodwan.docware.Catalog;
import casa.dodwan.docware.KeyList;
import casa.dodwan.message.Message;
import casa.dodwan.xml.XmlAtom;
import casa.dodwan.xml.XmlElement;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MPRSRTreeProtocol extends ForwardingProtocol<Message> 
{
	/**
	 * Hop budget stamped on announces and replies; forward declares a local of the same name
	 * holding the per-message count.
	 */
	private int hopsToLive = 3;

	private String hostName_;

	/**
	 * MPRs algorithm instance.
	 */
	private MPRAlgorithm mpr_;

	/**
	 * Holds the direct neighbours learned from announces that arrive with no forwarders; mpr_
	 * shares it to compute the relay set.
	 */
	private NeighbourhoodManager neighbourhoodManager_;

	/**
	 * Maps a host name to a corresponding source route.
	 */
	private Map<String,LinkedList<String>> sourceRoute_;

	/**
	 * Maps a host name to a corresponding route.
	 */
	private Map<String,LinkedList<String> >reverseRoute_;

	/**
	 * Maps a document id to the set of host names that have requested it.
	 */
	private Map<String,Set<String> > requestedKeys_;

	public MPRSRTreeProtocol(String hostname)
	{	
		this.hostName_ = hostname;		
		this.neighbourhoodManager_ = new NeighbourhoodManager(hostName_);
		this.mpr_ = new MPRAlgorithm(hostName_, neighbourhoodManager_);
		this.sourceRoute_ = new HashMap<String,LinkedList<String>>();		
		this.reverseRoute_ = new HashMap<String,LinkedList<String>>();
		this.requestedKeys_ = new HashMap<String,Set<String>>();
	}

	@Override
	public void forward(Message message)
	{		
		boolean forward = false; // should forward the message
		
		LinkedList<String> forwarders = new LinkedList<String>();
		forwarders.addAll(message.getDescriptor().getForwarders());
		LinkedList<String> relays = new LinkedList<String>();
		relays.addAll(message.getDescriptor().getRelays());

		String forwarderType = message.getDescriptor().getForwarderType();
		int hopsToLive = message.getDescriptor().getHopsToLive();
		// Hops left after this host. Under MPR a host picks further relays only while more than
		// one hop remains: with the default 3, the announcer's MPRs go to 2 and name their own
		// MPRs, those go to 1 and send with no relays, so the flood covers three hops.
		hopsToLive--;

		if (relays.size() > 0) {
			// Hosts not named as relays stop here, but receive still delivers the message upward.
			if (!relays.contains(hostName_))
				return;

			// Here, I'll have to forward the message
			// Depending on the forwarder type I have to update forwarders set

			if (forwarderType.equals("MPR")) {
				relays.clear();
				// Forwarders is kept newest first, so at any receiver it lists the path back
				// toward the source starting with the nearest relay; receive stores it as a route
				// in that order.
				forwarders.addFirst(hostName_);
				if (hopsToLive > 1)
					relays = mpr_.getMprs();
				forward = true;
			}
			else if (forwarderType.equals("SR") && relays.getFirst().equals(hostName_)) {
				relays.remove(hostName_);
				forwarders.addFirst(hostName_);
				forward = true;
			}
			
			
			// These edits land on the clone made in receive, so the copy delivered upward keeps
			// the descriptor as it arrived.
			message.getDescriptor().setLastRelay(hostName_);
			message.getDescriptor().setForwarders(forwarders);
			message.getDescriptor().setRelays(relays);
			message.getDescriptor().setHopsToLive(hopsToLive);
		
			if (forward) {

				try {
					this.outputSink.sink_.write(message);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}
		else { // no relays is defined, so only forwarderType can determines whehter this host must forward
			// Without relays, only the TREE scheme moves a message; other types, including MPR
			// announces that ran out of hops, go no further.
			if (forwarderType.equals("TREE")) {
				// Each set is one level of relays, nearest first. A host in the first set consumes
				// that level before resending, so the next level acts on the next transmission:
				// [{x},{y,z}] has x send [{y,z}], then y and z each send with the tree removed.
				LinkedList<Set<String>> relayList = message.getDescriptor().getAttributeLinkedListOfSet("relayTree");
				if (relayList.getFirst().contains(hostName_)) {
					relayList.removeFirst();
					if (relayList.size() >= 1)
						// continue to forward
						message.getDescriptor().setAttributeLinkedListOfSet("relayTree", relayList);
					else {
						// stop the tree description
						message.getDescriptor().setForwarderType("");
						message.getDescriptor().removeAttribute("relayTree");
					}
					try {
						this.outputSink.sink_.write(message);
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			}
		}

	}

	@Override
	public void receive(Message message)
	{				
		String serviceType = message.getDescriptor().getServiceType();
		String destination = message.getDescriptor().getDestination();

		if ( (serviceType != null) && (serviceType.equals("service/cache/announce"))) {
			// Stores the announcer's return path, newest relay first, which send later uses as the
			// relay list of a lookup to that host; a newer announce from the same source replaces
			// it.
			sourceRoute_.put(message.getDescriptor().getSource(), message.getDescriptor().getForwarders());
			// No forwarders means the announce came straight from its source, so the source is a
			// direct neighbour and its advertised neighbour set is recorded; failures there are
			// ignored.
			if ((message.getDescriptor().getForwarders().isEmpty()) &&
					(!message.getDescriptor().getSource().equals(hostName_))) {
				try {
					neighbourhoodManager_.write(message);
				} catch (Exception e) {
				}

			}

		}

		// Only the addressed host records a lookup: the route back to its sender and, for each
		// requested key, the sender as a requester, so a later send of that document can reach it.
		if ( (serviceType != null) && (serviceType.equals("service/cache/lookup/documents"))
				&& (destination != null) && (destination.equals(hostName_))) {
			// Add the reverse route
			reverseRoute_.put(message.getDescriptor().getSource(), message.getDescriptor().getForwarders());
			// process the lookup request
			try {
				// The payload is a compressed catalog whose first element holds the key list; a
				// decoding failure skips this bookkeeping, but the lookup is still forwarded and
				// delivered.
				Catalog cat = Catalog.fromCompress(message.getPayload());
				List<XmlAtom> atoms = cat.getElements();
				XmlElement elt0 = (XmlElement)atoms.get(0);
				KeyList requestedKeyList = new KeyList(elt0);
					Set<String> requestedKeys = requestedKeyList.getKeys();
					for (String requestedKey:requestedKeys) {
						if (requestedKeys_.containsKey(requestedKey)) {
							Set<String> requesters = requestedKeys_.get(requestedKey);
							requesters.add(message.getDescriptor().getSource());
							requestedKeys_.put(requestedKey, requesters);
						} else {
							Set<String> requesters = new HashSet<String>();
							requesters.add(message.getDescriptor().getSource());
							requestedKeys_.put(requestedKey, requesters);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
		}

		// forward edits the descriptor, so it gets a copy and the original goes up unchanged.
		forward((Message)message.clone()); // forward the input packet

		try {inputSink.sink_.write(message);} catch (Exception e) { }
	}

	@Override
	public void send(Message message)
	{
		String serviceType = message.getDescriptor().getServiceType();
		if ( (serviceType != null) && (serviceType.equals("service/cache/lookup/documents"))) {
			message.getDescriptor().setForwarderType("SR");
			LinkedList<String> forwarders = new LinkedList<String>();
			message.getDescriptor().setForwarders(forwarders);
			LinkedList<String> relays = new LinkedList<String>();
			// The route learned from the destination's announce is used once and removed. With no
			// route, relays and the hop count are empty and zero, so no receiver relays the
			// lookup.
			if (sourceRoute_.containsKey(message.getDescriptor().getDestination())) {
				relays = sourceRoute_.get(message.getDescriptor().getDestination());
				sourceRoute_.remove(message.getDescriptor().getDestination());
			}
			message.getDescriptor().setRelays(relays);
			message.getDescriptor().setHopsToLive(relays.size());
			try {
				this.outputSink.sink_.write(message);
			}  catch (Exception e) {
				e.printStackTrace();
			}
		}
		else if ( (serviceType != null) && (serviceType.equals("service/cache/announce"))) {
			// The MPRs and the neighbour list are read before reset empties the tables they come
			// from. Each new announce round also drops pending requests and reverse routes.
			mpr_.computeMprs();
			message.getDescriptor().setAttributeSet("neighbours", this.neighbourhoodManager_.getDirectNeighbours());
			neighbourhoodManager_.reset();
			requestedKeys_.clear();
			reverseRoute_.clear();
			LinkedList<String> forwarders = new LinkedList<String>();
			message.getDescriptor().setForwarders(forwarders);
			message.getDescriptor().setForwarderType("MPR");
			message.getDescriptor().setRelays(mpr_.getMprs());
			message.getDescriptor().setHopsToLive(this.hopsToLive);
			try {
				this.outputSink.sink_.write(message);
			}  catch (Exception e) {
				e.printStackTrace();
			}
		} else if (requestedKeys_.containsKey(message.getDescriptor().getDocumentId())) {
				LinkedList<String> forwarders = new LinkedList<String>();
				message.getDescriptor().setForwarders(forwarders);
				// One empty list serves as both forwarders and relays, and the cleared type stops
				// receivers relaying unless a tree is added. The tree stays empty when every
				// requester's reverse route is empty, that is, when all are direct neighbours.
				message.getDescriptor().setRelays(forwarders);
				message.getDescriptor().setHopsToLive(hopsToLive);
				message.getDescriptor().setForwarderType("");
				// Compute the route and do SRs
				LinkedList<Set<String>> relayTree = computeTreeListFor(requestedKeys_.get(message.getDescriptor().getDocumentId()));
				if (relayTree.size() >= 1) {
					message.getDescriptor().setForwarderType("TREE");
					message.getDescriptor().setAttributeLinkedListOfSet("relayTree", relayTree);
				}
				try {
					this.outputSink.sink_.write(message);
				}  catch (Exception e) {
					e.printStackTrace();
				}

		}
	}

	/**
	 * Merges the requesters' reverse routes level by level, putting the i-th relay of each route
	 * into set i. Routes [x,y] and [x,z] give [{x},{y,z}], and a relay shared at a level appears
	 * there once.
	 */
	private LinkedList<Set<String>> computeTreeListFor(Set<String> requesters) {
		LinkedList<Set<String>> treeList = new LinkedList<Set<String>>();
		for (String host:requesters) {
			int i = 0;
			for (String relay:reverseRoute_.get(host)) {
				if (treeList.size() >= i+1) {
					Set<String> relays = treeList.get(i);
					relays.add(relay);
					treeList.set((i++), relays);
				} else {
					Set<String> relays = new HashSet<String>();
					relays.add(relay);
					treeList.add(i++, relays);
				}
			}
		}
		return treeList;
	}

}
