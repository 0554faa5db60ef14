/*
 * Keeps keyed objects in memory and mirrors each one as a file named by its key in a single
 * directory. put writes the file and then stores the object, delete removes the file and then the
 * entry, and load reads every file in a given directory into the map. Each filename is checked to
 * resolve strictly inside the base directory before it is written or deleted. A file failure is
 * reported or swallowed, and the in-memory map is still updated.
 */
package casa.dodwan.util;

import java.io.File;
import java.io.IOException;

public class PersistentMap<
                    KEY_TYPE, OBJ_TYPE extends Keyable<KEY_TYPE>>
    extends KeyableMap<KEY_TYPE, OBJ_TYPE>
{
    private Bufferizer<OBJ_TYPE> bufferizer_;
    private File path_ = null;

    public Verbosity verbosity = new Verbosity();

    public PersistentMap(File path, Bufferizer<OBJ_TYPE> b)
    throws Exception
    {
        path_ = path;
        bufferizer_ = b;

        // The directory must already exist; it is not created, and nothing is loaded here.
        if (!path.exists())
            throw new Exception(
                  "PersistentDocumentMap('"+path.getAbsoluteFile()+
                                                              "'): invalid path");
    }

    public synchronized void delete(KEY_TYPE r)
    {
        if (verbosity.isEnabled())
            System.out.println("PersistentDocumentMap.delete('"+r+"')");

        File f;
        try {
            // A key such as "../x" resolves outside the directory, so checkInside throws, the
            // catch ignores it and no file is touched.
            f = new File(path_+"/"+r);
            checkInside(f);
            f.delete(); }
        catch (Exception ex) { };

        // Runs even when the file could not be deleted, so the entry leaves memory regardless.
        super.delete(r);
    }

    public synchronized void load(File path)
    throws Exception
    {
        if (verbosity.isEnabled())
            System.out.println("PersistentDocumentMap.load("+path.getAbsoluteFile()+")");

        File[] files_list = path.listFiles();
        int n_files = files_list.length;

        for (int f=0; f<n_files; f++) {

            // The bufferizer receives a "file:"-prefixed absolute path rather than a File.
            String n = "file:"+files_list[f].getAbsoluteFile();

            System.out.print("Loading "+n);

            // A file that fails to parse is reported and skipped, so the other files still load.
            try {
                OBJ_TYPE doc = bufferizer_.fromFile(n);
                super.put(doc);
                System.out.println(": Done"); }
            catch (Exception ex) {
                System.out.println(": Failed\n "+ex); } };
    }

    public synchronized void put(OBJ_TYPE obj)
    {
        KEY_TYPE key = obj.getKey();
        if (verbosity.isEnabled())
            System.out.println("PersistentDocumentMap.put('"+key+"')");

        File f = null;

        try {
            f = new File(path_, key.toString());
            checkInside(f);
            // If the key escapes the directory, checkInside throws before anything is written.
            bufferizer_.toFile(obj, f); }
        catch (Exception ex) {
            System.out.println(
                    "PersistentMap.put(): failed to write to "+
                                      f.getAbsoluteFile()); };

        // Stored even after a failed write, so memory and disk can disagree until the next
        // successful put.
        super.put(obj);
    }

    private void checkInside(File f)
    throws IOException
    {
        File base = path_.getCanonicalFile();
        File c = f.getCanonicalFile();
        // Comparing canonical paths resolves "..", so a key of "a/../../b" is rejected, and so is
        // an empty key that names the base itself.
        if (c.equals(base) || !c.toPath().startsWith(base.toPath()))
            throw new IOException("'"+f+"' is outside of "+base);
    }
}
