/*
 * Reflects presence events as ".desktop" launcher files in one environment directory. Adding a key
 * creates a launcher whose command is the prefix followed by the key, and removing a key deletes
 * that file. Every path is checked to stay inside the directory, and failures are only logged.
 */
package casa.dodwan.util;

import java.io.File;
import java.io.IOException;

public class PresenceSaver implements PresenceListener
{
    private File envDir_ = null;
    private String cmdPrefix_ = null;
    private File iconsDir_ = null;

    public Verbosity verbosity = new Verbosity();

    public PresenceSaver(File environmentDir, String cmdPrefix, File iconsDir)
    {
        this.envDir_ = environmentDir;
        // The directory is created if needed and then emptied, so files left from an earlier run
        // never show up as present keys.
        this.envDir_.mkdirs();

        // Delete whatever is in directory
        for (File file : this.envDir_.listFiles())
            file.delete();

        // The trailing space separates the prefix from the key, so prefix "ssh" and key "host1"
        // give the command "ssh host1".
        this.cmdPrefix_ = cmdPrefix+" ";
        this.iconsDir_ = iconsDir;
    }

    public void add(String key)
    {
        if (this.verbosity.isEnabled())
            System.out.println("PresenceSaver.add('"+key+"')");

        try {
            // The icon file is always laptop.png in the icons directory, whatever the key.
            KDE_Icons.createIcon(
                    desktopFile(key),
                    "", this.cmdPrefix_+key,
                    new File(this.iconsDir_, "/laptop.png"),
                    key,
                    this.envDir_); }
        catch (Exception ex) {
            if (this.verbosity.isEnabled())
                System.out.println("  Failed: "+ex); }
    }

    /**
     * Updates are accepted and ignored; the existing launcher file stays as it is.
     */
    public void update(String key)
    {
    }

    private void delete(String key)
    {
        if (this.verbosity.isEnabled())
            System.out.println("PresenceSaver.delete('"+key+"')");

        try {
            desktopFile(key).delete(); }
        catch (Exception ex) {
            if (this.verbosity.isEnabled())
                System.out.println("  Failed: "+ex); }
    }

    private void emboss(String key)
    {
        if (this.verbosity.isEnabled())
            System.out.println("PresenceSaver.emboss('"+key+"')");

        try {
            // Unlike add, this writes an empty command and uses the embossed icon.
            KDE_Icons.createIcon(
                    desktopFile(key),
                    "", "",
                    new File(this.iconsDir_, "pda_blue_embossed.png"),
                    key,
                    this.envDir_); }
        catch (Exception ex) {
            if (this.verbosity.isEnabled())
                System.out.println("  Failed: "+ex); }
    }

    public synchronized void remove(String key)
    {
        if (this.verbosity.isEnabled())
            System.out.println("PresenceSaver.remove("+key+"')");

        this.delete(key);
    }

    /**
     * Key "k" maps to "k.desktop"; a key containing "../" that resolves outside the directory
     * throws IOException, which each caller catches and logs.
     */
    private File desktopFile(String key)
    throws IOException
    {
        File f = new File(this.envDir_, key+".desktop");
        File base = this.envDir_.getCanonicalFile();
        File c = f.getCanonicalFile();
        if (c.equals(base) || !c.toPath().startsWith(base.toPath()))
            throw new IOException("'"+f+"' is outside of "+base);
        return f;
    }

    public synchronized void clear()
    {
        if (this.verbosity.isEnabled())
            System.out.println("PresenceSaver.clear()");

        // Only direct entries are deleted; File.delete cannot remove a subdirectory that still has
        // contents.
        for (File file : this.envDir_.listFiles())
            file.delete();
    }
}
