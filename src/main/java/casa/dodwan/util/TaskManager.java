/*
 * Schedules timer tasks on the program's shared timer under keys the caller chooses, and remembers
 * the latest task for each key so that it can be cancelled or replaced. Each schedule overload
 * first cancels and forgets the key's old task, then records and starts the new one.
 */
package casa.dodwan.util;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Keeps at most one task per key on the shared timer: a new task for a key cancels the old one.
 */
public class TaskManager<T extends TimerTask>
{
    private String name_;
    private Map<Object, T> tasks_ = new HashMap<Object, T>();
    private Timer timer_ = Time.timer();

    public Verbosity verbosity = new Verbosity();

    public TaskManager(String name) { name_ = name; }

    public synchronized void cancel(Object key)
    {
	if (verbosity.isEnabled())
	    System.out.println(name_ + ".cancel('" + key + "')");

	T task = tasks_.remove(key);
	if (task != null)
	    task.cancel();
    }

    public synchronized void clear()
    {
	for (T task : tasks_.values())
	    task.cancel();
	tasks_.clear();
    }

    /**
     * Also true after a one-shot task has run, because entries leave only through cancel, clear or
     * a replacing schedule.
     */
    public synchronized boolean containsKey(Object key) { return tasks_.containsKey(key); }

    public synchronized Set<Object> getKeys() { return new HashSet<Object>(tasks_.keySet()); }

    public synchronized void schedule(Object key, T task, long delay)
    {
	// The old task's period becomes -2, so the timer drops it instead of running it alongside the
	// new one.
	cancel(key);
	tasks_.put(key, task);
	timer_.schedule(task, delay);
    }

    public synchronized void schedule(Object key, T task, Date date)
    {
	cancel(key);
	tasks_.put(key, task);
	timer_.schedule(task, date);
    }

    public synchronized void schedule(Object key, T task, long delay, long period)
    {
	cancel(key);
	tasks_.put(key, task);
	timer_.schedule(task, delay, period);
    }

    public String toString() { return "TaskManager(" + name_ + ", keys= " + getKeys() + ")"; }
}
