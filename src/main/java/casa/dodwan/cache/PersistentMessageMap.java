package casa.dodwan.cache;

import casa.dodwan.message.Message;
import casa.dodwan.message.MessageBufferizer;
import casa.dodwan.util.KeyableMap;
import casa.dodwan.util.Verbosity;

import java.io.File;
import java.io.IOException;

/**
 * Map of serializable objects that provides a backup in the file system.
 */
public class PersistentMessageMap extends KeyableMap<String, Message> {

  //---------------------------------------------------------------attributes
  
  /** Document bufferizer.*/
  private MessageBufferizer messageBufferizer_ = new MessageBufferizer();
  /** Path.*/
  private File path_ = null;
  /**Verbosity.*/
  public Verbosity verbosity = new Verbosity();
  
  //-------------------------------------------------------------constructor
  
  /**
   * Constructor.
   * @param path Path to the storage directory.
   * @throws Exception
   */
  public PersistentMessageMap(final File path) throws Exception {
    System.out.println("WARNING: THE CLASS PersistentMessageMap SHOULD NOT BE USED ANYMORE");
    path_ = path;
    
    // Only existence is checked; the path is assumed to be a directory.
    if(!path.exists()) {
      throw new Exception("PersistentDocumentMap('" + path.getAbsoluteFile() + "'): invalid path");
    }
  }

  //-------------------------------------------------------------delete
  
  /**
   * Removes an object designated by a key from the map.
   * @param key Key value.
   */
  @Override
  public synchronized void delete(final String key) {
    if (verbosity.isEnabled()) {
      System.out.println("PersistentDocumentMap.delete('" + key + "')");
    }
    
    /* Remove file from the filesystem */
    try {
      File file = storageFile(key);
      // Deletion failures, including a key rejected by storageFile(), are ignored; the in-memory
      // entry is removed anyway.
      file.delete();
    } catch (final Exception e) {}
    
    super.delete(key);
  }
  
  //-------------------------------------------------------------load(..)
  
  /**
   * Loads objects from the filesystem.
   * @param path Path in which the objects are stored.
   * @throws Exception
   */
  @Deprecated
  public synchronized void load(final File path) 
    throws Exception {
    if (verbosity.isEnabled()) {
      System.out.println("PersistentDocumentMap.load(" + path.getAbsoluteFile() + ")");
    }
    
    File[] files = path.listFiles();
    Message message;
    for (int i = 0; i < files.length; i++) {
      String name = "file:"+files[i].getAbsoluteFile();
      System.out.print("Loading "+name);
      // Each file is loaded independently; one that fails is reported and skipped, and the rest
      // still load.
      try {
        message = messageBufferizer_.fromFile(name);
        // super.put() stores in memory only, so loading never rewrites the files.
        super.put(message);
        System.out.println(": Done");
      } catch (final Exception e) {
       System.out.println(": Failed\n " + e);
      }
    }
  }
  
  //-------------------------------------------------------------put(...)
  
  /**
   * Puts an object in the filesystem.
   * @param message Message.
   */
  @Override
  public synchronized void put(final Message message) {
    File file = null;
    String key = message.getKey();
    
    if (verbosity.isEnabled()) {
      System.out.println("PersistentMessageMap.put('" + key + "')");
    }
    
    try {
      file = new File(path_, key);
      // Writing goes through storageFile(), which rejects keys resolving outside the storage
      // directory; on failure the message is still kept in memory.
      messageBufferizer_.toFile(message, storageFile(key));
    } catch (final Exception e) {
      System.out.println("PersistentMessageMap.put(): failed to write to " + file.getAbsoluteFile());
    }
    
    super.put(message);
  }

  /**
   * Returns the file that stores the message with the given key, which must
   * lie inside the storage directory.
   * @param key Key value.
   * @return the storage file.
   * @throws IOException
   */
  private File storageFile(final String key) throws IOException {
    // Both paths are canonicalized so "..", symbolic links and redundant separators are resolved
    // before the prefix test.
    File base = path_.getCanonicalFile();
    File file = new File(base, key).getCanonicalFile();
    // The separator is appended so a sibling directory sharing the name does not pass. Example:
    // base /data/cache and key "../cache2/x" give /data/cache2/x, which starts with "/data/cache"
    // but not with "/data/cache/".
    String prefix = base.getPath().endsWith(File.separator) ? base.getPath() : base.getPath() + File.separator;
    // A key of "." resolves to the base itself, whose path lacks the trailing separator, so it is
    // rejected too.
    if (!file.getPath().startsWith(prefix)) {
      throw new IOException("invalid key: " + key);
    }
    return file;
  }

}
