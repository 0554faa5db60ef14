package casa.dodwan.cache;

import casa.dodwan.util.KeyBasedTask;
import casa.dodwan.util.TaskManager;
import casa.dodwan.util.TimerTaskProcessor;
import casa.dodwan.util.Verbosity;

import java.util.Date;
import java.util.Set;

/**
 * Handles removal of cached documents.
 */
public class PersistenceManager implements
    TimerTaskProcessor<KeyBasedTask<String>> {

  //----------------------------------------------------------------------------Attributes
  /* Document database. */
  private Cache cache_;
  /** Task Manager.*/
  private TaskManager<KeyBasedTask<String>> taskManager_;
  /**Verbosity.*/
  public Verbosity verbosity = new Verbosity();

  //----------------------------------------------------------------------------Constructor
  /**
   * Constructor.
   * @param cache Document database.
   */
  public PersistenceManager(final Cache cache) {
    cache_ = cache;
    taskManager_ = new TaskManager<KeyBasedTask<String>>("PersistenceManager");
  }

  //----------------------------------------------------------------------------cancel(...)
  /**
   * Cancels the scheduled removal of a given document.
   * @param key document key value
   */
  public void cancel(final String key) {
    if (verbosity.isEnabled()) {
      System.out.println("PersistenceManager.cancel('" + key + "')");
    }
    taskManager_.cancel(key);
  }

  //----------------------------------------------------------------------------clear(...)
  /**
   * Cancels the scheduled removal of all documents.
   */
  public void clear() {
    if (verbosity.isEnabled()) {
      System.out.println("PersistenceManager.clear()");
    }
    taskManager_.clear();
  }

  /**
   * Returns the set of keys of the scheduled documents.
   * @return the set of keys of the scheduled documents.
   */
  public Set getKeys() {
    return taskManager_.getKeys();
  }

  //----------------------------------------------------------------------------isScheduled(...)
  /**
   * Checks if the removal of the document has been scheduled for the given key.
   * @param key document key value
   * @return if a corresponding removal has been scheduled
   */
  public boolean isScheduled(final String key) {
    boolean result;
    try {
      // Any exception from the task manager is reported as "not scheduled".
      result = taskManager_.containsKey(key);
    } catch (final Exception e) {
      result = false;
    }

    if (verbosity.isEnabled()) {
      System.out.println("PersistenceManager.isScheduled('" + key + "'): " + result);
    }
    return result;
  }

  //----------------------------------------------------------------------------process
  /**
   * Timer task. Removes the document from the cache.
   */
  public void process(final KeyBasedTask<String> task)
      throws Exception {
    String key = task.getKey();

    if (verbosity.isEnabled()) {
      System.out.println("PersistenceManager.process(task[" + key + "])");
    }

    // Only the cache entry is removed. Periodic transmission of the key stops when its next tick
    // finds the document gone.
    cache_.remove(key);
  }

  //----------------------------------------------------------------------------schedule(...)
  /**
   * Schedules the removal of a document.
   * @param key Document key value
   * @param deadline Date
   */
  public void schedule(final String key, final Date deadline)
      throws Exception {
    if (verbosity.isEnabled()) {
      System.out.println("PersistenceManager.schedule('" + key + "', " + deadline + ")");
    }
    // Absolute variant: the removal fires at the given date.
    taskManager_.schedule(key, new KeyBasedTask<String>(this, key), deadline);
  }

  /**
   * Schedules the removal of a document.
   * @param key Document key value
   * @param delay delay
   */
  public void schedule(final String key, final long delay)
      throws Exception {
    if (verbosity.isEnabled()) {
      System.out.println("PersistenceManager.schedule('" + key + "', " + delay + ")");
    }
    // Relative variant: the removal fires delay milliseconds after this call.
    taskManager_.schedule(key, new KeyBasedTask<String>(this, key), delay);
  }
}
