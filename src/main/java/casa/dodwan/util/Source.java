package casa.dodwan.util;

/**
 * Gives values one at a time; may block until one is there, or throw.
 */
public interface Source<E> { public E read() throws Exception; }
