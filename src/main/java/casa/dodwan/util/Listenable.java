package casa.dodwan.util;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Keeps the listeners that are told about changes. The set may be read while listeners are added.
 */
public class Listenable<L>
{
    /**
     * Adding a listener twice keeps it once; iteration sees a snapshot while others add.
     */
    private Set<L> listeners_ = new CopyOnWriteArraySet<L>();

    public void addListener(L listener) { listeners_.add(listener); }

    /**
     * The live set, not a copy.
     */
    public Set<L> getListeners() { return listeners_; }
}
