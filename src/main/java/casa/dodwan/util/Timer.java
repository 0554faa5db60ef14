package casa.dodwan.util;

import java.util.Date;

/**
 * Runs timer tasks at given times, once or periodically. Delays and periods are in milliseconds.
 */
public abstract class Timer
{
    /**
     * Off when new.
     */
    public Verbosity verbosity = new Verbosity();

    public abstract void cancel();

    public abstract int purge();

    /**
     * The Date forms take an absolute time; the long forms take a delay from now.
     */
    public abstract void schedule(TimerTask task, Date time);

    public abstract void schedule(TimerTask task, Date firstTime, long period);

    public abstract void schedule(TimerTask task, long delay);

    public abstract void schedule(TimerTask task, long delay, long period);

    /**
     * The others end here: the first run at the given time, then every period when it is positive,
     * counted from the planned time if fixed and from the end of the run otherwise.
     */
    public abstract void schedule(TimerTask task, long time, long period, boolean fixed);

    public abstract void scheduleAtFixedRate(TimerTask task, Date firstTime, long period);

    public abstract void scheduleAtFixedRate(TimerTask task, long delay, long period);
}
