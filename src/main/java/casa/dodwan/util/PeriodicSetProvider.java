package casa.dodwan.util;

import java.util.Set;

/**
 * Reads a whole set from the source and writes each element to the sink, then re-arms a timer so
 * this repeats every period milliseconds.
 */
public class PeriodicSetProvider<
                A extends Set<E>, E> extends Provider
{
    private long period_;
    /**
     * Kept as Source<A> so proceed() can read a set; the inherited field holds the same object.
     */
    protected Source<A> source_;
    private TimerTask task_ = null;
    private Timer timer_ = Time.timer();

    public PeriodicSetProvider(Source<A> source, Sink<E> sink, long period)
    {
        super(source, sink);
        source_ = source;
        period_ = period;
    }

    public long getPeriod() { return period_; }

    // Aborts if it fails to read from the source,
    //         if the scheduler is suspended or
    //         if the source returns null
    public void proceed()
    {
        if (this.verbosity.isEnabled())
            System.out.println("Provider.proceed()");

        A read;

        try {
            // A read failure only ends this round: no reschedule happens, so periodic delivery
            // stops until resume() or setPeriod() runs proceed() again.
            read = source_.read(); }
        catch (Exception ex) {
            if (this.verbosity.isEnabled())
                System.out.println("  Could not read from source "+source_+ex);
            return; };

        if (this.verbosity.isEnabled())
            System.out.println("  Read: " + read);

        // The source is read before this check, so a suspended provider still consumes and drops
        // one value.
        if (this.isSuspended()) {
            if (this.verbosity.isEnabled())
                System.out.println(
                        "  Provider is suspended: discarding object read");
            return; };

        if (read == null) {
            if (this.verbosity.isEnabled())
                System.out.println(
                        "  Aborting: the source returned a null object");
            return; };

        // The first failing write stops the loop; remaining elements of this set are not
        // delivered.
        try {
            for (E object : read)
                sink_.write(object); }
        catch (Exception ex) {
            if (this.verbosity.isEnabled())
                System.out.println("  Could not write to sink "+sink_); };

        // Rescheduling cancels the running task and starts a new one, so each proceed() restarts
        // the period from now.
        if (period_ != 0)
            schedule(period_, period_);
    }

    public void resume()
    {
        if (this.verbosity.isEnabled())
            System.out.println("PeriodicProvider.resume()");

        // With period 0 no timer would be armed, so the provider stays suspended.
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
            this.proceed(); }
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

      // Only one task may be live; the old one is cancelled before a new trigger replaces it.
      if (task_!=null) task_.cancel();

      task_ = new TaskTrigger(this);

      timer_.schedule(task_, delay, period);
  }

  public void setPeriod(long period)
  {
      period_ = period;

      // A zero period means no periodic run, so it suspends instead of scheduling.
      if (period == 0) {
          this.suspend();
          return; };

      // A running provider picks up the new period at once; a suspended one waits for resume().
      if (!this.isSuspended_)
          this.proceed();
  }

  public synchronized void suspend()
  {
      if (this.verbosity.isEnabled())
          System.out.println("PeriodicProvider.suspend()");

      // Returns early so a repeated suspend does not call the base suspend twice.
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
