package casa.dodwan.cache;

import casa.dodwan.docware.Descriptor;
import casa.dodwan.docware.DescriptorBufferizer;
import casa.dodwan.docware.Payload;
import casa.dodwan.docware.PayloadBufferizer;
import casa.dodwan.message.Message;
import casa.dodwan.util.FileBasedRepository;
import casa.dodwan.util.HybridRepository;
import casa.dodwan.util.Listenable;
import casa.dodwan.util.Logger;
import casa.dodwan.util.MemoryBasedRepository;
import casa.dodwan.util.Repository;
import casa.dodwan.util.Sink;
import casa.dodwan.util.Verbosity;

import java.io.File;
import java.util.Collection;

/**
 * This class represents a Cache repositories to store persistent documents and
 * their payload. The goal of the cache is to store documents as long as they
 * are relevant and make them available for applications.
 *	
 * The implementation relies on two respective repositories of couples
 * &lt;keys,Documents&gt; and &lt;keys,DataPayloads&gt;.
 */
public class Cache extends Listenable<CacheListener> { 
  
  /**
   * Used to regulate the verbosity of this class.
   * @uml.property  name="verbosity"
   * @uml.associationEnd  
   */
  public Verbosity verbosity = new Verbosity();
	
	/**
	 * The repository containing the persistent Descriptors.
   * @uml.property  name="descriptors_"
   * @uml.associationEnd  multiplicity="(1 1)"
	 */
	protected Repository<String,Descriptor> descriptors_;

  /**
   * @uml.property  name="payloadsSize_"
   */
  private int payloadsSize_ = 0;
	
	/**
	 * The repository containing the payloads associated to the documents.
   * @uml.property  name="payloads_"
   * @uml.associationEnd  multiplicity="(1 1)"
	 */
	protected Repository<String,Payload> payloads_;
	
	/**
	 * The scheduler available to manage the persistent documents.
   * @uml.property  name="scheduler_"
   * @uml.associationEnd  multiplicity="(1 1)"
	 */
	protected MessageScheduler scheduler_;
  
  /**
   * The sink to be used to send documents.
   */
  private Sink<Message> sink_; 
		
	/**
	 * Builds a new Cache entity specifying the sink where diffused documents
	 * are sent and the directory where the entities of the Cache are stored.
	 * <p>
	 * For a RAM-based (i.e., no persistence) Cache, the directory must be <code>null</code>.
	 * 
	 * @param	directory the location of the previous informations about the cache
	 * @param	sink  the sink where diffused documents must be sent
	 * @exception Exception  if the repositories cannot be set up
	 */
	public Cache(File directory, Sink<Message> sink) throws Exception { 
		// The sink is passed on to the periodicity manager, which handles the periodic diffusion.
		sink_  = sink;
    // A null directory selects in-memory repositories, so nothing survives a restart.
    if (directory == null) {
      descriptors_ = new MemoryBasedRepository();
      payloads_  = new MemoryBasedRepository();
    }
    else {
      // Descriptors and payloads live in separate subdirectories of the given directory.
      descriptors_ = new HybridRepository(new File(directory, "descriptors"), new DescriptorBufferizer());
      payloads_  = new FileBasedRepository(new File(directory, "payloads"), new PayloadBufferizer());
    }
    // Both managers receive this cache before the constructor ends, so they must not rely on the
    // scheduler being set yet.
    PeriodicityManager periodicityManager = new PeriodicityManager(this, sink);
    PersistenceManager persistenceManager = new PersistenceManager(this);
    // Scheduler information
    scheduler_ = new MessageScheduler(persistenceManager, periodicityManager);
	}
	
