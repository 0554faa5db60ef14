package casa.dodwan.cache;

import casa.dodwan.docware.Descriptor;

/**
 * The listeners for cache operations.
 */
public interface CacheListener {
	
  /**
   * Informs the listen that a new document has been added.
   */
	void add(Descriptor desc);
  
  /**
   * Informs the listen that a document has been cancelled.
   */
	void cancel(String key);
  
  /**
   * Informs the listen that a document has been remove.
   */
	void remove(String key);
  
  /**
   * Informs the listen that a document has been updated.
   */
	void update(Descriptor desc);
}
