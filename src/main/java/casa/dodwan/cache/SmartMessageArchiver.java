package casa.dodwan.cache;

import casa.dodwan.message.Message;

/**
 * Archives as MessageArchiver does, but keeps a message whose descriptor is
 * marked cancelled="true" as its descriptor only.
 */
public class SmartMessageArchiver extends MessageArchiver {

  /**
   * Constructor.
   * @param cache The cache to store incoming documents.
   */
  public SmartMessageArchiver(final Cache cache) {
    super(cache);
  }

  /**
   * Stores the document, or only its descriptor if it has been cancelled.
   */
  public void write(final Message message) throws Exception {
    // Only the exact value "true" counts; the payload is dropped while the descriptor keeps the
    // key known as cancelled, which AnnounceProvider leaves out of the catalog and
    // AnnounceReceiver reports as cids.
    String status = message.getDescriptor().getAttribute("cancelled");
    if ((status != null) && (status.equals("true"))) {
      cache_.add(message.getDescriptor());
      return;
    }
    super.write(message);
  }
}
