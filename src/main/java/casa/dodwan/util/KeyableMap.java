package casa.dodwan.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Objects kept in memory under their own key.
 */
public class KeyableMap<K, O extends Keyable<K>>
{
    private Map<K, O> map_ = new HashMap<K, O>();

    public synchronized void delete(K key) { map_.remove(key); }

    public synchronized O get(K key) { return map_.get(key); }

    /**
     * An object whose key is already there replaces the one kept.
     */
    public synchronized void put(O obj) { map_.put(obj.getKey(), obj); }
}
