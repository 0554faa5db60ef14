/*
 * Holds one neighbour's state in public mutable fields that Environment reads and writes directly;
 * for example, addNeighbour sets presenceId and lastAnnounce.
 */
package casa.dodwan.util;

import casa.dodwan.docware.Descriptor;

import java.util.HashSet;
import java.util.Set;

/**
 * Identifiable neighbour.
 */
public class Host {


    public String id;

    public String presenceId;

    public int cid = 0;

    public int pid = 0;

    public Set<String> ckeys = new HashSet<String>();

    public String pkey = null;

    public Set<String> available = new HashSet<String>();

    public Set<String> expected = new HashSet<String>();

    public Set<Descriptor> profile = new HashSet<Descriptor>();

    /**
     * Stays 0 for hosts that setNeighbourProfile creates.
     */
    public long lastAnnounce = 0;

    public long firstAnnounce = 0;


    public Host(String id) {
        this.id = id;
        firstAnnounce = Time.currentTimeMillis();
    } // Host()

    
} // class Host
