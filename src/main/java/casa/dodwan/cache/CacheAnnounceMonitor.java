package casa.dodwan.cache;

/**
 * This class monitors cache announce. It works regardless of the type of
 * announcing.
 */
public class CacheAnnounceMonitor {

  /** Number of announces. */
  private int nbAnnounces_ = 0; 
  /** Number of documents in all announces. */
  private int nbDocs_ = 0;  
  
  // Methods
  
  /**
   * Constructor.
   */
  public CacheAnnounceMonitor() { 
  }
  
  /**
   * Invoked when an announce is made.
   * @param nbDocs number of documents in the announce
   */
  public void announce(int nbDocs) {
  	// Not synchronized; concurrent callers may lose counts.
  	nbAnnounces_++;
    nbDocs_ += nbDocs;
  }
  
  /**
   * @return the number of announces.
   */
  public int nbAnnounces() {
    return nbAnnounces_;
  }
  
  /**
   * @return the number of documents.
   */
  public int nbDocs() {
    return nbDocs_;
  }
  
  /**
   * Resets all counters.
   */
  public void reset() {
    // Both counters reset together so the average documents per announce stays consistent.
    nbAnnounces_ = 0;
    nbDocs_ = 0;
  }

}
