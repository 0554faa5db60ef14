/*
 * Each pass of the scheduler thread polls tasks from the front of the set, runs those due on the
 * Time clock, adds repeating ones back with their next time and returns the first task not yet
 * due, then steps Time by the time slot. The schedule overloads check their arguments, write time,
 * period and fixed-rate flag onto the task and add it to the set, printing task counts before and
 * after. The constructor already queues three TaskTrigger tasks; the thread runs only after
 * start(), and proceed() and progress() let callers step the timer by hand.
 */
package casa.dodwan.util;

import casa.dodwan.xml.XmlAttributeParser;

import java.util.Date;
import java.util.concurrent.ConcurrentSkipListSet;

/**
 * Same stepped clock as DT_Timer, but pending tasks live in a sorted set, safe to share between
 * the scheduler thread and callers, ordered by TimerTaskComparator. The set keeps only one of any
 * tasks that comparator ranks equal, so adding a second such task has no effect.
 */
public class DT_Timer_TreeSet extends Timer {

  /**
   * Separate from DT_Timer's counter but with the same prefix, so one timer of each class can both
   * be named "DT_Timer-1".
   */
  static private int nr= 0;

  private final class Scheduler implements Runnable {

    /**
     * The timer's own set; schedule() adds to it from other threads while this scheduler polls it.
     */
    private ConcurrentSkipListSet<TimerTask> tasks_;

    public Scheduler( ConcurrentSkipListSet<TimerTask> tasks ) {
      this.tasks_= tasks;
    }

    /**
     * The first task is only read, not removed, so adding it back finds it still present and
     * leaves the set unchanged.
     */
    public void countTasks() {
      long now= Time.currentTimeMillis();
      int cntTriggers= 0;
      long minTrigger= 999999999L, maxTrigger= 0L;
      int cntSenders= 0, cntKeyBased= 0;

      if ( !tasks_.isEmpty() ) {
        TimerTask task= tasks_.first();
        System.out.println( "Next task executed in " + (task.scheduled - now) );
        tasks_.add( task );
      }

      for ( TimerTask task : tasks_ ) {
        long delay= task.scheduled - now;

        if ( task instanceof TaskTrigger ) {
          cntTriggers++;
          if ( minTrigger > delay ) {
            minTrigger= delay;
          }
          if ( maxTrigger < delay ) {
            maxTrigger= delay;
          }
        }

        if ( task instanceof SendTask ) {
          cntSenders++;
        }

        if ( task instanceof KeyBasedTask ) {
          cntKeyBased++;
        }
      }
      System.out.println( XmlAttributeParser.to_hh_mm_ss( now ) + ": cntTriggers= " + cntTriggers + " (min= "
              + minTrigger + ", max= " + maxTrigger + "), cntSenders= " + cntSenders + ", cntKeyBased= " + cntKeyBased );
    }

    /**
     * The clock is read once on entry. With clock 5000 and tasks at 4800, 5000 and 5200, the first
     * two run and 5200 is polled and added back. A fixed-rate task of period 100 due at 4800 is
     * re-added at 4900, polled and run, then at 5000, and stops at 5100, all in this one call.
     */
    public void proceed() {
      if ( verbosity.isEnabled() ) {
        System.out.println( "Scheduler[DT_Timer].proceed()" );
      }

      // tasks are taken out of the set before running, since running changes their ordering key
      TimerTask task= tasks_.pollFirst();
      long now= Time.currentTimeMillis();
      for ( ; task != null && task.scheduled <= now; task= tasks_.pollFirst() ) {
        process( task );
      }

      if ( task != null ) {
        tasks_.add( task );
      }
    }

