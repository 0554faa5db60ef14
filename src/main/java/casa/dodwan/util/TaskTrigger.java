package casa.dodwan.util;

/**
 * Timer task that runs the given Runnable.
 */
public class TaskTrigger extends TimerTask
{
    private Runnable runnable_;

    public TaskTrigger(Runnable runnable) { runnable_ = runnable; }

    /**
     * With a null runnable the task does nothing.
     */
    public void run() { if (runnable_ != null) runnable_.run(); }
}
