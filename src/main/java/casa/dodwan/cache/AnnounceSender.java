package casa.dodwan.cache;

import casa.dodwan.docware.Document;
import casa.dodwan.message.Message;
import casa.dodwan.util.RandomGenerator;
import casa.dodwan.util.Sink;
import casa.dodwan.util.TaskTrigger;
import casa.dodwan.util.Time;
import casa.dodwan.util.Timer;
import casa.dodwan.util.TimerTask;
import casa.dodwan.util.Verbosity;
import casa.dodwan.xml.XmlAtom;
import casa.dodwan.xml.XmlAttributeParser;
import casa.dodwan.xml.XmlElement;

import java.util.HashSet;
import java.util.Set;

/**
 * This Class represents the behavior to be adopted by a document provider.
 * In particular, it sends the document at a given period.
 */
public class AnnounceSender implements Runnable { 

  /**
   * The sink used to transmit the document (for example, a UDPSink).
   * @uml.property  name="sink_"
   * @uml.associationEnd  multiplicity="(1 1)"
   */
  private Sink<Message> sink_;
  
  /**
   * A Timer to schedule a task. This Timer can be shared with other 
   * AnnounceSenders objects.
   * @uml.property  name="timer_"
   * @uml.associationEnd  multiplicity="(1 1)"
   */
  private Timer timer_;
  
  /**
   * The task representing the scheduling of a task.
   * When the document has to be sent, this task simply triggers the <code>run</code> method.
   * @see TaskTrigger
   * @uml.property  name="task_"
   * @uml.associationEnd  multiplicity="(0 1)"
   */
  private TimerTask task_;
  
  /**
   * The document to be sent.
   * The field is public in order to allow external changes whereas it is managed 
   * internally for publish/suspend operation within the <code>AnnounceSender</code> class.
   * @uml.property  name="tDoc_"
   * @uml.associationEnd  multiplicity="(0 1)"
   */
  public Message tDoc_ = null;

  /**
   * Flag indicating whether this document provider is suspending the document sending
   * or not. 
   * @uml.property  name="isSuspended_"
   */
  private boolean isSuspended_ = true;
  
  /**
   * The period of time between two sendings of the document.
   * @uml.property  name="period_"
   */
  private long period_;
  
  /**
   * Used to regulate the verbosity of this class.
   * @uml.property  name="verbosity"
   * @uml.associationEnd  
   */
  public Verbosity verbosity = new Verbosity();
	
  /**
   * Builds a new <code>AnnounceSender</code> to transmit the given document on the given sink.
   * The first transmission will be scheduled only at the <code>resume</code> call.
   * <p>
   * When resuming, the first sending of the document will be randomly 
   * selected within the <tt>[0; period[</tt> interval of time. 
   * Subsequent sendings occur at the period read from the document.
   * 
   * @param	sink	the sink to which this document has to be sent 
   * 				(for example, a UDPSink).
   * @param	tDoc	the message to be sent
   */
  public AnnounceSender(Sink<Message> sink, Message tDoc) throws Exception {
    // The sink is kept for the lifetime of this sender; every transmission (periodic, ping or
    // send) goes through it.
    sink_ = sink;
    tDoc_   = tDoc;
    // Retrieving period
    period_ = tDoc.getDescriptor().getPeriod();
    // A descriptor without a period reports -1, and a sender cannot schedule without a period, so
    // construction fails rather than creating an idle sender.
    if (period_ == -1) 
      throw new Exception("AnnounceSender(sink, doc): no period in document");
    // The timer comes from Time and may be shared with other senders; tasks are cancelled
    // individually, never the timer itself.
    timer_ = Time.timer();
  }
  
  /**
   * Adds a document into the document represented by this AnnounceSender,
   * unless a matching document is already there.
   * 
   * @param    doc    the document to be added to this announce
   */
  public synchronized void add(Document doc) throws Exception {
    if (verbosity.isEnabled()) 
      System.out.println("AnnounceSender.add("+doc+")");
    // Only documents already present in the announce are compared; a match of any one of them is
    // enough to skip the addition, so duplicates are never added.
    Set<Document> matchingDocs = search(doc);
    // Document already there
    if (!matchingDocs.isEmpty()) {
      if (verbosity.isEnabled()) 
        System.out.println("  This announce is already scheduled");
      return;
    }
    // Add document
    tDoc_.getDescriptor().addDocument(doc);
  }
  