    public void process( TimerTask task ) {
      if ( verbosity.isEnabled() ) {
        System.out.println( "Scheduler[DT_Timer].process(" + task + ")" );
      }
      // Tasks with a negative time, and cancelled ones (period -2), are skipped. A one-shot task
      // (period < 0) gets -1 before running; only a positive period adds a task back below.
      if ( task.scheduled >= 0 && task.period != -2 ) {
        task.lastExecutionTime= task.scheduled;
        if ( task.period < 0 ) {
          task.scheduled= -1;
        }

        try {
          System.out.println( "Scheduler.run()\n  Running task " + task );
          if ( verbosity.isEnabled() ) {
            long time= Time.currentTimeMillis();
            String now= XmlAttributeParser.to_hh_mm_ss( time );
            String scheduled= XmlAttributeParser.to_hh_mm_ss( task.scheduled );
            String jitter= XmlAttributeParser.to_hh_mm_ss( time - task.scheduled );
            System.out.println( "now= " + now + ", scheduled= " + scheduled + ", jitter= " + jitter + ", task= " + task );
          }
          task.run();
        }
        catch ( ThreadDeath t ) {
          throw t;
        }
        catch ( Throwable t ) {
          // Other throwables are printed only; unlike DT_Timer nothing is stopped, and a periodic
          // task is still rescheduled below.
          System.out.println( "Scheduler.process()  \nException raised: " + t + "  \nThe DT_Timer is now invalid" );
        }
      }

      // A one-shot task was set to -1 above, so only a positive period reaches here; fixed rate
      // steps from the last due time, fixed delay from the current clock.
      if ( task.scheduled >= 0 && task.period > 0 ) {
        if ( task.fixed ) {
          task.scheduled+= task.period;
        }
        else {
          System.out.println( "  Rescheduling " + task );
          task.scheduled= task.period + Time.currentTimeMillis();
        }

        try {
          tasks_.add( task );
        }
        catch ( IllegalStateException ise ) {
        }
      }
    }

    /**
     * Same loop as DT_Timer: drain due tasks, then move the clock one slot; exceptions from
     * progress() are printed and the loop continues.
     */
    @Override
    public void run() {
      if ( verbosity.isEnabled() ) {
        System.out.println( "Scheduler[DT_Timer].run()" );
      }
      for ( ;; ) {
        if ( verbosity.isEnabled() ) {
          System.out.println( "Scheduler[DT_Timer].run()\n  Calling proceed()" );
        }
        proceed();
        if ( verbosity.isEnabled() ) {
          System.out.println( "Scheduler[DT_Timer].run()\n  Adjusting time" );
        }
        try {
          progress( DT_Timer_TreeSet.this.timeSlot_ );
        }
        catch ( Exception e ) {
          System.out.println( "DT_Timer.run()\n" + e );
        }
      }
    }

    /**
     * Prints times in the set's iteration order, which the comparator defines.
     */
    public void sanityCheck() {
      System.out.println( "sanityCheck" );
      for ( TimerTask task : tasks_ ) {
        long current= task.scheduled;
        System.out.print( current + " " );
      }
      System.out.println();
    }

  }

  private static void positiveDelay( long delay ) {
    if ( delay < 0 ) {
      throw new IllegalArgumentException( "delay is negative" );
    }
  }

  private static void positivePeriod( long period ) {
    if ( period < 0 ) {
      throw new IllegalArgumentException( "period is negative" );
    }
  }

  /**
   * Every constructor chain ends by overwriting this default.
   */
  private long timeSlot_= 250;

  private boolean canceled= false;

  private Thread thread;

  private ConcurrentSkipListSet<TimerTask> tasks_;

  private Scheduler scheduler;

  public DT_Timer_TreeSet( boolean daemon, int priority, long timeSlot ) {
    this( daemon, priority, "DT_Timer-" + (++nr), timeSlot );
  }

  /**
   * The set must exist before the scheduler that keeps it, and the scheduler before the thread
   * that runs it.
   */
  public DT_Timer_TreeSet( boolean daemon, int priority, String name, long timeSlot ) {
    tasks_= new ConcurrentSkipListSet<TimerTask>( new TimerTaskComparator() );
    scheduler= new Scheduler( tasks_ );
    thread= new Thread( scheduler, name );
    thread.setDaemon( daemon );
    thread.setPriority( priority );
    timeSlot_= timeSlot;

    // Queues three TaskTrigger tasks, each due 1000 ms after the current clock, printing counts
    // between them; schedule() also prints counts itself.
    scheduler.countTasks();
    this.schedule( new TaskTrigger( null ), 1000 );
    scheduler.countTasks();
    this.schedule( new TaskTrigger( null ), 1000 );
    scheduler.countTasks();
    this.schedule( new TaskTrigger( null ), 1000 );
    scheduler.countTasks();


  }

  public DT_Timer_TreeSet( boolean daemon, long timeSlot ) {
    this( daemon, Thread.NORM_PRIORITY, timeSlot );
  }

  public DT_Timer_TreeSet( long timeSlot ) {
    this( false, timeSlot );
  }

  public DT_Timer_TreeSet( String name, boolean daemon, long timeSlot ) {
    this( daemon, Thread.NORM_PRIORITY, name, timeSlot );
  }

