package casa.dodwan.util;

/**
 * Both ends of a channel: values are written out and read in.
 */
public interface Socket<E> extends Sink<E>, Source<E> { }
