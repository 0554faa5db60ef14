/*
 * Stores each object as one file in a single directory, with the key as the file name, and relies
 * on the Bufferizer to turn objects into files and back. No index is kept: contains, getSize,
 * getKeys, getElements and size look at the directory each time, so files placed there by other
 * means count too. put, get, delete and getElements catch exceptions and print a message instead
 * of throwing, and get then returns null.
 */
package casa.dodwan.util;

import java.io.File;
import java.util.Collection;
import java.util.HashSet;

/**
 * A repository storing each object as a file in a directory, using a bufferizer.
 *
 * @param <OBJ_TYPE>
 */
public class FileBasedRepository<OBJ_TYPE>
implements Repository<String, OBJ_TYPE> {


    /**
     * The path to the root directory.
     */
    private File path_ = null;

    /**
     * The bufferizer
     */
    private Bufferizer<OBJ_TYPE> bufferizer_ = null;

    /**
     * Controls its verbosity. Set/unset as needed.
     */
    public Verbosity verbosity;


    /**
     * Default constructor.
     *
     * @param path
     */
    public FileBasedRepository(File path, Bufferizer<OBJ_TYPE> bufferizer) {
        verbosity = new Verbosity();
        // Printed whatever the verbosity setting.
        System.out.println("FileBasedRepository(" + path + ")");
        path_ = path;
        if (!path.exists()) {
            // mkdirs also creates missing parent directories.
            path.mkdirs();
        }
        bufferizer_ = bufferizer;
    } // FileBasedRepository()


    public void clear() {
        // listFiles returns null if path_ is not a readable directory, so the directory must exist
        // here; File.delete leaves non-empty subdirectories in place.
        File[] files = path_.listFiles();
        for (File file: files) {
            file.delete();
        }
    } // clear()


    public boolean contains(String key) {
        File file = new File(path_, key);
        return file.exists();
    } // contains()


    public void delete(String key) {
        if (verbosity.isEnabled()) {
            System.out.println("FileBasedRepository.delete(" + key + ")");
        }
        try {
            File file = new File(path_, key);
            // Deleting a key with no file does nothing, since File.delete reports that by
            // returning false rather than throwing.
            file.delete();
        } catch (Exception e) {
            System.out.println("FileBasedRepository.delete(): failed");
        }
    } // delete()


    public void put(String key, OBJ_TYPE obj) {
        if (verbosity.isEnabled()) {
            System.out.println("FileBasedRepository.put(" + key + ")");
        }
        try {
            bufferizer_.toFile(obj, new File(path_, key));
        } catch (Exception e) {
            System.out.println("FileBasedRepository.put(): failed");
        }
    } // put()


    public OBJ_TYPE get(String key) {
        if (verbosity.isEnabled()) {
            System.out.println("FileBasedRepository.get(" + key + ")");
        }
        OBJ_TYPE obj = null;
        try {
            // A missing file and a failed decode both end in the catch, leaving obj null.
            obj = bufferizer_.fromFile(new File(path_, key));
        } catch (Exception e) {
            System.out.println("FileBasedRepository.get(): failed");
        }
        return obj;
        } // get()


    public long getSize(String key) {
        if (verbosity.isEnabled()) {
            System.out.println("FileBasedRepository.getSize(" + key + ")");
        }
        // An absent key gives 0, the same as an empty file.
        long result = 0;
        File file = new File(path_, key);
        if (file.exists()) {
            result = file.length();
        }
        return result;
    } // getSize()


    public Collection<OBJ_TYPE> getElements() {
        if (verbosity.isEnabled()) {
            System.out.println("FileBasedRepository.getElements()");
        }
        File[] files = path_.listFiles();
        // In a HashSet, decoded objects that are equal are kept once, so the result can hold fewer
        // elements than size() reports; files that fail to decode are skipped.
        Collection<OBJ_TYPE> result = new HashSet<OBJ_TYPE>();
        for (File file: files) {
            try {
                OBJ_TYPE obj = bufferizer_.fromFile(file);
                result.add(obj);
            } catch (Exception e) {
                System.out.println("FileBasedRepository.getElements(): failed");
            }
        }
        return result;
    } // getElements()


    /**
     * Returns a set of all names under which the patterns are stored, for iteration.
     *
     * @return -
     */
    public Collection<String> getKeys() {
        if (verbosity.isEnabled()) {
            System.out.println("FileBasedRepository.getKeys()");
        }
        File[] files = path_.listFiles();
        Collection<String> result = new HashSet<String>();
        for (File file: files) {
            result.add(file.getName());
        }
        return result;
    } // getKeys()


    public int size() {
        if (verbosity.isEnabled()) {
            System.out.println("FileBasedRepository.size()");
        }
        File[] files = path_.listFiles();
        // Every directory entry counts, subdirectories included.
        return files.length;
    } // size()


} // class FileBasedRepository
