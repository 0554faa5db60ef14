package casa.dodwan.cache;

import casa.dodwan.docware.Descriptor;
import casa.dodwan.util.Time;
import casa.dodwan.util.Verbosity;

/**
 * The metric listener to monitor cache content.
 */
public class CacheMonitor implements CacheListener { 
  
  /**
   * Number of additions in the cache.
   * @uml.property  name="nbAdd_"
   */
  private int nbAdd_ = 0; // Number of additions in cache
  
  /**
   * Number of cancellations in the cache.
   * @uml.property  name="nbCancel_"
   */
  private int nbCancel_ = 0; // Number of cancellations in cache
  
  /**
   * Number of removal in the cache.
   * @uml.property  name="nbRemove_"
   */
  private int nbRemove_ = 0; // Number of removal in cache
  
  /**
   * Number of updates in the cache.
   * @uml.property  name="nbUpdate_"
   */
  private int nbUpdate_ = 0; // Number of updates in cache
  
  /**
   * Number of announces in node.
   * @uml.property  name="nbCatalog_"
   */
  private int nbCatalog_ = 0; // Number of catalogs through the timeframe
  
  /**
   * Size of announces in node.
   * @uml.property  name="catalogSize_"
   */
  private int catalogSize_ = 0; // Size of catalogs through the timeframe
  
  /**
   * The name of this monitor.
   * @uml.property  name="name_"
   */
  private String name_; // Node name
  
  /**
   * Used to regulate the verbosity of this class.
   * @uml.property  name="verbosity"
   * @uml.associationEnd  
   */
  public Verbosity verbosity = new Verbosity();
  
  // Methods
  
  /**
   * Constructor.
   */
  public CacheMonitor(String name) { 
    name_ = name;
  }
	
  /**
   * Invoked when a document has been added to the cache.
   */
  public void add(Descriptor desc) {
    nbAdd_++;
    if (verbosity.isEnabled()) 
    	System.out.println(prefix()+"CacheMonitor.add("+desc.getKey()+")");
  }
	
  /**
   * Invoked when a document has been cancelled.
   */
  public void cancel(String key) {
    nbCancel_++;
    if (verbosity.isEnabled()) 
    	System.out.println(prefix()+"CacheMonitor.cancel("+key+")");
  }
	
  /**
   * Invoked when a catalog arrives in a node.
   */
  public void catalog(int size) {
    nbCatalog_++;
    catalogSize_ += size;
    if (verbosity.isEnabled()) 
    	System.out.println(prefix()+"CacheMonitor.catalog("+size+")");
  }
	
  /**
   * @return the sum of the size of the catalogs received in this node.
   * @uml.property  name="catalogSize_"
   */
  public int catalogSize() {
    return catalogSize_;
  }
	
  /**
   * @return the number of additions.
   * @uml.property  name="nbAdd_"
   */
  public int nbAdd() {
    return nbAdd_;
  }
	
  /**
   * @return the number of current elements in the cache.
   */
  public int nbCached() {
    // Cancellations are not subtracted because cancelled entries stay in the cache until removed.
    return nbAdd_ - nbRemove_;
  }
	
  /**
   * @return the number of cancellations.
   * @uml.property  name="nbCancel_"
   */
  public int nbCancel() {
    return nbCancel_;
  }
	
  /**
   * @return the number of removal.
   * @uml.property  name="nbRemove_"
   */
  public int nbRemove() {
    return nbRemove_;
  }
	
  /**
   * @return the number of updates.
   * @uml.property  name="nbUpdate_"
   */
  public int nbUpdate() {
    return nbUpdate_;
  }
	
  /**
   * @return a display prefix for this monitor.
   */
  private String prefix() {
    // Prefix is the current time in ms, then @ and the monitor name.
    return Time.currentTimeMillis()+"@"+name_+": ";
  }
	
  /**
   * Invoked when a document has been remove from the cache.
   */
  public void remove(String key) {
    nbRemove_++;
    if (verbosity.isEnabled()) 
    	System.out.println(prefix()+"CacheMonitor.remove("+key+")");
  }
	
  /**
   * Invoked when a document has been updated in the cache.
   */
  public void update(Descriptor desc) {
    nbUpdate_++;
    if (verbosity.isEnabled()) 
    	System.out.println(prefix()+"CacheMonitor.update("+desc.getKey()+")");
  }
}
