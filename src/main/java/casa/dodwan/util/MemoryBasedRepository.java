/*
 * Keeps objects by key in a HashMap, with each method synchronized on the repository so that
 * callers on several threads never see the map half changed.
 */
package casa.dodwan.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * A repository kept in memory only. The collections it returns are copies.
 */
public class MemoryBasedRepository<KEY_TYPE, OBJ_TYPE>
implements Repository<KEY_TYPE, OBJ_TYPE> {

    private Map<KEY_TYPE, OBJ_TYPE> map_ = new HashMap<KEY_TYPE, OBJ_TYPE>();

    public synchronized void clear() { map_.clear(); }

    public synchronized boolean contains(KEY_TYPE key) { return map_.containsKey(key); }

    public synchronized void delete(KEY_TYPE key) { map_.remove(key); }

    public synchronized OBJ_TYPE get(KEY_TYPE key) { return map_.get(key); }

    public synchronized void put(KEY_TYPE key, OBJ_TYPE obj) { map_.put(key, obj); }

    public synchronized int size() { return map_.size(); }

    /**
     * A snapshot: the caller may iterate it while other threads put or delete, and changes made to
     * it never reach the map.
     */
    public synchronized Collection<OBJ_TYPE> getElements() { return new ArrayList<OBJ_TYPE>(map_.values()); }

    public synchronized Collection<KEY_TYPE> getKeys() { return new HashSet<KEY_TYPE>(map_.keySet()); }
}
