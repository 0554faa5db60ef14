package casa.dodwan.util;

import java.util.Date;

/**
 * Timer running all tasks on one thread, ordered by scheduled time in a binary heap.
 */
public class RT_Timer extends Timer
{
    private boolean          canceled;
    private TaskQueue        queue;
    private Scheduler        scheduler;
    private static int       nr = 0;
    private Thread           thread;

    /**
     * The scheduler takes care of removals from and additions to the
     * multiset of task.  It also arranges for the tasks to execute at
     * the right time.
     */
    private final class Scheduler implements Runnable
    {
        private TaskQueue queue;

        public Scheduler(TaskQueue q)
        { queue = q; }

        public void process(TimerTask t)
        {
            // Period -2 marks a task that is not run but still rescheduled below if its period
            // were positive.
            if (t.period != -2L) {

                t.lastExecutionTime = t.scheduled;
                // A scheduled value of -1 marks the task as stale for purge().
                if (t.period < 0) /* this is a one-time task */
                    t.scheduled = -1;

                try {
                  if (verbosity.isEnabled())
                      System.out.println(
                              "Scheduler.run()\n  Running task "+t);
                  t.run(); }

                catch (ThreadDeath exc) {
                  // uncaught exception
                  queue.stop();

                  throw exc; }

                catch (Throwable ex) {
                  // Any exception from a task stops the queue, so the timer then accepts no more
                  // tasks.
                  queue.stop(); }
              }

            if (t.period > 0) {
              // Fixed rate adds the period to the planned time; fixed delay adds it to now.
              // Planned 1000 with period 500 gives 1500 fixed, or now+500 otherwise.
              if (t.fixed)
                 t.scheduled = t.scheduled + t.period;
              else
                 t.scheduled = Time.currentTimeMillis() + t.period;

              try {
                 queue.enqueue(t); }
              catch (IllegalStateException e) { }}
        }

    /*
     * The main scheduler loop
     */
    public void run()
    {

        TimerTask t;

        // serve() returns null only after stop() or when the queue is empty with nullOnEmpty set,
        // which ends the thread.
        while ((t = queue.serve()) != null) {
            process(t); }
    }
  }

    /**
     * This "priority" queue is used to store the 'task'-elements.  It
     * orders the elements by the value of their 'scheduled' field.
     */
    private final class TaskQueue
    {
        // Note: All public methods must be synchronized
        private static final int     DEFAULT_SIZE = 32;
        /**
         * Slot 0 is unused so the children of i are 2i and 2i+1.
         */
        private TimerTask[] heap     = new TimerTask[DEFAULT_SIZE];
        private int         elements = 0;
        private boolean     nullOnEmpty = false;

        // Appends a task at the end of the heap (increases elements),
        // doubling the heap when it is full
        private void add(TimerTask t)
        {
            elements++;
            // Grows when the last slot would be used, since index elements must fit.
            if (elements == heap.length) {
                TimerTask[] new_heap = new TimerTask[heap.length*2];
                System.arraycopy(heap, 0, new_heap, 0, heap.length);
                heap = new_heap; }

            heap[elements] = t;
        }

        // Adds anything to the TaskQueue, as long as stop() wasn't
        // called and increases number of elements in TaskQueue
        public synchronized void enqueue(TimerTask t)
        {
            if (heap == null)
                throw new IllegalStateException(
                        "cannot enqueue when stop() has been called on queue");
            // The new task sits in slot 0 as a sentinel so the percolation loop stops at the root.
            heap[0] = t;

            add(t);

            // Percolate new element up heap
            int son    = elements;
            int father = son/2;
            // Ties keep the older task above, so equal times run in insertion order.
            while (heap[father].scheduled > t.scheduled) {
                heap[son] = heap[father];
                son = father;
                father = son/2; }

            heap[son] = t;
            heap[0] = null;

            // Wakes serve(), which may be waiting for a later task than this one.
            notify();
        }

        public synchronized void proceed() { this.notify(); }

