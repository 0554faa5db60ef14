/*
 * Predicate that reports whether an element matches.
 */
package casa.dodwan.util;

public interface Selector<E> { public boolean isMatchedBy(E element); }
