/*
 * Keeps the latest fix for each name, together with an expiry time, in two maps keyed by the same
 * name. The expiry is compared with Time.currentTimeMillis, so it is an absolute time rather than
 * a duration. put overwrites both entries for a name; display prints entries that have not expired
 * and deletes expired ones from both maps.
 */
package casa.dodwan.position.gps;

import casa.dodwan.util.Time;

import java.util.HashMap;
import java.util.Iterator;

/**
 * a manager for GPS fixes.
 */
public class FixManager {
    private HashMap<String, Long> deadlines_;
    private HashMap<String, Fix> fixes_;

    public FixManager() {
        deadlines_ = new HashMap<String, Long>();
        fixes_ = new HashMap<String, Fix>();
    }

    /**
     * Displays all the fixes stored by this FixManager, dropping the expired ones.
     */
    public void display() {
        long now = Time.currentTimeMillis();
        Iterator<String> keys = fixes_.keySet().iterator();
        while (keys.hasNext()) {
            String key = keys.next();
            // This unboxing needs every key of fixes_ to be present in deadlines_, which put keeps
            // true.
            long deadline = deadlines_.get(key);
            Fix fix = fixes_.get(key);

            if (now > deadline) {
                deadlines_.remove(key);
                // Removing through the iterator avoids a ConcurrentModificationException while
                // looping over the key set.
                keys.remove();
            } else {
                System.out.println("key= " + key + ", deadline= " + deadline + ", fix= " + fix);
            }
        }
    }

    /**
     * @param deadline Deadline in milliseconds.
     */
    public void put(String name, Fix fix, long deadline) throws Exception {
        fixes_.put(name, fix);
        deadlines_.put(name, new Long(deadline));
    }
}