  /**
   * Returns the lifetime of this document.
   * 
   * @return	the lifetime of this document in millisecondes (-1 if not available)
   */
  public long getLifetime() {
    return tDoc_.getDescriptor().getLifetime();
  }

  /**
   * Returns the period this document provider sends the document to the
   * destination.
   * @return	the corresponding millisecond period
   * @uml.property  name="period_"
   */
  public long getPeriod() {
    return period_;
  }

	/**
	 * Returns the AID-managed <code>source</code> attribute of this document.
	 */
	public String getSource() {
		return tDoc_.getDescriptor().getSource();
	}

  /**
   * Returns the state of this document provider.
   * @return	<code>true</code> if this document provider is suspended, 
   * 			<code>false</code> otherwise
   * @uml.property  name="isSuspended_"
   */
  public boolean isSuspended() {
    return isSuspended_;
  }

  /**
   * Makes this document provider ping immediately.
   * More precisely, sends the document across the network and 
   * reschedule the next transmission unless suspended.
   * The destination is the one specified n the constructor.
   */
  public synchronized void ping() throws Exception {
    if (verbosity.isEnabled()) 
      System.out.println("AnnounceSender.ping()");
    if (tDoc_ == null) {
      if (verbosity.isEnabled()) 
        System.out.println("  Nothing to send... Aborting");
      return;
    }
    // The ping attribute is set only for the duration of this write, so the periodic sends that
    // follow do not carry it.
    tDoc_.getDescriptor().setAttribute("ping","true");
    sink_.write(tDoc_);
    // Removed right after the write so the shared descriptor returns to its normal form before the
    // next scheduled run.
    tDoc_.getDescriptor().removeAttribute("ping");
    // Rescheduling restarts the cycle from now, so the next periodic send comes a full period
    // after the ping instead of possibly right after it; a suspended sender stays suspended.
    if (! isSuspended_)
      schedule(tDoc_, period_, period_);
  }

	/**
	 * Searches for the documents matching the given one; nothing is removed
	 * from the announce.
	 */
	public synchronized void remove(Document doc) throws Exception {
    if (verbosity.isEnabled()) 
      System.out.println("AnnounceSender.remove("+doc+")");
    // The matches are computed but discarded; the announce content is left unchanged.
    search(doc);
	}

  /**
   * Starts sending this document on a regular basis with the period
   * specified at setup time.
   * <p>
   * The first sending of the document will be randomly selected within the
   * <tt>[0; period[</tt> interval of time. 
   */
  public void resume() {
    if (verbosity.isEnabled()) 
      System.out.println("AnnounceSender.resume()");
    // Resuming twice would schedule a second offset; the flag check keeps a single active
    // schedule.
    if (! isSuspended_) {
      if (verbosity.isEnabled()) 
        System.out.println("  Abort: not suspended...");
      return;
    }
    // Random start in [0, period) spreads senders sharing one period; with a period of 10000 ms
    // and a draw of 0.25 the first send is after 2500 ms.
    long delay = (long)(period_*RandomGenerator.getRandom().nextDouble());
    schedule(tDoc_, delay, period_);
    isSuspended_ = false;
  }
	
  /**
   * Sends the document on the sink. This method is called regularly but is
   * para-public. It should not be called directly.
   */
  public void run() {
    // Called from the timer thread through TaskTrigger, unsynchronized, so it may run concurrently
    // with ping or send.
    if (verbosity.isEnabled()) 
      System.out.println("AnnounceSender.run(): "+"Sending document");
    try {
      // Write failures are swallowed so a single failed send does not stop the periodic task.
      sink_.write(tDoc_);
    }
    catch (Exception ex) {};
  }
	
  /**
   * Schedules this document to be sent periodically on the sink.
   * First transmission occurs after the given delay and the subsequent ones at 
   * the given period. 
   * 
   * @param	startTime  the delay before the first transmission
   * @param	period  the period at which to send this document
   */
  private void schedule(Message tDoc, long startTime, long period) {
    // Any previous task is cancelled first so that at most one task per sender is ever scheduled
    // on the timer.
    if (task_ != null) task_.cancel();
    task_ = new TaskTrigger(this);
    timer_.schedule(task_, startTime, period);
  }
	