  public DT_Timer_TreeSet( String name, long timeSlot ) {
    this( false, Thread.NORM_PRIORITY, name, timeSlot );
  }

  /**
   * Has no effect: canceled stays false and pending tasks remain.
   */
  @Override
  public void cancel() {
  }

  @Override
  protected void finalize() throws Throwable {
  }

  public void proceed() {
    if ( verbosity.isEnabled() ) {
      System.out.println( "DT_Timer.proceed()" );
    }
    scheduler.proceed();
  }

  public void progress() throws Exception {
    progress( timeSlot_ );
  }

  /**
   * With the clock at 10000 and a 250 ms slot, Time becomes 10250.
   */
  public void progress( long delay ) throws Exception {
    long time= Time.currentTimeMillis() + delay;
    if ( verbosity.isEnabled() ) {
      System.out.println( "DT_Timer.progress(" + delay + ") -> " + time );
    }
    Time.setTimeMillis( time );
  }

  /**
   * Removes the cancelled tasks and returns how many were removed.
   */
  @Override
  public int purge() {
    // With 10 queued tasks of which 3 have period -2, the set drops to 7 and 3 is returned.
    // Concurrent changes by the scheduler between the two size() calls also affect the result.
    int size= tasks_.size();
    tasks_.removeIf( task -> task.period == -2 );
    return size - tasks_.size();
  }

  @Override
  public void schedule( TimerTask task, Date time ) {
    schedule( task, time.getTime(), -1, false );
  }

  @Override
  public void schedule( TimerTask task, Date firstTime, long period ) {
    positivePeriod( period );
    schedule( task, firstTime.getTime(), period, false );
  }

  @Override
  public void schedule( TimerTask task, long delay ) {
    positiveDelay( delay );
    long time= Time.currentTimeMillis() + delay;
    schedule( task, time, -1, false );
  }

  @Override
  public void schedule( TimerTask task, long delay, long period ) {
    positiveDelay( delay );
    positivePeriod( period );
    long time= Time.currentTimeMillis() + delay;
    schedule( task, time, period, false );
  }

  @Override
  public void schedule( TimerTask task, long time, long period, boolean fixed ) {
    // Prints and counts tasks on every call, regardless of verbosity.
    System.out.println( "schedule()" );
    scheduler.countTasks();
    if ( time < 0 ) {
      throw new IllegalArgumentException( "negative time" );
    }
    if ( task.scheduled != 0 || task.lastExecutionTime != -1 ) {
      throw new IllegalStateException( "task was already scheduled or canceled" );
    }
    // The fields are written before the timer state is checked and before the add, so a task left
    // out of the set still cannot be scheduled again.
    task.scheduled= time;
    task.period= period;
    task.fixed= fixed;
    if ( canceled || thread == null ) {
      throw new IllegalStateException( "timer was canceled or scheduler thread has died" );
    }
    tasks_.add( task );

    long now= Time.currentTimeMillis();
    long delay= time - now;
    System.out.println( XmlAttributeParser.to_hh_mm_ss( now ) + ": DT_Timer.schedule()" + "\n  Size= "
            + tasks_.size() + "  Task " + task + " will be executed at time " + time + " ("
            + XmlAttributeParser.to_hh_mm_ss( time ) + ")" );
    if ( period > 0 ) {
      System.out.println( "  and repeated every " + period + " ms (" + XmlAttributeParser.to_hh_mm_ss( period ) + ")" );
    }
    if ( delay < 0 ) {
      System.out.println( "  Warning: the specified time is in the past" );
    }
    else {
      System.out.println( "  The task will be executed in " + delay + " ms (" + XmlAttributeParser.to_hh_mm_ss( delay )
              + ") from now" );
    }

    scheduler.countTasks();

  }

  @Override
  public void scheduleAtFixedRate( TimerTask task, Date firstTime, long period ) {
    positivePeriod( period );
    schedule( task, firstTime.getTime(), period, true );
  }

  @Override
  public void scheduleAtFixedRate( TimerTask task, long delay, long period ) {
    positiveDelay( delay );
    positivePeriod( period );
    long time= Time.currentTimeMillis() + delay;
    schedule( task, time, period, true );
  }

  public void setTimeSlot( long timeSlot ) {
    timeSlot_= timeSlot;
  }

  public void start() {
    thread.start();
  }

  public long timeSlot() {
    return timeSlot_;
  }

}
