package casa.dodwan.util;

/**
 * A processable timer task standing for one key, so that its processor knows what it fires for.
 */
public class KeyBasedTask<K> extends ProcessableTimerTask<TimerTaskProcessor>
{
    private K key_;

    public KeyBasedTask(TimerTaskProcessor processor, K key)
    {
	super(processor);
	key_ = key;
    }

    /**
     * The key given at construction; it never changes.
     */
    public K getKey() { return key_; }
}
