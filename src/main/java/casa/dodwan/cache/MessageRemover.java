package casa.dodwan.cache;

import casa.dodwan.docware.Catalog;
import casa.dodwan.docware.Descriptor;
import casa.dodwan.message.Message;
import casa.dodwan.util.Sink;
import casa.dodwan.util.Verbosity;
import casa.dodwan.xml.XmlAtom;
import casa.dodwan.xml.XmlElement;

import java.util.Set;

/**
 * Removes documents from the cache. 
 */
public class MessageRemover implements Sink<Message> {

  //-----------------------------------------------------------attributes
  
  /* Document cache. */
  private Cache cache_;
  /**Verbosity.*/ 
  public Verbosity verbosity = new Verbosity();
  
  //-----------------------------------------------------------constructor
  
  /**
   * Constructor.
   * @param cache Document cache.
   */
  public MessageRemover(final Cache cache) {
    cache_ = cache;
  }

  //-----------------------------------------------------------processRemovalRequest
  
  /**
   * Processes a removal request. Removes all the documents that match any pattern included in the
   * removal request document.
   * @param request Removal request document.
   * @throws Exception
   */
  private void processRemovalRequest(final Message request)
    throws Exception {
    if (verbosity.isEnabled()) {
      System.out.println("  Processing removal request");
    }
    
    // The request payload is a catalog whose elements are each a descriptor pattern.
    Catalog cat = new Catalog(request.getPayload());

    /* For each document pattern, remove all matching documents */
    for (XmlAtom atom : cat.getElements()) {
      
      // Every catalog element is cast to XmlElement; any other kind of atom throws
      // ClassCastException out of write().
      XmlElement pattern = (XmlElement) atom;
      Descriptor docPattern = new Descriptor(pattern);
      
      if (verbosity.isEnabled()) {
        System.out.println("  Searching for elements that match the following pattern:");
        pattern.toXml(System.out, "  -  ");
      }
      
      // Each pattern is matched against the cache as it stands after earlier patterns' removals,
      // so a document matched by several patterns is removed once.
      Set<String> matchingKeys = docPattern.getMatchingKeys(cache_.getDescriptors());
      
      /* Remove matching documents from the cache */
      for (String keyValue : matchingKeys) {
        if (verbosity.isEnabled()) {
          System.out.println("  Document '" + keyValue + "' matches this pattern:");
        }
        cache_.remove(keyValue);
      }
    }
  }
  
  //-----------------------------------------------------------write
  
  /**
   * Listens for document removal requests.
   * @param message Incoming Message.
   */
  public void write(final Message message)
    throws Exception {
    String key, serviceType;
    
    if (verbosity.isEnabled()) {
      key = message.getKey();
      System.out.println("DocumentRemover.write('"+key+"')");
    }

    /* Check service type */
    serviceType = message.getDescriptor().getServiceType();
    // Only the exact service type "service/cache/delete" triggers removal; other messages are
    // ignored and not forwarded.
    if ((serviceType != null) && (serviceType.equals("service/cache/delete"))) {
      processRemovalRequest(message);
      
    } else if (verbosity.isEnabled()) {
      System.out.println("  Abort: this is not a removal request");
    }
  }
}
