package casa.dodwan.cache;

import casa.dodwan.docware.Descriptor;
import casa.dodwan.util.Sink;
import casa.dodwan.util.Verbosity;
import casa.dodwan.xml.XmlAttributeParser;

import java.util.Date;

/**
 * Schedules document transmission and removal.
 */
public class MessageScheduler implements Sink<Descriptor> {

  //---------------------------------------------------------------------attributes
  
  /** Periodicity manager.*/
  public PeriodicityManager periodicityManager;
  /** Persistence manager.*/
  public PersistenceManager persistenceManager;
  /**Verbosity.*/
  public Verbosity verbosity = new Verbosity();
    
  //---------------------------------------------------------------------constructor
  
  /**
   * Constructor.
   * @param persistenceMgr Persistence manager.
   * @param periodicityMgr Periodicity Manager.
   */
  public MessageScheduler(final PersistenceManager persistenceMgr,
      final PeriodicityManager periodicityMgr) {
    persistenceManager = persistenceMgr;
    periodicityManager = periodicityMgr;

  }

  //---------------------------------------------------------------------cancel
  
  /**
   * Cancels all the pending transmissions and removals of the document.
   * @param key Document key.
   */
  public void cancel(final String key) {
    if (verbosity.isEnabled()) {
      System.out.println("DocumentScheduler.cancel('" + key + "')");
    }

    /* Cancel periodicity */
    periodicityManager.cancel(key);

    /* Cancel persistence */
    persistenceManager.cancel(key);
  }

  //---------------------------------------------------------------------clear
  
  /**
   * Closes all periodicity and persistence schedulers and clears the waiting lists
   * of pending transmissions and removals.
   */
  public void clear() {
    // Stops all scheduled periodic sends and removals; this class does not touch the cache itself.
    if (verbosity.isEnabled()) {
      System.out.println("DocumentScheduler.clear()");
    }

    /* Clear periodicity */
    periodicityManager.clear();
    /* Clear persistence */
    persistenceManager.clear();
  }

  //---------------------------------------------------------------------schedulePeriodicity
  
  /**
   * Schedules the periodic transmission of the document.
   * @param desc Document descriptor.
   * @throws Exception
   */
  private void schedulePeriodicity(final Descriptor desc)
    throws Exception {
    String key;
    long period;

    key = desc.getDocumentId();

    if (verbosity.isEnabled()) {
      System.out.println("DocumentScheduler.schedulePeriodicity('" + key + "')");
    }

    // A descriptor without a key cannot be scheduled, since both managers index their tasks by
    // key.
    if (key == null) {
      throw new Exception("DocumentScheduler.schedulePeriodicity(Document): abort " +
          "(this document has no key)");
    }

    period = desc.getPeriod();
    // A period of -1 means no periodic transmission; any other value, including 0, is passed to
    // the periodicity manager.
    if (period == -1) {
      if (verbosity.isEnabled()) {
        System.out.println("  This document requires no periodic transmission");
      }
      return;
    }
    periodicityManager.schedule(key, period);
    if (verbosity.isEnabled()) {
      System.out.println("  This document will be sent every " +
          XmlAttributeParser.to_hh_mm_ss(period) + " (hh:mm:ss)");
    }
  }

  //---------------------------------------------------------------------schedulePersistence
  
  /**
   * Schedules the removal of the document from the cache.
   * @param desc Document descriptor.
   * @throws Exception
   */
  private void schedulePersistence(final Descriptor desc)
    throws Exception {
    String key;
    long delay;
    Date deadline;

    key = desc.getDocumentId();

    if (verbosity.isEnabled()) {
      System.out.println("DocumentScheduler.schedulePersistence('" + key + "')");
    }

    if (key == null) {
      throw new Exception("DocumentScheduler.schedulePersistence(Document): abort " +
          "(this document has no key)");
    }
    delay = desc.getLifetime();
    // A lifetime other than -1 takes precedence: when it is set, the deadline is ignored even if
    // present.
    if (delay != -1) {
      persistenceManager.schedule(key, delay);

      if (verbosity.isEnabled()) {
        System.out.println("  This document will be terminated in " + 
            XmlAttributeParser.to_hh_mm_ss(delay) + " (hh:mm:ss)");
      }
      return;
    }
    deadline = desc.getDeadline();
    // Used only when no lifetime is given; with neither, no removal is scheduled.
    if (deadline != null) {
      persistenceManager.schedule(key, deadline);

      if (verbosity.isEnabled()) {
        System.out.println("  This document will be terminated on " + deadline);
      }
      return;
    }
    if (verbosity.isEnabled()) {
      System.out.println("  This document requires no termination");
    }
  }

  //---------------------------------------------------------------------write
  
  /**
   * Schedules the periodic transmission and removal of the document.
   * @param desc Descriptor of the document to be scheduled.
   */
  public void write(final Descriptor desc)
    throws Exception {
    // Periodicity is scheduled first; if that throws, for example on a missing key, persistence is
    // never scheduled.
    if (verbosity.isEnabled()) {
      String key = desc.getDocumentId();
      System.out.println("DocumentScheduler.write('" + key + "')");
    }
    /* Periodic transmission */
    schedulePeriodicity(desc);
    /* Removal scheduling */
    schedulePersistence(desc);
  }
}