  /**
   * Searches for the given document in this document.
   * 
   * @param	doc  the document to retrieve
   * @return the documents matching the given one, 
   *     an empty set if no document matches the given one
   */
  private synchronized Set<Document> search(Document doc) throws Exception {
    if (verbosity.isEnabled())
      System.out.println("AnnounceSender.search("+doc+")");
    Set<Document> result = new HashSet<Document>();
    // Only XmlElement children are treated as documents; other atoms such as text are skipped.
    for (XmlAtom atom : tDoc_.getDescriptor().getElements()) {
      if (atom instanceof XmlElement) {
        // Checking match
        Document curDoc = new Document((XmlElement)atom);
        // Each element is wrapped in a new Document, so the returned set holds wrappers rather
        // than the stored elements.
        if (curDoc.matches(doc)) result.add(curDoc);
      }
    }
    return result;
  }

	/**
	 * Sends the document on the configured sink immediately.
	 * More precisely, sends the document across the network and then 
	 * reschedule the next transmission unless suspended (but do not change the period).
	 * The destination is the one specified in the constructor.
	 */
	public synchronized void send() throws Exception {
    if (verbosity.isEnabled()) 
      System.out.println("AnnounceSender.send()");
    if (tDoc_ == null) {
      if (verbosity.isEnabled()) 
        System.out.println("  Nothing to send... Aborting");
      return;
    }
		sink_.write(tDoc_);
    if (! isSuspended_)
      schedule(tDoc_, period_, period_);
	}
  
  /**
   * Sets the lifetime of every document of this AnnounceSender to <code>lifetime</code>.
   * 
   * @param   lifetime    the new lifetime, in milliseconds
   */
  public void setLifetime(long lifetime) throws Exception {
    // The lifetime is written on each inner element, not on the descriptor, so getLifetime, which
    // reads the descriptor, does not reflect it.
    for (XmlAtom atom : tDoc_.getDescriptor().getElements()) {
      if (atom instanceof XmlElement) {
        // Set lifetime
        XmlElement elt = (XmlElement)atom;
        // The value is stored in hh:mm:ss text form, converted from milliseconds.
        elt.setAttribute("lifetime", XmlAttributeParser.to_hh_mm_ss(lifetime));
      }
    }
  }
  
  /**
   * Sets the period this document provider has to keep between two successive
   * sendings of this document, and reschedules the sending if not suspended.
   * 
   * @param	period the corresponding millisecond period
   * @uml.property  name="period"
   */
  public void setPeriod(long period) {
    // The descriptor and the local field are kept in step so receivers see the same period this
    // sender uses.
    tDoc_.getDescriptor().setPeriod(period);
    period_ = period;
    // While suspended only the value changes; the new period takes effect at the next resume.
    if (! isSuspended())
      schedule(tDoc_, 0, period);
  }

  /**
   * Sets the source attribute of the document.
   * @param   source   the new source
   */
  public void setSource(String source) {
    tDoc_.getDescriptor().setSource(source);
  }

  /**
   * Stops the sending of this document on a regular basis.
   */
  public void suspend() {
    if (verbosity.isEnabled()) 
      System.out.println("AnnounceSender.suspend()");
    if (isSuspended_) {
      if (verbosity.isEnabled()) 
        System.out.println("  Abort: already suspended...");
      return;
    }
    // Only reached when not suspended, where resume has created task_, so it is non-null here.
    task_.cancel();
    task_ = null;
    isSuspended_ = true;
  }
  
  /**
   * Returns the XML corresponding to this object.
   * @return      the XML corresponding to this object.
   */
  public XmlElement toXmlElement() {
    // isSuspended is exported as an attribute so the saved state can tell whether sending was
    // active.
    XmlElement elt = new XmlElement("AnnounceSender");
    elt.setAttribute("isSuspended",String.valueOf(isSuspended_));
    elt.addElement(tDoc_.getDescriptor().toXmlElement());
    return elt;
  }
}
