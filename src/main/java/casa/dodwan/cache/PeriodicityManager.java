package casa.dodwan.cache;

import casa.dodwan.docware.Descriptor;
import casa.dodwan.docware.Payload;
import casa.dodwan.message.Message;
import casa.dodwan.util.KeyBasedTask;
import casa.dodwan.util.Sink;
import casa.dodwan.util.TaskManager;
import casa.dodwan.util.TimerTaskProcessor;
import casa.dodwan.util.Verbosity;

import java.util.Set;

/**
 * Handles periodic transmission of cached documents.
 */
public class PeriodicityManager implements
    TimerTaskProcessor<KeyBasedTask<String>> {

  //----------------------------------------------------------------------------Attributes
  /* Document database. */
  private Cache cache_;
  /* Sink. */
  private Sink<Message> sink_;
  /** Task Manager.*/
  private TaskManager<KeyBasedTask<String>> taskManager_;
  /**Verbosity.*/
  public Verbosity verbosity = new Verbosity();

  //----------------------------------------------------------------------------Constructor
  /**
   * Constructor.
   * @param cache Document database.
   */
  public PeriodicityManager(final Cache cache,
                            final Sink<Message> sink) {
    cache_ = cache;
    sink_ = sink;
    taskManager_ = new TaskManager<KeyBasedTask<String>>("PeriodicityManager");
  }

  //----------------------------------------------------------------------------cancel(...)
  /**
   * Cancels the periodic transmission of a given document.
   * @param key document key value
   */
  public void cancel(final String key) {
    if (verbosity.isEnabled()) {
      System.out.println("PeriodicityManager.cancel('" + key + "')");
    }
    taskManager_.cancel(key);
  }

  //----------------------------------------------------------------------------clear(...)
  /**
   * Cancels the periodic transmission of all documents.
   */
  public void clear() {
    if (verbosity.isEnabled()) {
      System.out.println("PeriodicityManager.clear()");
    }
    taskManager_.clear();
  }

  /**
   * Returns the set of keys of the scheduled documents.
   * @return the set of keys of the scheduled documents.
   */
  public Set<Object> getKeys() {
    return taskManager_.getKeys();
  }

  //----------------------------------------------------------------------------isScheduled(...)
  /**
   * Checks if a document transmission has been scheduled for the given key.
   * @param key document key value
   * @return if a corresponding transmission has been scheduled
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
      System.out.println("PeriodicityManager.isScheduled('" + key + "'): " + result);
    }
    return result;
  }

  //----------------------------------------------------------------------------process
  /**
   * Timer task. Produces the document and sends it to the sink.
   */
  public void process(final KeyBasedTask<String> task)
      throws Exception {

    String key = task.getKey();

    if (verbosity.isEnabled()) {
      System.out.println("PeriodicityManager.process(task[" + key + "])");
    }

    /* Retrieve document from the cache */
    Descriptor desc = cache_.getDescriptor(key);
    // A missing payload is turned into a null byte array, so the check below covers both a missing
    // descriptor and a missing payload.
    Payload stored = cache_.getPayload(key);
    byte[] payload = (stored == null) ? null : stored.getBytes();

    // Both parts must be present. If either is gone, the task cancels itself, so periodic sends
    // stop on their own once the document leaves the cache.
    if (desc != null && payload != null) {
      /* Build and send document */
      Message msg = new Message(desc, payload);
      // The message is rebuilt from the cache contents at each tick rather than once at
      // scheduling.
      sink_.write(msg);
    } else {
      /* Document has been removed from the cache: cancel periodic transmission */
      if (verbosity.isEnabled()) {
        System.out.println("  Document " + key + " is not in the cache anymore. " +
          "Cancelling its periodic transmission");
      }
      cancel(key);
    }
  }

  //----------------------------------------------------------------------------schedule(...)
  /**
   * Schedules the periodic transmission of a document.
   * @param key Document key value
   * @param period Period between each document emission in  milliseconds
   */
  public void schedule(final String key, final long period)
      throws Exception {
    if (verbosity.isEnabled()) {
      System.out.println("PeriodicityManager.schedule('" + key + "', " + period + ")");
    }
    // Initial delay 0: the first transmission happens immediately, then one every period
    // milliseconds.
    taskManager_.schedule(key, new KeyBasedTask<String>(this, key), 0, period);
  }

}
