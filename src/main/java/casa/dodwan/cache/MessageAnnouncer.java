package casa.dodwan.cache;

import casa.dodwan.util.Suspendable;
import casa.dodwan.util.TaskTrigger;
import casa.dodwan.util.Time;
import casa.dodwan.util.Timer;
import casa.dodwan.util.Verbosity;

/**
 * Regularly sends an announce message that contains the list of documents
 * stored in the cache.
 * @see casa.dodwan.util.Suspendable enables to suspend the building of announces.
 */
public class MessageAnnouncer extends Suspendable
  implements Runnable {

  //----------------------------------------------------------------------------Attributes
  /* Period between two consecutive announces. */
  private long period_;
  /* Document provider */
  private MessageProvider provider_;
  /** Timer that is used to periodically launch the task that build and sends  the announce message.*/
  protected Timer timer_ = Time.timer();
  /**Verbosity.*/
  public Verbosity verbosity = new Verbosity();

  //----------------------------------------------------------------------------Constructor
  /**
   * Constructor.
   * @param provider Document provider
   * @param period Period between two consecutive announces
   */
  public MessageAnnouncer(final MessageProvider provider,
                          final long period) {
    provider_ = provider;
    period_ = period;
  }

  //----------------------------------------------------------------------------period
  public long period() {
    return period_;
  }

  //----------------------------------------------------------------------------run
  /**
   * Timer task. Produces an announce message and sends it.
   */
  public void run() {
    /* Build and send announce message */
    try {
      // Passing null leaves the announce without a destination, so every non-cancelled cached key
      // is announced to whoever receives it.
      provider_.announceDocuments(null);
    } catch (final Exception e) {
      // A failed announce is only logged and the method carries on, so the next announce is still
      // scheduled and the cycle keeps running.
      System.out.println("DocumentAnnouncer.run(): failed to announce documents");
    }
    /* Re-schedule next announce */
    timer_.schedule(new TaskTrigger(this), period_);
  }

  //----------------------------------------------------------------------------setPeriod
  /**
   * Sets the period between two consecutive announces.
   * @param period Period in milliseconds
   */
  public void setPeriod(final long period) {
    // The new period applies from the next reschedule in run(); an announce already scheduled
    // keeps the delay it was given.
    period_ = period;
  }
}
