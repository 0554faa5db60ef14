/*
 * Runs TimerTask objects against a clock that is stepped rather than waited on. A scheduler thread
 * repeatedly takes every task already due from a binary min-heap, runs it and puts periodic tasks
 * back, then moves Time forward by the time slot. The schedule overloads check their arguments,
 * write the time, period and fixed-rate flag onto the task and insert it into the same heap, whose
 * mutating methods are synchronized against the scheduler thread. Nothing runs on that thread
 * until start(); callers may instead step the timer with proceed() and progress(). cancel() drops
 * the heap so later scheduling throws.
 */
package casa.dodwan.util;

import casa.dodwan.xml.XmlAttributeParser;

import java.util.Date;

public class DT_Timer extends Timer {

  /**
   * Shared by all instances to number default thread names: the first unnamed timer's thread is
   * "DT_Timer-1", the next "DT_Timer-2".
   */
  static private int nr= 0;

  /**
   * Body of the timer thread; it holds the enclosing timer's queue, so tasks scheduled from other
   * threads are seen at its next proceed().
   */
  private final class Scheduler implements Runnable {

    private TaskQueue queue;

    public Scheduler( TaskQueue queue ) {
      this.queue= queue;
    }

    /**
     * serve() returns null both for an empty queue and for a root not yet due, so this loop runs
     * every task due at the current clock and stops at the first that is not. A fixed-rate task
     * that has fallen behind is re-enqueued by process() with a time that may still be due, and is
     * then served again in this same call.
     */
    public void proceed() {
      if ( verbosity.isEnabled() ) {
        System.out.println( "Scheduler[DT_Timer].proceed()" );
      }
      TimerTask task= null;
      while ( (task= queue.serve()) != null ) {
        process( task );
      }
    }

    public void process( TimerTask task ) {
      if ( verbosity.isEnabled() ) {
        System.out.println( "Scheduler[DT_Timer].process(" + task + ")" );
      }
      // The task has already left the heap through serve(), so a period of -2 drops it for good
      // without running.
      if ( task.period == -2 ) {
        return;
      }
      if ( verbosity.isEnabled() ) {
        System.out.println( "Scheduler.run()\n  Running task " + task );
      }
      if ( verbosity.isEnabled() ) {
        long time= Time.currentTimeMillis();
        String now= XmlAttributeParser.to_hh_mm_ss( time );
        String scheduled= XmlAttributeParser.to_hh_mm_ss( task.scheduled );
        String jitter= XmlAttributeParser.to_hh_mm_ss( time - task.scheduled );
        System.out.println( "now= " + now + ", scheduled= " + scheduled + ", jitter= " + jitter + ", task= " + task );
      }
      // Set before running so the task sees the time it was due, not the time it actually ran.
      task.lastExecutionTime= task.scheduled;
      try {
        task.run();
      }
      catch ( ThreadDeath t ) {
        // ThreadDeath stops the queue and is rethrown so the thread still ends.
        queue.stop();
        throw t;
      }
      catch ( Throwable t ) {
        // Any other throwable is printed and also stops the queue: later schedule() calls throw
        // IllegalStateException and the re-enqueue below fails.
        System.out.println( "Scheduler.process()  \nException raised: " + t + "  \nThe DT_Timer is now invalid" );
        queue.stop();
      }
      // Only a positive period repeats; period -1 and 0 end here with their old scheduled time, so
      // schedule() refuses the task again. Fixed rate steps from the previous due time, fixed
      // delay from the current clock: with period 1000, due 5000 and clock 5250 the next time is
      // 6000 or 6250.
      if ( task.period > 0 ) {
        if ( task.fixed ) {
          task.scheduled+= task.period;
        }
        else {
          task.scheduled= task.period + Time.currentTimeMillis();
        }
        try {
          // enqueue throws IllegalStateException once the queue is stopped; the task is then
          // dropped silently.
          queue.enqueue( task );
        }
        catch ( IllegalStateException ise ) {
        }
      }
    }

