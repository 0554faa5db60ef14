package casa.dodwan.cache;

import casa.dodwan.config.DodwanEnvironment;
import casa.dodwan.docware.Catalog;
import casa.dodwan.docware.Descriptor;
import casa.dodwan.docware.Document;
import casa.dodwan.docware.KeyList;
import casa.dodwan.message.Message;
import casa.dodwan.transmission.TransmissionService;
import casa.dodwan.util.Logger;
import casa.dodwan.util.SendTask;
import casa.dodwan.util.Sink;
import casa.dodwan.util.SystemEnvironment;
import casa.dodwan.util.Time;
import casa.dodwan.util.Timer;
import casa.dodwan.util.Verbosity;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Handles document provision requests.
 * @see casa.dodwan.config.DodwanEnvironment
 */
public class MessageProvider implements Sink<Message> {

  //----------------------------------------------------------attributes
  
  /** Document database. */
  private Cache cache_;
  /** Delay after receiving a request to start sending the corresponding documents.*/
  private long postpone = 0;
  /** Keys of the documents that have been sent by this class since the last call to reset().*/
  private Set<String> sentKeys_ = new HashSet<String>();
  /** Message transmission service. */
  private TransmissionService transmissionService_;
  /**Verbosity.*/
  public Verbosity verbosity = new Verbosity();
  
  //----------------------------------------------------------constructor
  
  /** 
   * Constructor.
   * @param cache Document database.
   */
  public MessageProvider(final TransmissionService transmissionService,
                             final Cache cache) {
    transmissionService_ = transmissionService;
    cache_ = cache;
  }

  //----------------------------------------------------------announceDocuments
  
  /**
   * Sends an announce document, that contains the given list of key values.
   * @param keys set of keys to announce.
   * @param destination Destination host.
   * @throws Exception
   */
  public void announceDocuments(final Set<String> keys,
                                final String destination)
    throws Exception {
    Descriptor desc;
    Message announce;
    byte[] payload;
    
    if (verbosity.isEnabled()) {
      System.out.print("MessageProvider.announceDocuments([ ");
      for (String key : keys) {
        System.out.print(key + " ");
      }
      System.out.println("], , " + destination + ")");
    }
    
    /* Create the announce message */
    announce = new Message();
    desc = new Descriptor();
    announce.setDescriptor(desc);
    desc.setUniqueDocumentId();
    desc.setSource(SystemEnvironment.host);
    // A null destination leaves the announce unaddressed.
    if (destination != null) {
      desc.setDestination(destination);
    }
    // The announce is limited to a single hop.
    desc.setHopsToLive(1);
    desc.setServiceType("service/cache/announce");
    
    // The key list is wrapped in a catalog and serialized as XML into the payload; an empty key
    // set still produces an announce.
    Catalog cat = new Catalog();
    Document keyList = new KeyList(keys);
    cat.addDocument(keyList);
    ByteArrayOutputStream baoStr = new ByteArrayOutputStream();
    PrintStream pStr = new PrintStream(baoStr);
    cat.toXml(pStr, "");
    // Closing the PrintStream flushes it, so baoStr holds the whole XML before toByteArray() is
    // read.
    pStr.close();
    payload = baoStr.toByteArray();
    announce.setPayload(payload);
    
    /* Send the document */
    if (verbosity.isEnabled()) {
      System.out.println("  Sending announce document");
    }
    transmissionService_.loop.write(announce);
  }
  
  //----------------------------------------------------------setPostpone(...)
  
  /**
   * Sets the delay after receiving a request to start sending the corresponding documents.
   * @param postponeDelay
   */
  public void setPostponeDelay(final long postponeDelay) {
    if (verbosity.isEnabled()) {
      System.out.println("MessageProvider.setPostpone(" + postponeDelay + ")");
    }
    // Applies to documents sent by later sendDocuments() calls.
    postpone = postponeDelay;
  }
  
  //----------------------------------------------------------announceDocuments
  
  /**
   * Sends an announce document, that contains the list of all the key values 
   * of the non-cancelled cached documents.
   * @param destination Destination host.
   * @throws Exception
   */
  public void announceDocuments(final String destination)
    throws Exception {
    if (verbosity.isEnabled()) {
      System.out.println("MessageProvider.announceDocuments()");
    }
    
    /* Retrieve the non-cancelled document keys from the cache */
    Descriptor pattern = new Descriptor();
    pattern.setAttribute("cancelled", "true");
    // Copied so removeAll below works on a local set, not on the one the cache returned.
    Set<String> keys = new HashSet<String>(cache_.getKeys());
    keys.removeAll(pattern.getMatchingKeys(cache_.getDescriptors()));
    announceDocuments(keys, destination);
  }

  //----------------------------------------------------------processRequest
  