        // Returns the number of tasks removed from TaskQueue
        public synchronized int purge()
        {
            // After stop() the heap is null and nothing is left to remove.
            if (heap == null) return 0;
            int stale = 0;

            // Remove elements whose scheduled time is negative, moving
            // their subtrees up in heap
            for (int i=elements; i>0; i--) {
                // Stale tasks are removed by moving the smaller child up repeatedly until a null
                // slot is reached.
                if (heap[i].scheduled < 0L) {
                    stale++;

                    int j = i;
                    while (heap[j]!=null) {
                        int k = 2*j;
                        if (k<heap.length) {
                            if (k+1<heap.length && heap[k+1]!=null &&
                                    (heap[k]==null||
                                    heap[k].scheduled>heap[k+1].scheduled)) k++;
                            heap[j]=heap[k];
                            j = k;
                         }
                        else {
                            heap[j]=null;
                            break; }
                          }
                      }
                }

            // The removals leave holes in the heap, so the remaining tasks are queued again.
            TimerTask[] old = heap;
            int len = elements;
            heap = new TimerTask[heap.length];
            elements = 0;
            for (int i=1; i<=len; i++)
                if (old[i]!=null) enqueue(old[i]);

            // Shrink the heap while it would remain less than a quarter full
            int newlen = heap.length;
            // The 16 keeps small heaps from shrinking. With 4 live tasks, a 128-slot heap halves
            // to 64 since 20 is at most 32, and stops there.
            while (((elements+16)<=newlen/4))
                newlen /= 2;
            if (newlen != heap.length) {
                // If the size has to be reduced, transfer remaining elements
                TimerTask[] new_heap = new TimerTask[newlen];
                System.arraycopy(heap, 0, new_heap, 0, elements+1);
                heap = new_heap; }
            return stale;
        }

        // Removes the last element of the heap
        private void remove()
        {
            heap[elements] = null;

            elements--;

            // If the heap is less than a quarter full, shrink it by half
            if ((elements+16)<=heap.length/4) {
                TimerTask[] new_heap = new TimerTask[heap.length/2];
                System.arraycopy(heap, 0, new_heap, 0, elements+1);
                heap = new_heap; }

        }

        // Waits until the next task is due, then removes it from the
        // queue and returns it
        public synchronized TimerTask serve()
        {
            TimerTask t_next=null;
            TimerTask t=null;

            while (t==null) {
                t = top();

                // After stop() heap is null, so the check must come before reading any slot.
                if (heap==null||(t==null&&nullOnEmpty)) {
                    // null case is used by finalize to kill the scheduler
                    return null; }

                if (t!=null) {
                    // The current time is subtracted from t to account for
                    // time passed
                    // as the code is executed.
                    long time = t.scheduled - Time.currentTimeMillis();
                    t_next = t;

                    {
                        long t_next_exec  = t_next.scheduled;
                        if (verbosity.isEnabled())
                            System.out.println(
                                    "TaskQueue.serve()\n"+
                                    "  Next task to serve at time "+
                                    t_next_exec+" (in "+time+" ms) "+
                                    "is task "+t_next); }

                    // sleep if time is bigger than zero
                    if (time > 0L) {
                        // Sets t back to null so that we won't return an
                        // non-executable task from serve
                        t = null;

                        try {
                            if (verbosity.isEnabled())
                                System.out.println(
                                        "TaskQueue.serve()\n"+
                                        "  Waiting for "+time+" ms");

                            // With simulated time the wait has no timeout; it relies on notify()
                            // from proceed() or enqueue().
                            if (Time.useRealTime())
                                wait(time);
                            else wait(); }
                        catch (InterruptedException e) {}; }
                }

                else {
                    if (verbosity.isEnabled())
                        System.out.println(
                                "TaskQueue.serve()\n"+
                                "  Waiting until a task is added or something "+
                                      "else happens");

                    try {
                        wait(); }
                    catch (InterruptedException e) {}; }
              }

            // Copy the last entry in the TaskQueue to the root of the heap
            // percolate it down to its right position.
            TimerTask last = heap[elements];

            remove();                // removes the last element

            int father = 1;
            int son    = 2;
            heap[father] = last;

            // moves the whole sub-tree we're browsing down one spot
            while (son<=elements) {
                if (son<elements) {
                    // Picks the earlier-due child so the heap order holds.
                    if (heap[son].scheduled>heap[son+1].scheduled) son++;
                  }
                if (last.scheduled <= heap[son].scheduled)
                    break;
                heap[father] = heap[son];
                father = son;
                son    = father*2;
                }
            // place last element where the last move insert opened a gap
            heap[father] = last;

            return t;
        }

