package casa.dodwan.util;

/**
 * Takes values one at a time; may throw to report failure.
 */
public interface Sink<E> { public void write(E value) throws Exception; }
