package casa.dodwan.util;

import java.io.File;
import java.util.Collection;

/**
 * A repository kept in memory and, as one file per key, in a directory. Reads are served from
 * memory. load() fills memory only, for an object read from a file that is already there.
 */
public class HybridRepository<OBJ_TYPE>
implements Repository<String, OBJ_TYPE> {

    private MemoryBasedRepository<String, OBJ_TYPE> memory_ = new MemoryBasedRepository<String, OBJ_TYPE>();
    private FileBasedRepository<OBJ_TYPE> files_;

    public HybridRepository(File dir, Bufferizer<OBJ_TYPE> bufferizer)
    {
        files_ = new FileBasedRepository<OBJ_TYPE>(dir, bufferizer);
    }

    public void clear()
    {
        // Empties both memory and the directory.
        memory_.clear();
        files_.clear();
    }

    /**
     * Reads use memory only: a file that has not been passed to load() is not seen.
     */
    public boolean contains(String key) { return memory_.contains(key); }

    public void delete(String key)
    {
        // Removed from memory and from the directory.
        memory_.delete(key);
        files_.delete(key);
    }

    public OBJ_TYPE get(String key) { return memory_.get(key); }

    /**
     * No file is written, so the file already there stays as it is.
     */
    public void load(String key, OBJ_TYPE obj) { memory_.put(key, obj); }

    public void put(String key, OBJ_TYPE obj)
    {
        memory_.put(key, obj);
        files_.put(key, obj);
    }

    public int size() { return memory_.size(); }

    public Collection<OBJ_TYPE> getElements() { return memory_.getElements(); }

    public Collection<String> getKeys() { return memory_.getKeys(); }
}