        /**
         * Wakes a waiting serve() so it can return null if the queue is empty.
         */
        public synchronized void setNullOnEmpty(boolean mode)
        {
            nullOnEmpty = mode;
            notify();
        }

        public synchronized void stop()
        {
            // A null heap makes enqueue throw and serve return null.
            heap = null;
            elements = 0;
            notify();
        }

        // returns the top element of the heap (i.e. next TimerTask)
        private TimerTask top()
        {
            if (elements==0)
                return null;
            else return heap[1];
        }
    }

    // period is in millis
    private static void positivePeriod(long period)
    { if (period < 0) throw new IllegalArgumentException("period is negative"); }

    private static void positiveDelay(long delay)
    { if (delay < 0)
        throw new IllegalArgumentException("delay is negative"); }

    public Verbosity verbosity = new Verbosity();

    /**
     * Timer threads are non-daemon by default and keep the JVM alive until cancel().
     */
    public RT_Timer() { this(false); }

    public RT_Timer(boolean isDaemon) { this(isDaemon, Thread.NORM_PRIORITY); }

    private RT_Timer(boolean isDaemon, int priority)
    { this(isDaemon, priority, "RT_Timer-" + (++nr)); }

    private RT_Timer(boolean isDaemon, int priority, String name)
    {
        queue     = new TaskQueue();
        scheduler = new Scheduler(queue);
        // Each timer owns one thread; tasks run one at a time on it.
        thread    = new Thread(scheduler, name);
        thread.setDaemon(isDaemon);
        thread.setPriority(priority);
        thread.start();
    }

    public RT_Timer(String name) { this(false, Thread.NORM_PRIORITY, name); }

    public RT_Timer(String name, boolean isDaemon)
    { this(isDaemon, Thread.NORM_PRIORITY, name); }

    public void cancel()
    {
        canceled = true;
        queue.stop();
    }

    /**
     * Lets the scheduler thread end once the queue is empty.
     */
    protected void finalize() throws Throwable
    { queue.setNullOnEmpty(true); }

    public int purge() { return queue.purge(); }

    public void schedule(TimerTask task, Date date)
    { schedule(task, date.getTime(), -1L, false); }

    public void schedule(TimerTask task, Date date, long period)
    {
        positivePeriod(period);
        schedule(task, date.getTime(), period, false);
    }

    public void schedule(TimerTask task, long delay)
    {
        positiveDelay(delay);
        schedule(task, Time.currentTimeMillis()+delay,
                        -1L, false);
    }

    public void schedule(TimerTask task, long delay, long period)
    {
        positiveDelay(delay);
        positivePeriod(period);
        schedule(task, Time.currentTimeMillis()+delay, period, false);
    }

    /*
     * This is the one that gets called ultimately by all of the
     * others.  This is what does the actual work.
     */
    public void
    schedule(TimerTask task, long scheduled, long period, boolean fixed)
    {
        if (scheduled < 0) throw new IllegalArgumentException("negative time");

        // A task may be scheduled only once; a fresh task has scheduled 0 and lastExecutionTime
        // -1.
        if (task.scheduled != 0 || task.lastExecutionTime != -1)
            throw new IllegalStateException(
                    "task was already scheduled or canceled");

        task.scheduled = scheduled;
        task.period    = period;
        task.fixed     = fixed;

        // After cancel() every schedule call fails.
        if (!canceled && thread != null) queue.enqueue(task);
        else throw new IllegalStateException(
                "timer was canceled or scheduler thread has died");
    }

    public void
       scheduleAtFixedRate(TimerTask task, Date date, long period)
    {
        positivePeriod(period);
        schedule(task, date.getTime(), period, true);
    }

    public void
       scheduleAtFixedRate(TimerTask task, long delay, long period)
    {
        positiveDelay(delay);
        positivePeriod(period);
        schedule(task, Time.currentTimeMillis()+delay, period, true);
    }
}