  /**
   * Processes a document request: sends the requested documents.
   * @param request The request document.
   */
  public void processRequest(final Message request)
    throws Exception {
    if (verbosity.isEnabled()) {
      System.out.println("MessageProvider.processRequest(doc)");
    }
    
    // dids = key values, cids = cancelled key values, aids = announce ids
    String str_missing = request.getDescriptor().getAttribute("dids");
    String str_cancelled = request.getDescriptor().getAttribute("cids");
    String str_announces = request.getDescriptor().getAttribute("aids");
    
    /* Retrieve the requested documents */
    String[] parts = str_missing.split(",");
    Set<String> requestedKeys = new HashSet<String>();
    for (String key : parts) {
      requestedKeys.add(key);
    }
    Logger.log("request", "< host=" + request.getDescriptor().getSource() + ",dids=[" + str_missing + "],cids=[" + str_cancelled + "],aids=[" + str_announces+"]");
    
    /* Update the cache */
    parts = str_cancelled.split(",");
    for (String key : parts) {
      cache_.cancel(key);
    }
    
    /* Cancelled documents are not sent */
    //TODO there is an inefficiency if a request contains only cancelled documents
    requestedKeys.removeAll(sentKeys_);
    // Keys already sent since the last reset() have just been removed. The rest are filtered in
    // place through the iterator, because removing from the set directly while looping would throw
    // ConcurrentModificationException.
    Iterator<String> it = requestedKeys.iterator();
    while (it.hasNext()) {
      String key = it.next();
      Descriptor desc = cache_.getDescriptor(key);
      if (desc == null) {
        it.remove();
        continue;
      }
      
      String status = desc.getAttribute("cancelled");
      if ((status != null) && (status.equals("true"))) {
        it.remove();
        continue;
      }
    }

    /* If there are no documents to send: abort */
    if (requestedKeys.isEmpty()) {
      if (verbosity.isEnabled()) {
        System.out.println("  Abort: all requested documents are unknown or have been cancelled");
      }
      return;
    }
    
    /* Send documents */
    sendDocuments(requestedKeys);
  }
  
  //-------------------------------------------------------------------reset
  
  public void reset() {
    // Clearing sentKeys_ lets documents already provided be sent again on later requests.
    sentKeys_.clear();
  }
  
  //----------------------------------------------------------sendDocuments
  
  /**
   * Sends a set of documents.
   * @param keys Set of keys.
   * @throws Exception
   */
  public void sendDocuments(final Set<String> keys)
    throws Exception {
    byte[] payload;
    Descriptor desc;
    
    if (verbosity.isEnabled()) {
      System.out.print("MessageProvider.sendDocuments([ ");
      for (String key : keys) {
        System.out.print(key + " ");
      }
      System.out.println("])");
    }
    
    Timer timer = Time.timer();
    // Sends are spaced: the n-th document, counting from 0, leaves after postpone + n *
    // inter_message_delay. Example: postpone 100 and delay 50 give 100, 150 and 200 ms.
    long delay = 0;
    
    for (String key : keys) {
      desc = cache_.getDescriptor(key);
      payload = cache_.getPayload(key).getBytes();
      
      if ((desc == null) || (payload == null)) {
        continue;
      }
      
      /* Create the document to send */
      Message reply = new Message(desc, payload);
      
      /* Send the document */
      if (verbosity.isEnabled()) {
        System.out.println("  Sending document '" + key + "'");
      }
      Logger.log("provide", "> "+key);
      // Only when the total delay is zero is the message written at once; otherwise a timer task
      // writes it later.
      if ((delay + postpone) == 0) {
	transmissionService_.loop.write(reply);
      } else {
	SendTask<Message> task = new SendTask<Message>(transmissionService_.loop, reply);
	timer.schedule(task, postpone + delay);	
      }
      delay += DodwanEnvironment.getInstance().inter_message_delay;
      
      // The key counts as sent once it is written or scheduled, even if a scheduled send has not
      // happened yet.
      sentKeys_.add(key);
    }
  }
  
  //----------------------------------------------------------write
  
  /**
   * Listens for request documents.
   * @param message Incoming message.
   */
  public void write(final Message message)
    throws Exception {
    if (verbosity.isEnabled()) {
      String key = message.getKey();
      System.out.println("MessageProvider.write('"+key+"')");
    }
    
    /* Check service type */
    String serviceType = message.getDescriptor().getServiceType();
    // Any service type beginning with "service/cache/request" is handled, not only the exact
    // value.
    if ((serviceType != null) && (serviceType.startsWith("service/cache/request"))) {
      // TODO: prevent to loop...
      /* Discard messages sent by localhost */
      String source = message.getDescriptor().getSource();
      if ((source != null) && (source.equals(SystemEnvironment.host))) {
        return;
      }

      /* Discard messages addressed to another host */
      String destination = message.getDescriptor().getDestination();
      // A request with no destination is treated as addressed to this host.
      if ((destination != null) && (!destination.equals(SystemEnvironment.host))) {
        return;
      }
      
      /* Process request document */
      try {
        // Exceptions from processing are printed and swallowed, so a bad request never propagates
        // to the caller of write().
        processRequest(message);        
      } catch (final Exception e) {
        e.printStackTrace();
        // TODO: deal with exceptions!
      }
      
    } else {
      return;
    }
  }
}
