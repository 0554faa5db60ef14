package casa.dodwan.util;

import java.util.Collection;

/**
 * Stores objects by key.
 */
public interface Repository<KEY_TYPE, OBJ_TYPE>
{
    // Removes all objects from repository
    public abstract void clear();

    // Returns true iff an object is stored for KEY_TYPE nm
    public abstract boolean contains(KEY_TYPE nm);

    // Remove any matching object from repository
    public abstract void delete(KEY_TYPE nm);

    // Return the object stored for KEY_TYPE nm
    // Returns null if no object is stored for KEY_TYPE nm
    public abstract OBJ_TYPE get(KEY_TYPE nm);

    // Put in repository
    public abstract void put(KEY_TYPE nm, OBJ_TYPE obj);

    // Return the number of objects in repository
    public abstract int size();

    /**
     * All stored objects.
     */
    public abstract Collection<OBJ_TYPE> getElements();

    /**
     * All keys with a stored object.
     */
    public abstract Collection<KEY_TYPE> getKeys();
}
