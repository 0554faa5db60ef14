package casa.dodwan.position.gps;

import casa.dodwan.util.Time;

import java.text.NumberFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

/**
 * a pool of positions. Positions have a time of expiration. Even if technically valid, an expired position can be seen as a position with a very
 * low precision. The pool enables reception of positions from independent GPS sources, while ensuring, on its output, that only positions whose
 * expiration time was not reached, are sent out of the pool.
 */
public class PositionRepository {
    /**
     * Always prints one fractional digit, e.g. 12.345 gives "12.3", using the default locale's
     * decimal separator.
     */
    static NumberFormat f1 = NumberFormat.getNumberInstance();
    static {
        f1.setMinimumFractionDigits(1);
        f1.setMaximumFractionDigits(1);
    }

    /**
     * For each position, gives an expiration time i.e. a limit time after which the position is considered invalid.
     */
    private HashMap<String, Long> deadlines_;
    private HashMap<String, Position> positions_;

    public PositionRepository() {
        deadlines_ = new HashMap<String, Long>();
        positions_ = new HashMap<String, Position>();
    }

    /**
     * Displays all the positions stored by this PositionRepository.
     */
    public synchronized void display() {
        final long now = Time.currentTimeMillis();
        final Iterator<String> keys = positions_.keySet().iterator();
        while (keys.hasNext()) {
            final String key = keys.next();
            // put() always writes both maps, so every key here has a deadline.
            final long deadline = deadlines_.get(key);
            final Position pos = positions_.get(key);

            // Expires only when now is strictly past the absolute deadline; removal goes through
            // the iterator to keep the iteration valid.
            if (now > deadline) {
                // The position is time expired.
                deadlines_.remove(key);
                keys.remove();
            } else {
                System.out.println("key= " + key + ", pos= " + pos);
            }
        }
    }

    /**
     * Displays all the positions stored by this PositionRepository.
     */
    public synchronized void display(Position refPos) {
        System.out.println("\n--------------------------------------------------");
        System.out.println(new Date());
        if (refPos != null) {
            System.out.println("Reference: " + refPos);
        }
        System.out.println();
        final long now = Time.currentTimeMillis();
        final Iterator<String> keys = positions_.keySet().iterator();
        while (keys.hasNext()) {
            String key = keys.next();
            final long deadline = deadlines_.get(key);
            final Position pos = positions_.get(key);

            if (now > deadline) {
                // This position is time expired.
                deadlines_.remove(key);
                keys.remove();
            } else {
                System.out.print("key= " + key + ", pos= " + pos);
                if (refPos != null) {
                    // Distance in meters and bearing in degrees clockwise from north, both
                    // measured from refPos.
                    double dist = refPos.distanceTo(pos);
                    double track = refPos.trackTo(pos);

                    System.out.print(", track= " + f1.format(track) + ", dist= " + f1.format(dist));
                }
                System.out.println();
            }
        }
    }

    /**
     * Adds a position to this PositionRepository.
     * 
     * @param name A name for the position.
     * @param pos A position.
     * @param deadline Expiration time, in milliseconds.
     */
    public synchronized void put(String name, Position pos, long deadline) throws Exception {
        // The same name replaces both the stored position and its deadline.
        positions_.put(name, pos);
        deadlines_.put(name, new Long(deadline));
    }
}
