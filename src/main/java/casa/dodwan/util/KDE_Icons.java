package casa.dodwan.util;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Writes desktop-entry files, which desktops show as icons.
 */
public class KDE_Icons
{
    /**
     * Writes an application entry named name, with the comment, that runs command in the working
     * directory dir, shown with the icon image.
     */
    public static void createIcon(File file, String comment, String command, File icon, String name,
				  File dir)
	throws IOException
    {
	// Creates the file, or empties one already there; the values are written as given, without
	// escaping.
	PrintWriter out = new PrintWriter(file);
	out.println("[Desktop Entry]");
	out.println("Type=Application");
	out.println("Name=" + name);
	out.println("Comment=" + comment);
	out.println("Exec=" + command);
	out.println("Icon=" + icon.getPath());
	out.println("Path=" + dir.getPath());
	out.close();
    }
}
