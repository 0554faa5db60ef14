/*
 * Checks that a node built from command-line arguments starts with transmission and cache enabled
 * and running, and that its console loop passes typed lines to the cache and transmission
 * consoles. A second test checks that a sourced command file stops at its end or at quit, and that
 * an unreadable file is reported.
 */
package casa.dodwan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

public class NodeTest {

    @Test
    public void theStartRunsTypedCommandsOnBothConsoles() throws Exception {
        Node node = Run.node(47101);
        assertTrue(node.transmission.isEnabled() && !node.transmission.isSuspended());
        assertTrue(node.cache.isEnabled() && !node.cache.isSuspended());

        File file = File.createTempFile("commands", ".txt");
        Files.write(file.toPath(), Arrays.asList("cache status", "trans status"));
        // The lines cover a status, an unknown subcommand, an unknown top-level command, and a
        // cache console entered and left by quit. They also cover a sourced file and a final quit,
        // after which the last cache keys must not run.
        String out = Run.loop(node,
                              "cache status", "trans xyz", "frobnicate",
                              "cache", "keys", "quit",
                              "source " + file, "quit", "cache keys");

        assertTrue(out.contains("Cache: 0 msgs"));
        assertTrue(out.contains("Unknown command\n  [e]nable / [d]isable"));
        assertTrue(out.contains("Unknown command\n  cache <command>"));
        assertTrue(out.contains("node% cache% \nCache: 0 msgs, 10MB total, 0B used (0%), 10MB free (100%)\n\n"
                                + "Lifetime\tSize\tDocument keys\n\ncache% node% "));
        // The file's two commands print back to back: the cache status is followed directly by the
        // transmission service's XML.
        assertTrue(out.contains("10MB free (100%)\n<TransmissionService "));
        // nothing after quit is run
        assertEquals(1, out.split("Document keys", -1).length - 1);
    }

    @Test
    public void aCommandFileEndsAtItsEndOrAtQuit() throws Exception {
        Node node = Run.node(47102);
        File file = File.createTempFile("commands", ".txt");
        Files.write(file.toPath(), Arrays.asList("", "cache status", "quit", "cache keys"));
        String out = Run.loop(node, "source " + file, "source /nonexistent/file");

        assertTrue(out.contains("Cache: 0 msgs"));
        assertFalse(out.contains("Document keys"));
        assertTrue(out.contains("Could not read command file '/nonexistent/file'"));
    }
}
