package casa.dodwan.cache;

import casa.dodwan.docware.Catalog;
import casa.dodwan.docware.Descriptor;
import casa.dodwan.message.Message;
import casa.dodwan.util.Sink;
import casa.dodwan.util.Verbosity;
import casa.dodwan.xml.XmlAttributeParser;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Handles cancellation of documents.
 */
public class MessageCanceller implements Sink<Message> {

  //----------------------------------------------------------attributes
  
  /** Document cache.*/
  private Cache cache_;
  /** Patterns passed to this class.*/
  private Set<Descriptor> patterns_ = new HashSet<Descriptor>();
  /** Sink.*/
  private Sink<Message> sink_ = null;
  /** Print debug information if necessary.*/
  public Verbosity verbosity = new Verbosity();
  
  //----------------------------------------------------------constructor
  
  /** 
   * Constructor.
   * @param cache Document cache 
   * @param sink Sink.
   */
  public MessageCanceller(final Cache cache, final Sink<Message> sink) {
    cache_ = cache;
    sink_ = sink;
  }

  //----------------------------------------------------------cancel
  
  /**
   * Cancels a list of keys.
   * @param keys Set of keys
   * @throws Exception
   */
  private void cancel(final Set<String> keys)
    throws Exception {
    if (verbosity.isEnabled()) {
      System.out.print("DocumentCanceller.cancel([" + XmlAttributeParser.toString(keys, ",") + "])");
    }
    for (String key : keys) {
      cancel(key);
    }
  }
  
  /**
   * Cancels a key.
   * @param key Key value
   */
  public void cancel(final String key) {
    Descriptor desc;
    String status;
    
    if (verbosity.isEnabled()) {
      System.out.println("DocumentCanceller.cancel(" + key + ")");
    }
    
    /* Retrieve the descriptor using its document key */
    desc = cache_.getDescriptor(key);
    // Cancelling an unknown key stores a descriptor-only ghost already marked cancelled, so the
    // key is known as cancelled before the document itself arrives.
    if (desc == null) { // The document is not in the cache
      if (verbosity.isEnabled()) {
        System.out.println("  Warning: this document is not in the cache");
        System.out.println("           Creating a ghost document.");
      }
      desc = new Descriptor();
      desc.setDocumentId(key);
      desc.setAttribute("cancelled", "true");
      /* Add the ghost document in the cache */
      try {
        cache_.add(desc);
      } catch (final Exception e) {
        // Failure to store the ghost is only logged; the caller is never told.
        System.out.println("  Warning: could not add ghost document in the cache");
      }
      return;
    }
    
    /* If the document has already been cancelled: do nothing */
    status = desc.getAttribute("cancelled");
    // Cancelling is idempotent: a second cancel of the same key leaves the cache untouched and
    // triggers no update.
    if ((status != null) && (status.equals("true"))) {
      if (verbosity.isEnabled()) {
        System.out.println("  Ignoring: this document has already been cancelled");
      }
      return;
    }
    
    desc.setAttribute("cancelled", "true");
    /* Update the document in the cache */
    try {
      // update() writes the changed descriptor back to the cache; failures are only logged, as for
      // the ghost case above.
      cache_.update(desc);
    } catch (final Exception e) {
      System.out.println("  Warning: could not update document in the cache");
    }
  }
  
  
  //----------------------------------------------------------Private methods
  
  /**
   * Processes a cache/cancel notification document.
   * @param message message.
   * @throws Exception
   */
  private void processNotification(final Message message)
    throws Exception {
    if (verbosity.isEnabled()) {
      System.out.println("DocumentCanceller.processNotification(doc)");
    }
    
    // The notification payload is a catalog, and every key it lists is cancelled, whether or not
    // that document is cached yet.
    cancel(new Catalog(message.getPayload()).getKeys());
  }
  
  /**
   * Processes a new pattern. Cancels all the document in the cache that 
   * matche this pattern.
   * @param pattern pattern
   */
  private void processPattern(final Descriptor pattern) {
    if (verbosity.isEnabled()) {
      System.out.println("DocumentCanceller.process(pattern)");
    }
    // Only documents already cached are cancelled here; documents arriving later are caught in
    // write() by the stored pattern.
    Set<String> matchingKeys = pattern.getMatchingKeys(cache_.getDescriptors());
    for (String key : matchingKeys) {
      cancel(key);
    }
  }
  
  /**
   * Processes a cancellation pattern.
   * @param pattern pattern
   */
  public void setPattern(final Descriptor pattern) {
    if (verbosity.isEnabled()) {
      System.out.println("DocumentCanceller.setPattern(" + pattern + ")");
    }
    // The pattern is stored before it is applied, so it also marks documents that reach write()
    // after this call.
    patterns_.add(pattern);
    processPattern(pattern);
  }
  
  //---------------------------------------------------------------write
  
  /**
   * Processes an incoming document.
   * Cancellation notifications are processed and not forwarded.
   * Other documents are marked as cancelled if they match one of the
   * registered patterns, then forwarded to the downstream sink.
   */
  public void write(final Message message)
    throws Exception {
    String key;
    String serviceType;
    Descriptor pattern;
    
    if (verbosity.isEnabled()) {
      key = message.getDescriptor().getDocumentId();
      System.out.println("DocumentCanceller.write('" + key + "')");
    }
    
    /* Process cache/cancel notifications */
    serviceType = message.getDescriptor().getServiceType();
    // Cancel notifications stop here and are never passed to the downstream sink.
    if ((serviceType != null) && (serviceType.equals("service/cache/cancel"))) {
      processNotification(message);
      return;
    }
    
    /* Check incoming document against registered patterns */
    // TODO filter different cases according to the source of the document
    Iterator<Descriptor> it = patterns_.iterator();
    while (it.hasNext()) {
      pattern = it.next();
      // A matching document is only marked cancelled; it is still forwarded below, not dropped.
      if (message.getDescriptor().matches(pattern)) {
        message.getDescriptor().setAttribute("cancelled", "true");
      }
    }
    
    sink_.write(message);
  }
}