	/**
	 * Loads a descriptor into this cache. With a hybrid repository, the
	 * descriptor is loaded rather than put. The descriptor is also written
	 * to the scheduler and the listeners are informed.
	 * 
	 * @param   key   the key of the descriptor
	 * @param   desc  the descriptor
	 */	
  public void load(String key, final Descriptor desc) {
    try {
      // A hybrid repository distinguishes load from put; load is used when restoring existing
      // entries rather than adding new ones.
      if (descriptors_ instanceof HybridRepository) 
        ((HybridRepository)descriptors_).load(key, desc);
      else descriptors_.put(key, desc);
      // Exceptions are only printed; listeners are still notified even when storing or scheduling
      // failed.
      scheduler_.write(desc);
      // The payload size is read from the repository, so it counts only a payload already stored
      // under this key; it is zero if there is none.
      payloadsSize_ += getPayloadSize(key);
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
    // Diffusion to listeners
    for (CacheListener listener : getListeners()) listener.add(desc);
  }

  /**
   * Puts a descriptor into this cache, writes it to the scheduler and
   * informs the listeners.
   * 
   * @param   key   the key of the descriptor
   * @param   desc  the descriptor
   */
  public void put(String key, final Descriptor desc) {
    try {
      // put does not check for an existing key, so a repeated put adds the payload size to the
      // total again.
      descriptors_.put(key, desc);
      scheduler_.write(desc);
      payloadsSize_ += getPayloadSize(key);
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
    // Diffusion to listeners
    for (CacheListener listener : getListeners()) listener.add(desc);
  }

	/**
	 * Adds a new descriptor to the descriptor repository of this cache.
	 * Payloads for this descriptor will be added later (if requested).
	 * 
	 * @param   desc  the descriptor
	 */	
  public synchronized void add(final Descriptor desc) {
    String key = desc.getDocumentId();
    if (verbosity.isEnabled()) System.out.println("Cache.add("+key+")");
    // Checking whether the key is already used
    if (descriptors_.contains(key)) {
      if (verbosity.isEnabled()) System.out.println("  Abort: this document is already in the cache");
      return;
    }
    // Adding key and descriptor as well as subcomponents
    Logger.log("cache", "add " + key);
    put(key, desc);
  }
  
  /**
   * Adds a new couple of &lt;descriptor, payload&gt; to the repositories of this cache.
   * All the fields are managed within the cache as wish the scheduler.
   * 
   * Furthermore, the cache can filter out some of the messages that it has already received.
   * 
   * @param   message   the message to be added
   */	
  public synchronized void add(final Message message) {
    Descriptor desc = message.getDescriptor();
    String key = desc.getDocumentId();
    if (verbosity.isEnabled()) System.out.println("Cache.add("+key+")");
    // Checking whether the key is already used
    if (descriptors_.contains(key)) {
      if (verbosity.isEnabled()) System.out.println("  Abort: this document is already in the cache");
      return;
    }
    // Adding key and descriptor as well as subcomponents
    try {
      Logger.log("cache", "add " + key);
      // Descriptor, payload, scheduling and size are done in order; a failure midway leaves the
      // earlier steps in place.
      descriptors_.put(key, desc);
      byte[] payload = message.getPayload();
      payloads_.put(key, new Payload(payload));
      scheduler_.write(desc);
      // The size is taken from the byte array just stored; a null payload would throw here after
      // both repositories were written.
      payloadsSize_ += payload.length;
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
    // Diffusion to listeners
    for (CacheListener listener : getListeners()) listener.add(desc);
  }
  
  /**
   * Cancels the message belonging to the given descriptor.
   * 
   * @param descriptor  the descriptor
   */
  public synchronized void cancel(Descriptor descriptor) throws Exception {
    // Delegates by getKey, whereas add and update use getDocumentId.
    cancel(descriptor.getKey());
  }
  
  /**
   * Cancels the message belonging to the key.
   * Actually, this method marks the descriptor as cancelled and removes the
   * payload associated to the given key.
   * 
   * @param key  the document identifier of the message
   */
	public synchronized void cancel(String key) throws Exception {
    if (verbosity.isEnabled()) System.out.println("Cache.cancel("+key+")");
    Descriptor desc = descriptors_.get(key);
    // No descriptor available
    if (desc == null) return;
    // Descriptor already cancelled
    String status = desc.getAttribute("cancelled");
    if (status != null && status.equals("true")) return;
    // New status of the descriptor
    Logger.log("cache", "cancel " + key);
    desc.setAttribute("cancelled", "true");
    // The descriptor is written back so the cancelled mark persists in a file-backed repository.
    descriptors_.put(key, desc);
    // Deleting data
    payloadsSize_ -= getPayloadSize(key);
    payloads_.delete(key);
    // Diffusion to listeners
    for (CacheListener listener : getListeners()) listener.cancel(key);
	}
  
  /**
   * Removes the given message entirely from this cache.
   * The descriptor and the payload are removed.
   */
  public synchronized void remove(String key) throws Exception { 
    if (verbosity.isEnabled()) System.out.println("Cache.remove((" + key + "()");
    
    if (! descriptors_.contains(key)) {
      if (verbosity.isEnabled()) System.out.println("  Abort: this document is not in the cache");
      return;
    }
    Logger.log("cache", "remove " + key);
    // The scheduler is stopped before the descriptor goes, so no task works on an entry already
    // deleted.
    scheduler_.cancel(key);
    descriptors_.delete(key);
    // As in cancel, the size is subtracted before the payload is deleted; a cancelled entry
    // already has no payload and subtracts zero.
    payloadsSize_ -= getPayloadSize(key);
    payloads_.delete(key);
    // Diffusion to listeners
    for (CacheListener listener : getListeners()) listener.remove(key);
  }
	
  /**
   * Replaces the descriptor of an entity already in the cache repository and
   * reschedules it.
   * 
   * @param   desc  the descriptor that has to be updated
   */
  public void update(Descriptor desc) throws Exception {
    String key = desc.getDocumentId();
    if (verbosity.isEnabled()) System.out.println("Cache.update('"+key+"')");
    // Abort if element not in the cache repositories
    if (! descriptors_.contains(key)) {
      if (verbosity.isEnabled()) System.out.println("  Abort: this document is not in the cache");
      return;
    }
    Logger.log("cache", "update " + key);
    // Put a new copy of the descriptor (instead updating the existing one)
    descriptors_.put(key, desc);
    // Updating scheduler
    scheduler_.cancel(key);
    scheduler_.write(desc);
    // Diffusion to listeners
    for (CacheListener listener : getListeners()) listener.update(desc);
  }
	
  /**
   * Updates the cache with the descriptor of the given message.
   * 
   * @param   message   the message to be updated
   * @exception Exception  in case errors occur during cache manipulation
   */
  public synchronized void update(Message message) throws Exception {
    update(message.getDescriptor());
  }
  
  /**
   * Returns whether the descriptor of the given key is in the cache.
   * 
   * @param   key   the key of the document to check
   * @returns true if the corresponding descriptor is already in, false otherwise
   */
  public synchronized boolean contains(String key) { 
    return descriptors_.contains(key);
  }
	
	/**
	 * Returns the document associated to the given key.
	 * 
	 * @param	key   the key of the document to be returned
	 * @return the corresponding document or <code>null</code> if not available
	 */
	public synchronized Descriptor getDescriptor(String key) {	
		return descriptors_.get(key);
	}
  
  /**
   * Returns the total size (in bytes) of the payloads currently in this cache.
   * @return      the corresponding size
   * @uml.property  name="payloadsSize_"
   */
  public synchronized int getPayloadsSize() {
    return payloadsSize_;
  }
  
  /**
   * Returns the payload size of the specified document.
   * 
   * @param   key  the key of the document
   */
  public synchronized int getPayloadSize(String key) {
    int result = 0;
    // Fast
    if (payloads_ instanceof FileBasedRepository) {
      // A file-based repository reports the size without loading the payload; the long is narrowed
      // to int.
      result = (int)((FileBasedRepository)payloads_).getSize(key);
    }
    // Slow
    else {
      Payload payload = payloads_.get(key);
      // There is not necessarily a payload so we should test that
      if (payload != null) result = payload.getBytes().length;
    }
    return result;
  }

  /**
   * Returns the payload of the given key.
   * 
   * @param	key  the key of the payload
   * @return the corresponding payload or null if not available
   */
  public synchronized Payload getPayload(String key) {
    return payloads_.get(key);
  }
  
  /**
   * Returns the descriptors of this cache.
   * @uml.property  name="descriptors"
   */
  public Collection<Descriptor> getDescriptors() {
    // Not synchronized, unlike the other accessors.
    return descriptors_.getElements();
  }
	
	/**
	 * Returns the keys of the entities in this cache repository.
	 * 
	 * @return	the keys of the documents
	 */
	public synchronized Collection<String> getKeys() {
		return descriptors_.getKeys();
	}

	/**
   * Returns the keys of the descriptors of this cache matching a given pattern.
	 * 
	 * @param	pattern   the pattern that the descriptors should match
	 * @return	the keys found, matching the given pattern
	 */
	public synchronized Collection<String> getKeys(Descriptor pattern) {
    // Matching is delegated to the pattern descriptor over all stored descriptors.
    return pattern.getMatchingKeys(descriptors_.getElements());
	}	

  /**
   * Returns the number of elements in this cache repository.
   * @return      the number of elements in this cache repository.
   */
  public synchronized int getNbElements() { 
    return descriptors_.size();
  }
}