    /**
     * Never returns. Because the clock only moves by whole slots, a task due between two steps
     * runs at the next step, up to one slot late. Exceptions from progress() are printed and the
     * loop continues.
     */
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
          progress( DT_Timer.this.timeSlot_ );
        }
        catch ( Exception e ) {
          System.out.println( "DT_Timer.run()\n" + e );
        }
      }
    }
  }

  /**
   * Min-heap on TimerTask.scheduled in a 1-based array: slot i has children 2i and 2i+1, slot 1
   * holds the earliest task, and slots above elements are unused.
   */
  private final class TaskQueue {

    private TimerTask[] heap;

    private static final int DEFAULT_SIZE= 32;

    /**
     * Number of queued tasks; the last one sits at heap[elements].
     */
    private int elements;

    private boolean nullOnEmpty;

    public TaskQueue() {
      heap= new TimerTask[DEFAULT_SIZE];
      elements= 0;
      nullOnEmpty= false;
    }

    /**
     * Appends without ordering. The array doubles when the count reaches its length because slot 0
     * is reserved: with length 32, the 32nd task grows it to 64 before being stored at index 32.
     */
    private void add( TimerTask elem ) {
      elements+= 1;
      if ( elements == heap.length ) {
        TimerTask[] new_heap= new TimerTask[heap.length * 2];
        System.arraycopy( heap, 0, new_heap, 0, heap.length );
        heap= new_heap;
      }
      heap[elements]= elem;
    }

    /**
     * Diagnostic only. minTrigger and maxTrigger start at 999999999 and 0, and those values are
     * printed unchanged when no TaskTrigger is queued.
     */
    public void countTasks() {
      long now= Time.currentTimeMillis();
      int cntTriggers= 0;
      long minTrigger= 999999999L, maxTrigger= 0L;
      int cntSenders= 0, cntKeyBased= 0;

      if ( elements != 0 ) {
        System.out.println( "Next task executed in " + (heap[1].scheduled - now) );
      }

      for ( int i= 1; i <= elements; i++ ) {
        long delay= heap[i].scheduled - now;

        if ( heap[i] instanceof TaskTrigger ) {
          cntTriggers++;
          if ( minTrigger > delay ) {
            minTrigger= delay;
          }
          if ( maxTrigger < delay ) {
            maxTrigger= delay;
          }
        }

        if ( heap[i] instanceof SendTask ) {
          cntSenders++;
        }

        if ( heap[i] instanceof KeyBasedTask ) {
          cntKeyBased++;
        }
      }

      System.out.println( XmlAttributeParser.to_hh_mm_ss( now ) + ": cntTriggers= " + cntTriggers + " (min= "
              + minTrigger + ", max= " + maxTrigger + "), cntSenders= " + cntSenders + ", cntKeyBased= " + cntKeyBased );
    }

    /**
     * Sift-up: the task is appended, then each parent later than it moves down a level until a
     * parent is not later.
     */
    public synchronized void enqueue( TimerTask task ) {
      if ( heap == null ) {
        throw new IllegalStateException( "cannot enqueue when stop() has been called on queue" );
      }
      // heap[0] serves as a sentinel that stops the sift-up at the root
      heap[0]= task;
      add( task );
      int child= elements, parent= child / 2;
      while ( heap[parent].scheduled > task.scheduled ) {
        heap[child]= heap[parent];
        child= parent;
        parent= child / 2;
      }
      heap[child]= task;
      heap[0]= null;
    }

    /**
     * Removes tasks whose scheduled time is negative and returns their count. Survivors are
     * enqueued into a fresh array of the same length, which is then halved while survivors plus 16
     * fit in a quarter of it: length 256, 40 tasks, 30 removed gives 26 <= 64 and 26 <= 32 but not
     * 26 <= 16, so 64.
     */
    public synchronized int purge() {
      // After stop() the heap is null and nothing is left to remove.
      if ( heap == null ) {
        return 0;
      }
      int removed= 0;
      int len= elements;
      for ( int i= len; i > 0; i-- ) {
        if ( heap[i].scheduled < 0 ) {
          removed++;
          int index= i;
          // Closes the gap by pulling the earlier child up one level at a time until a null slot
          // or the array end is reached.
          while ( heap[index] != null ) {
            int child= 2 * index;
            if ( child >= heap.length ) {
              heap[index]= null;
              break;
            }
            if ( child + 1 < heap.length && heap[child + 1] != null ) {
              if ( heap[child] == null || heap[child].scheduled > heap[child + 1].scheduled ) {
                child++;
              }
            }
            heap[index]= heap[child];
            index= child;
          }
        }
      }
      // The removals leave holes in the heap, so the remaining tasks are queued again.
      TimerTask[] old= heap;
      heap= new TimerTask[heap.length];
      elements= 0;
      for ( int i= 1; i <= len; i++ ) {
        if ( old[i] != null ) {
          enqueue( old[i] );
        }
      }
      int newLen= heap.length;
      while ( len - removed + 16 <= newLen / 4 ) {
        newLen/= 2;
      }
      if ( newLen != heap.length ) {
        TimerTask[] newHeap= new TimerTask[newLen];
        System.arraycopy( heap, 0, newHeap, 0, elements + 1 );
        heap= newHeap;
      }
      return removed;
    }

    /**
     * Removes the root: the last task is taken out of its slot and sifted down from slot 1, the
     * earlier child moving up each step until the last task is no later. serve() calls this only
     * after top() found a task.
     */
    public synchronized void reconstructHeap() {
      TimerTask last= heap[elements];
      remove();

      int index= 1;
      int child= 2;
      heap[index]= last;
      while ( child <= elements ) {
        if ( child < elements ) {
          if ( heap[child].scheduled > heap[child + 1].scheduled ) {
            child+= 1;
          }
        }
        if ( last.scheduled <= heap[child].scheduled ) {
          break;
        }
        heap[index]= heap[child];
        index= child;
        child= 2 * index;
      }
      heap[index]= last;
    }

    /**
     * Clears the last slot and halves the array once the count plus 16 is at most a quarter of its
     * length, e.g. 128 to 64 when the count drops to 16; slots 0 to elements are copied.
     */
    private void remove() {
      heap[elements]= null;
      elements-= 1;
      if ( elements + 16 <= heap.length / 4 ) {
        TimerTask[] new_heap= new TimerTask[heap.length / 2];
        System.arraycopy( heap, 0, new_heap, 0, elements + 1 );
        heap= new_heap;
      }
    }

    /**
     * Prints every scheduled time and warns for any non-negative one earlier than the root, which
     * a valid heap never holds.
     */
    public void sanityCheck() {
      System.out.println( "sanityCheck" );
      if ( elements == 0 ) {
        return;
      }
      long first= heap[1].scheduled;
      System.out.print( first + " " );
      boolean error= false;
      for ( int i= 2; i <= elements; i++ ) {
        long current= heap[i].scheduled;
        System.out.print( current + " " );
        if ( (current > -1) && (current < first) ) {
          System.out.println( "  Warning: " + current + " < " + first );
        }
      }
      System.out.println();
      if ( error ) {
        System.out.println( "  Warning: the first element in queue is not the next one" );
      }
    }

    /**
     * Removes and returns the root only once its time has been reached on the Time clock.
     */
    public synchronized TimerTask serve() {

      TimerTask task= null;
      task= top();
      if ( task == null ) {
        if ( verbosity.isEnabled() ) {
          System.out.println( "TaskQueue.serve()\n  No task to serve" );
        }
        return null;
      }

      long time= task.scheduled - Time.currentTimeMillis();

      if ( verbosity.isEnabled() ) {
        System.out.println( "TaskQueue.serve()" + "\n  Task " + task + " should be served in " + time
                + " ms (that is, " + ((time <= 0) ? "immediately)" : "in the future)") );
      }
      if ( time > 0 ) {
        return null;
      }
      reconstructHeap();
      return task;
    }

    public synchronized void setNullOnEmpty( boolean nullOnEmpty ) {
      this.nullOnEmpty= nullOnEmpty;
    }

    /**
     * Stops at the first entry earlier than the root, negative ones included, and prints no
     * values.
     */
    public void simpleSanityCheck() {
      System.out.println( "sanityCheck" );
      if ( elements == 0 ) {
        return;
      }
      long first= heap[1].scheduled;
      for ( int i= 2; i <= elements; i++ ) {
        long current= heap[i].scheduled;
        if ( current < first ) {
          System.out.println( "\n Warning: the first element in the queue is not the next one" );
          return;
        }
      }
    }

    public int size() {
      return elements;
    }

    /**
     * Afterwards top() and serve() return null, purge() returns 0 and enqueue() throws.
     */
    public synchronized void stop() {
      heap= null;
      elements= 0;
    }

    private TimerTask top() {
      if ( elements == 0 ) {
        return null;
      }
      else {
        return heap[1];
      }
    }
  }

  /**
   * Both checks accept zero: delay 0 is due at once, and period 0 passes but the task then runs
   * only once.
   */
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
   * Clock step per scheduler loop in milliseconds; every constructor chain ends by overwriting
   * this default.
   */
  private long timeSlot_= 250;

  private boolean canceled= false;

  private Thread thread;

  private TaskQueue queue= new TaskQueue();

  private Scheduler scheduler= new Scheduler( queue );

  public DT_Timer( boolean daemon, int priority, long timeSlot ) {
    this( daemon, priority, "DT_Timer-" + (++nr), timeSlot );
  }

  /**
   * queue and scheduler are field initializers, so they exist before the thread is created here.
   * The thread is not started.
   */
  public DT_Timer( boolean daemon, int priority, String name, long timeSlot ) {
    thread= new Thread( scheduler, name );
    thread.setDaemon( daemon );
    thread.setPriority( priority );
    timeSlot_= timeSlot;
  }

  public DT_Timer( boolean daemon, long timeSlot ) {
    this( daemon, Thread.NORM_PRIORITY, timeSlot );
  }

  public DT_Timer( long timeSlot ) {
    this( false, timeSlot );
  }

  public DT_Timer( String name, boolean daemon, long timeSlot ) {
    this( daemon, Thread.NORM_PRIORITY, name, timeSlot );
  }

  public DT_Timer( String name, long timeSlot ) {
    this( false, Thread.NORM_PRIORITY, name, timeSlot );
  }

  /**
   * Pending tasks are discarded and later schedule() calls throw; the scheduler thread keeps
   * looping and advancing the clock.
   */
  public void cancel() {
    canceled= true;
    queue.stop();
  }

  protected void finalize() throws Throwable {
    queue.setNullOnEmpty( true );
  }

  /**
   * Runs due tasks on the calling thread without moving the clock.
   */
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
   * With the clock at 10000 and the default slot, Time becomes 10250.
   */
  public void progress( long delay ) throws Exception {
    long time= Time.currentTimeMillis() + delay;
    if ( verbosity.isEnabled() ) {
      System.out.println( "DT_Timer.progress(" + delay + ") -> " + time );
    }
    Time.setTimeMillis( time );
  }

  public int purge() {
    return queue.purge();
  }

  /**
   * Period -1 marks a one-shot task.
   */
  public void schedule( TimerTask task, Date time ) {
    schedule( task, time.getTime(), -1, false );
  }

  public void schedule( TimerTask task, Date firstTime, long period ) {
    positivePeriod( period );
    schedule( task, firstTime.getTime(), period, false );
  }

  public void schedule( TimerTask task, long delay ) {
    positiveDelay( delay );
    long time= Time.currentTimeMillis() + delay;
    schedule( task, time, -1, false );
  }

  public void schedule( TimerTask task, long delay, long period ) {
    positiveDelay( delay );
    positivePeriod( period );
    long time= Time.currentTimeMillis() + delay;
    schedule( task, time, period, false );
  }

  /**
   * time is absolute on the Time clock. A task is accepted only while scheduled is 0 and
   * lastExecutionTime is -1, so each task object is scheduled once; its fields are written before
   * the timer state is checked.
   */
  public void schedule( TimerTask task, long time, long period, boolean fixed ) {
    if ( time < 0 ) {
      throw new IllegalArgumentException( "negative time" );
    }
    if ( task.scheduled != 0 || task.lastExecutionTime != -1 ) {
      throw new IllegalStateException( "task was already scheduled or canceled" );
    }
    task.scheduled= time;
    task.period= period;
    task.fixed= fixed;
    if ( canceled || thread == null ) {
      throw new IllegalStateException( "timer was canceled or scheduler thread has died" );
    }
    queue.enqueue( task );

    if ( verbosity.isEnabled() ) {
      long now= Time.currentTimeMillis();
      long delay= time - now;
      System.out.println( XmlAttributeParser.to_hh_mm_ss( now ) + ": DT_Timer.schedule()" + "\n  Size= "
              + queue.size() + "  Task " + task + " will be executed at time " + time + " ("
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
    }
  }

  /**
   * fixed=true makes process() step from the previous due time rather than from the clock.
   */
  public void scheduleAtFixedRate( TimerTask task, Date firstTime, long period ) {
    positivePeriod( period );
    schedule( task, firstTime.getTime(), period, true );
  }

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
