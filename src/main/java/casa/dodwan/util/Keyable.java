package casa.dodwan.util;

/**
 * Objects known by a key.
 */
public interface Keyable<K> { public K getKey(); }
