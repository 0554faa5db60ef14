/*
 * Records, from announces heard directly from their sources, each neighbour with the neighbour set
 * it advertised, plus one combined set of one- and two-hop hosts. reset empties both before a new
 * announce round.
 */
package casa.dodwan.forwarding;

import casa.dodwan.message.Message;
import casa.dodwan.util.Sink;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class NeighbourhoodManager implements Sink<Message>
{
	private String hostName_;

	// Maps a neighbour DIS announcer to the set of its direct neighbours.
	private Map<String,HashSet<String> > neighbours_;
	
	/**
	 * Union of the announcers and every host they listed, with no record of which came from whom.
	 */
	private Set<String> n;

	public NeighbourhoodManager(String hostname)
	{
		hostName_ = hostname;
		neighbours_ = new HashMap<String,HashSet<String> >();
		n = new HashSet<String>();
	}

	private void add(Message announce)
	{
		String hostName = announce.getDescriptor().getSource();
		// A repeated announce replaces that neighbour's set, but hosts it no longer lists stay in
		// n until reset.
		neighbours_.put(hostName, (HashSet)announce.getDescriptor().getAttributeSet("neighbours"));
		n.add(hostName);
		n.addAll( announce.getDescriptor().getAttributeSet("neighbours"));
	}

	public Set<String> getNeighbours() {
		return n;
	}
	
	public Set<String> getDirectNeighbours()
	{
		return neighbours_.keySet();
	}

	public Map<String,HashSet<String> > getTwoHopsNeighbours()
	{
		return neighbours_;
	}
	
	public void reset()
	{
		neighbours_.clear();
		n.clear();
	}

	public void write(Message announce) throws Exception
	{
		add(announce);
	}


}
