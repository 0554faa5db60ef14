package casa.dodwan.cache;

import casa.dodwan.config.DodwanEnvironment;
import casa.dodwan.docware.Descriptor;
import casa.dodwan.message.Message;
import casa.dodwan.util.Logger;
import casa.dodwan.util.Sink;
import casa.dodwan.util.StreamedSink;
import casa.dodwan.util.Suspendable;
import casa.dodwan.util.SystemEnvironment;
import casa.dodwan.util.TaskTrigger;
import casa.dodwan.util.Time;
import casa.dodwan.util.Timer;
import casa.dodwan.util.TimerTask;
import casa.dodwan.util.Verbosity;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * The announce manager on a member node to manage announces sent by its
 * cache.
 */
public class CacheAdvertiser extends Suspendable implements Runnable, Sink<Message> { 
  
  // Fields
  
  /**
   * Timer task for scheduling announces.
   */
  private TimerTask task_       = null; 
  /**
   * Sink for sending announces.
   */
  private Sink<Message> sink_ = null; 
  /**
   * Sink for supporting streamed announces.
   */
  private StreamedSink<Message> streamedSink_ = null; 
  /**
   * Provider of announces.
   */
  private AnnounceProvider provider_ = null; // Provider of announce
  /**
   * Timer for periodic announces.
   */
  private Timer timer_ = Time.timer();
  /**
   * Controls the verbosity of this object.
   */
  public Verbosity verbosity = new Verbosity();
  /**
   * Keys of the requested contents on this node.
   */
  private Set<String> requested_ = new HashSet<String>();
	
  // Methods
  
  /**
   * Constructor.
   */
  public CacheAdvertiser(AnnounceProvider provider, Sink<Message> sink) { 
    provider_ = provider;
    sink_ = sink;
    // A delay of zero is set here; run and processRequest reset it from the environment before
    // each write.
    streamedSink_ = new StreamedSink<Message>(sink, 0L);
  }

  /**
   * Proceeds the cache advertiser by scheduling the announce.
   * <p>
   * Version for streamed announces.
   */
  public void proceed() {
    if (verbosity.isEnabled()) 
      System.out.println("CacheAdvertiser.proceed()");
    // Run
    run();
    // Schedule next announces
    long period = DodwanEnvironment.getInstance().announce_period*1000L;
    // A zero period means only the immediate announce from run, with nothing scheduled after it.
    if (period != 0) 
      schedule(period, period);
  }
  
  /**
   * Performs an announce upon trigger from its scheduler.
   */
  public void run() {
    if (verbosity.isEnabled()) 
      System.out.println("CacheAdvertiser.run()");
    try {
      Collection<Message> announce = provider_.getAnnounces();
      // The request set is cleared on each announce cycle, so a key requested again after it is
      // served anew.
      requested_.clear();
      // An empty collection ends the cycle without writing anything.
      if (announce.isEmpty()) {
        System.out.println("CacheAdvertiser.run(): AnnounceProvider returned null");
        return;
      }
      streamedSink_.setDelay(DodwanEnvironment.getInstance().inter_message_delay);
      streamedSink_.write(announce);
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Schedules this cache to manage its announce. A first transmission will occur after
   * the given delay and sending will be periodic with specified period.
   * 
   * @param   breakDate the delay before the first announce
   * @param   period the period of the announce
   */
  private void schedule(long breakDate, long period) {
    if (verbosity.isEnabled()) 
      System.out.println("CacheAdvertiser.schedule("+breakDate+", "+period+")");
    if (task_ != null) 
      task_.cancel();
    task_ = new TaskTrigger(this);
    timer_.schedule(task_, breakDate, period);
  }

  /**
   * Suspends the cache advertising of the node.
   */
  @Override
  public void suspend() {
    if (verbosity.isEnabled()) 
      System.out.println("CacheAdvertiser.suspend()");
    if (isSuspended_){
      if (verbosity.isEnabled()) 
        System.out.println("  Abort: already suspended...");
      return;
    }
    // Short announce
    Message announce = provider_.getShortAnnounce();
    announce.getDescriptor().setAttribute("suspending", "true");
    try {
      sink_.write(announce);
    }
    catch (Exception ex) {}
    // The mark is removed so a later announce from the provider does not carry it.
    announce.getDescriptor().removeAttribute("suspending");
    // Canceling task
    super.suspend();
    if (task_ != null) {
      task_.cancel();
      task_ = null;
    }
  } 

  /**
   * Starts the cache advertising of this node.
   */
  @Override
  public void resume() {
    if (verbosity.isEnabled()) 
      System.out.println("CacheAdvertiser.resume()");
    long period = DodwanEnvironment.getInstance().announce_period*1000L;
    // With a zero period resume does nothing and the advertiser stays suspended.
    if (period == 0) {
      if (verbosity.isEnabled()) 
        System.out.println(" Cannot resume for period is 0");
      return;  
    }
    super.resume();
    proceed();
  }

  /**
   * Processes a request from one of the member.
   * @param src source IP
   * @param aids AIDs
   */
  private void processRequest(String src, String aids) {
    Collection<Message> msgs = new HashSet<Message>();
    // aids is a comma-separated list; a key already served in this cycle is logged and skipped, so
    // one request cycle sends each announce once.
    for (String aid : aids.split(",")) {
      if (! requested_.contains(aid)) {
        Message msg = provider_.getAnnounce(aid);
        // Unknown keys yield null and are dropped without being recorded as served.
        if (msg != null) {
          msgs.add(msg);
          requested_.add(aid);
          Logger.log("announce", "> key=" + aid + " (dup)");
        }
      }
      else
        Logger.log("announce", ">X key=" + aid);
    }
    try {
      streamedSink_.setDelay(DodwanEnvironment.getInstance().inter_message_delay);
      streamedSink_.write(msgs);
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
  }
  
  /**
   * Handles announce requests addressed to this node.
   */
  public void write(Message msg) {
    Descriptor desc = msg.getDescriptor();
    String key = desc.getKey();
    if (verbosity.isEnabled()) 
      System.out.println("CacheAdvertiser.write('"+key+"')");
    String serviceType = desc.getServiceType();
    // Only messages of service type service/cache/request are handled; all others are ignored.
    if (serviceType == null || ! serviceType.equals("service/cache/request")) {
      if (verbosity.isEnabled()) 
        System.out.println(" Abort: this is not an announce request");
      return;
    }
    String source = desc.getSource();
    String destination = desc.getDestination();
    // Requests addressed to another host are ignored, even though they pass through this sink.
    if (destination == null || ! destination.equals(SystemEnvironment.host)) {
      if (verbosity.isEnabled()) 
        System.out.println(" Abort: not processing request addressed to somebody else");
      return;
    }
    // Request processing
    String aids = desc.getAttribute("aids");
    Logger.log("announce", "< request src=" + source + ",aids=[" + aids + "]");
    processRequest(source, aids);
  }
}
