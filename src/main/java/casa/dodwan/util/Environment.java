package casa.dodwan.util;

import casa.dodwan.docware.Descriptor;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Neighbours are keyed by id. Presence listeners are given presenceId, never id.
 */
public class Environment extends Listenable<PresenceListener> {


	/**
	 * The set of known neighbours.
	 */
	private Map<String, Host>  neighbours_ = new HashMap<String, Host>();
	
	/**
	 * Control modification of the neighbourhood, notably by neighbourhood protocol.
	 */
	public boolean neighbourhoodModified = false;
	
	private Host localHost_;
	
	public boolean localProfileModified = false;
	
	
	public Set<String> expected = new HashSet<String>();

	
	/**
	 * Default constructor.
	 */
	public Environment() {
		super();
		localHost_ = new Host(SystemEnvironment.host);
	} // Environment()
	
	
	/**
	 * Adds a neighbour. Handling of presence listeners notified.
	 * 
	 * @param id - 
	 * @param presenceId - 
	 * @return - 
	 */
	public synchronized Host addNeighbour(String id, String presenceId) {
		// A known neighbour keeps its original presenceId. The argument is not stored for it but
		// is still passed to the listeners.
		Host neigh = neighbours_.get(id);
		if (neigh == null) {
			neigh = new Host(id);
			neighbours_.put(id, neigh);
			neigh.presenceId = presenceId; 
			// Only creating a host sets the flag; refreshing a known neighbour does not.
			neighbourhoodModified = true;
		}
		neigh.lastAnnounce = Time.currentTimeMillis();
		Logger.log("neighbour", "add " + id);
		// Listeners are notified on every call, including repeated announcements from a known
		// neighbour.
		for (PresenceListener listener: getListeners()) {
			listener.add(presenceId);
		}
		return neigh;
	} // addNeighbour()
	
	
	/**
	 * Takes note of a presence signal from an existing neighbour.
	 * 
	 * @param id - 
	 */
	public synchronized void updateNeighbour(String id) {
		Host neigh = neighbours_.get(id);
		if (neigh == null) {
			return;
		}
		long now = Time.currentTimeMillis();
		// The elapsed time since the previous announcement is used only for logging.
		long elapsed = now - neigh.lastAnnounce;
		neigh.lastAnnounce = now;
		Logger.log("neighbour", "update " + id + 
								" (elapsed=" + elapsed + " ms)");
	} // updateNeighbour()
	
	
	/**
	 * Unlike add and clear, removal leaves neighbourhoodModified unchanged.
	 */
	public synchronized void removeNeighbour(String id) {
		Host neigh = neighbours_.get(id);
		if (neigh == null) {
			return;
		}
		long elapsed = -1;
		String presenceId = neigh.presenceId;
		// removeAll drops these keys even if another neighbour also expects them.
		expected.removeAll(neigh.expected);
		neighbours_.remove(id);
		elapsed = Time.currentTimeMillis() - neigh.lastAnnounce;
		Logger.log("neighbour", "remove " + id + 
								" (elapsed=" + elapsed + " ms)");
		for (PresenceListener listener: getListeners()) {
			listener.remove(presenceId);
		}
	} // removeNeighbour()
	
	
	public synchronized void clearNeighbours() {
		Logger.log("neighbour", "clear");
		neighbours_.clear();
		expected.clear();
		neighbourhoodModified = true;
		for (PresenceListener listener: getListeners()) {
			listener.clear();
		}
	} // clearNeighbours()
	
	
	/**
	 * Returns the set of identifiers of all neighbours.
	 * 
	 * @return - 
	 */
	public Set<String> getIds() {
		// Returns the map's live key view, unsynchronized. Removing from it removes neighbours.
		return neighbours_.keySet();
	} // getIds()
	
	
	/**
	 * Returns the IDs used by the underlying internal framework.
	 * @return -
	 */
	public Set<String> getPresenceIds() {
		// Builds a fresh set, so neighbours sharing a presenceId collapse into one entry.
		Set<String> result = new HashSet<String>();
		for (Host host : neighbours_.values()) {
			result.add(host.presenceId);
		}
		return result;
	} // getPresenceIds()
	
	
	/**
	 * Returns the set of current neighbours.
	 * 
	 * @return - 
	 */
	public Collection<Host> getNeighbours() {
		return neighbours_.values();
	} // getNeighbours()
	
	
	public boolean isNeighbour(String id) {
		return neighbours_.containsKey(id);
	} // isNeighbour()
	 
	
	public Host getNeighbour(String id) {
		return neighbours_.get(id);
	}
	

	/**
	 * May create a host with a null presenceId and lastAnnounce 0. No listener is told about it.
	 */
	public synchronized void setNeighbourProfile(String id, Set<Descriptor> profile) {
		Host neigh = neighbours_.get(id);
		if (neigh == null) {
			neigh = new Host(id);
			neighbours_.put(id, neigh);
		}
		neigh.profile = profile;
		neighbourhoodModified = true;
	} // setNeighbourProfile()
	
	
	public Host getLocalHost() {
		return localHost_;
	} // getLocalHost()
	
	
	public Set<Descriptor> getLocalProfile() {
		return localHost_.profile;
	} // getLocalProfile()
	
	
	public void addToLocalProfile(Descriptor pattern) {
		// Any local profile change raises localProfileModified for whoever polls it.
		localHost_.profile.add(pattern);
		Logger.log("profile", "update (local)");
		localProfileModified = true;
	}
	
	public void removeFromLocalProfile(Descriptor pattern) {
		localHost_.profile.remove(pattern);
		Logger.log("profile", "update (local)");
		localProfileModified = true;
	}
	
} // class Environment
