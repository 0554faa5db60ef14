/*
 * A PresenceSaver listening to an Environment writes a .desktop entry named after each neighbour
 * when it appears and deletes it when it leaves. The test reads the entry's header, Name, Exec and
 * Icon lines, and checks that a name holding "../" puts no file in the parent folder.
 */
package casa.dodwan.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class PresenceSaverTest {

    @Test
    public void oneDesktopFilePerNeighbourWhileItIsThere() throws Exception {
        File dir = Files.createTempDirectory("environment").toFile();
        File icons = new File("/usr/share/icons");
        Environment environment = new Environment();
        environment.addListener(new PresenceSaver(dir, "open", icons));

        environment.addNeighbour("b", "b");
        // A neighbour named with "../" must not produce a file outside dir.
        environment.addNeighbour("../c", "../c");
        File desktop = new File(dir, "b.desktop");
        String entry = new String(Files.readAllBytes(desktop.toPath()));
        assertTrue(entry.startsWith("[Desktop Entry]\n"));
        assertTrue(entry.contains("Name=b\n"));
        assertTrue(entry.contains("Exec=open b\n"));
        assertTrue(entry.contains("Icon=/usr/share/icons/laptop.png\n"));
        assertFalse(new File(dir.getParentFile(), "c.desktop").exists());

        environment.removeNeighbour("b");
        assertFalse(desktop.exists());
    }
}
