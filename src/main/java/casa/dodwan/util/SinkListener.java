package casa.dodwan.util;

/**
 * Components that pass what they accept on to a sink that can be replaced.
 */
public interface SinkListener<E>
{
    /**
     * Replacing the sink redirects what is accepted from then on.
     */
    public Sink<E> getSink();

    public void setSink(Sink<E> sink);
}
