package casa.dodwan.util;

/**
 * Reads single values through Provider.proceed() and repeats that on a timer every period
 * milliseconds.
 */
public class PeriodicVectorProvider<E> extends Provider
{
    private long period_;
    private TimerTask task_ = null;
    private Timer timer_ = Time.timer();

    public PeriodicVectorProvider(
            Source<E> source, Sink<E> sink, long period)
    {
        super(source, sink);
        period_ = period;
    }

    public long getPeriod() { return period_; }

    // Aborts if it fails to read from the source,
    //         if the scheduler is suspended or
    //         if the source returns null
    public void proceed()
    {
        if (this.verbosity.isEnabled())
            System.out.println("PeriodicProvider.proceed()");

        // run() swallows exceptions, so the reschedule below happens even when a read or write
        // fails.
        this.run();

        // Each call replaces the timer task, so the next run is period ms from now.
        if (period_ != 0)
            schedule(period_, period_);
    }

    public void resume()
    {
        if (this.verbosity.isEnabled())
            System.out.println("PeriodicProvider.resume()");

        // Resuming without a period would leave nothing to trigger runs.
        if (period_ == 0) {
            System.out.println(" Cannot resume as period is 0");
            return; };

        super.resume();

        proceed();
    }

    public void run()
    {
        if (this.verbosity.isEnabled())
            System.out.println("PeriodicProvider.run()");

        try {
            super.proceed(); }
        catch (Exception ex) { ex.printStackTrace(); };
    }

  /* Delay and period are both in milliseconds:
   * The task will be first run after <delay> milli-seconds.
   * The task will then be re-run every <period> milli-seconds.
   *
   * Delay is relative to the current time.
   * Subsequent runs are scheduled at fixed intervals between runs
   * rather than at fixed rate.
   */
  private synchronized void schedule(long delay, long period)
  {
      if (this.verbosity.isEnabled())
          System.out.println(
                  "PeriodicProvider.schedule("+delay+", "+period+")");

      // A suspend that came in meanwhile wins: no task is armed.
      if (this.isSuspended_) return;

      if (task_!=null) task_.cancel();

      task_ = new TaskTrigger(this);

      timer_.schedule(task_, delay, period);
  }

  public void setPeriod(long period)
  {
      period_ = period;

      // Period 0 turns periodic delivery off by suspending.
      if (period == 0) {
          this.suspend();
          return; };

      // Only an active provider restarts immediately with the new period.
      if (!this.isSuspended_)
          this.proceed();
  }

  public synchronized void suspend()
  {
      if (this.verbosity.isEnabled())
          System.out.println("PeriodicProvider.suspend()");

      // Avoids a second base suspend when already suspended.
      if (this.isSuspended_) {
          if (this.verbosity.isEnabled())
              System.out.println("  Abort: already suspended...");
          return; };

      super.suspend();

      if (task_!=null) {
          task_.cancel();
          task_ = null; };
  }

  public String toString()
  {
      return "PeriodicProvider(source= "+source_+", sink="+sink_+
                  ", period="+period_+")";
  }
}
