package casa.dodwan.util;

/**
 * A task that a Timer runs once or every period. A fresh task has scheduled 0 and
 * lastExecutionTime -1; a timer accepts only fresh tasks. Cancelling sets the period to -2, and the
 * timers then drop the task instead of running it.
 */
public abstract class TimerTask implements Runnable
{
    /**
     * The time of the next run, in milliseconds.
     */
    public long scheduled = 0;

    /**
     * The time between runs in milliseconds; negative for a task run once.
     */
    public long period = -1;

    /**
     * True when runs follow the planned times rather than the ends of the previous runs.
     */
    public boolean fixed = false;

    /**
     * Stays -1 until the first run.
     */
    public long lastExecutionTime = -1;

    /**
     * -2 tells a cancelled task apart from one run once, which has -1.
     */
    public void cancel() { period = -2; }
}
