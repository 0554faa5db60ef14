package casa.dodwan.cache;

import casa.dodwan.docware.Descriptor;
import casa.dodwan.message.Message;
import casa.dodwan.util.Sink;
import casa.dodwan.util.Time;
import casa.dodwan.util.Verbosity;

import java.util.Date;

/**
 * Receives new documents and stores them in the cache.
 */
public class MessageArchiver implements Sink<Message> {

  //--------------------------------------------------------------------attributes
  
  /** The cache to store incoming documents. */
  protected Cache cache_;
  /** Print debug information if necessary. */
  public Verbosity verbosity = new Verbosity();
  
  //--------------------------------------------------------------------constructor
  
  /**
   * Constructor.
   * @param cache The cache to store incoming documents.
   */
  public MessageArchiver(final Cache cache) {
    cache_ = cache;
  }

  //--------------------------------------------------------------------write
  
  /**
   * Stores the document in the cache.
   */
  public void write(final Message message) throws Exception {
    Descriptor desc = message.getDescriptor();
    String key = desc.getDocumentId();
    Date deadline = desc.getDeadline();
    
    if (verbosity.isEnabled()) {
      System.out.println("DocumentArchiver.write('" + key + "')");
    }
    
    // Duplicates are dropped before the deadline check: a key already cached is never re-added or
    // replaced, whatever the incoming copy carries.
    if (cache_.contains(key)) {
      if (verbosity.isEnabled()) {
        System.out.println("   This document is already in the cache");
      }
      return;
      
    } else if ((deadline != null) && (deadline.getTime() < Time.currentTimeMillis())) {
      // Reached only when the deadline is strictly earlier than now; a document with no deadline,
      // or one expiring exactly now, is stored.
      if (verbosity.isEnabled()) {
        System.out.println("  Discarding obsolete document");
      }
      return;
      
    } else {
      cache_.add(message);
    }
  }

}
