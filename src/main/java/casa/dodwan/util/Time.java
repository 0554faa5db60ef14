package casa.dodwan.util;

/**
 * The time of the whole program. It is the wall clock until setTimeMillis is called; from then on
 * the time is simulated and moves only through setTimeMillis.
 */
public class Time
{
    private static Clock clock_ = new RT_Clock();
    /**
     * volatile, so every thread sees the switch to simulated time and each new value.
     */
    private static volatile boolean realTime_ = true;
    private static volatile long time_ = 0;
    private static Timer timer_ = null;

    public static long currentTimeMillis()
    {
	return realTime_ ? clock_.currentTimeMillis() : time_;
    }

    public static void setTimeMillis(long time)
    {
	// Nothing sets realTime_ back to true, so once simulated the time never returns to the wall
	// clock.
	time_ = time;
	realTime_ = false;
    }

    public static boolean useRealTime() { return realTime_; }

    /**
     * The timer that the program's parts share. Its thread does not keep the program alive.
     */
    public static synchronized Timer timer()
    {
	// Made on the first call; the lock ensures one timer for the whole program.
	if (timer_ == null)
	    timer_ = new RT_Timer("Time", true);
	return timer_;
    }
}
