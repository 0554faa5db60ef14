package casa.dodwan.config;

/**
 * The settings of this node, shared by its services. The consoles change them while it runs.
 */
public class DodwanEnvironment
{
    /**
     * Made on first use by getInstance.
     */
    private static DodwanEnvironment instance_ = null;

    /**
     * Seconds between two announces of the cache's catalog.
     */
    public long announce_period = 10;

    /**
     * Bytes of payload the cache is meant to hold; the status reports its use against it.
     */
    public int cache_capacity = 10 * 1024 * 1024;

    /**
     * Time-to-live of the multicast datagrams sent.
     */
    public int ttl = 1;

    /**
     * Payloads larger than this, in bytes, are sent in fragments of this size.
     */
    public int fragmentation_threshold = 60000;

    /**
     * Milliseconds between two messages sent in a row.
     */
    public long inter_message_delay = 0;

    /**
     * synchronized so that two threads cannot create two instances.
     */
    public static synchronized DodwanEnvironment getInstance()
    {
	if (instance_ == null)
	    instance_ = new DodwanEnvironment();
	return instance_;
    }
}
