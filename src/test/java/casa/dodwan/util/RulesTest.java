/*
 * A HybridRepository counts both entries: load keeps one in memory only, while put also writes a
 * file, and delete removes both. A TaskManager keeps one task per key: a new schedule under a key
 * replaces the old one, and cancel and clear stop and forget tasks before or between runs.
 */
package casa.dodwan.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import casa.dodwan.docware.Descriptor;
import casa.dodwan.docware.DescriptorBufferizer;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class RulesTest {

    @Test
    public void aHybridRepositoryKeepsFilesForPutButNotForLoad() throws Exception {
        File dir = Files.createTempDirectory("descriptors").toFile();
        HybridRepository<Descriptor> repository = new HybridRepository<Descriptor>(dir, new DescriptorBufferizer());
        Descriptor loaded = new Descriptor();
        Descriptor put = new Descriptor();
        put.setDocumentId("k2");

        // load adds k1 without a file, as the check below shows.
        repository.load("k1", loaded);
        repository.put("k2", put);

        assertTrue(repository.contains("k1") && repository.contains("k2"));
        assertEquals(2, repository.size());
        assertFalse(new File(dir, "k1").exists());
        // The file written by put parses back to the same key.
        assertEquals("k2", new DescriptorBufferizer().fromFile(new File(dir, "k2")).getKey());

        repository.delete("k2");
        assertFalse(repository.contains("k2"));
        assertFalse(new File(dir, "k2").exists());
        assertNull(repository.get("k2"));
    }

    @Test
    public void aTaskManagerKeepsOneTaskPerKey() throws Exception {
        AtomicInteger first = new AtomicInteger(), second = new AtomicInteger(), other = new AtomicInteger();
        TaskManager<TaskTrigger> manager = new TaskManager<TaskTrigger>("test");

        manager.schedule("k", new TaskTrigger(first::incrementAndGet), 100);
        // Replaces the first task under "k", which must never run; the second runs once after 100
        // ms.
        manager.schedule("k", new TaskTrigger(second::incrementAndGet), 100);
        // "o" runs after 50 ms and then every 50 ms, so at least 3 runs in 300 ms.
        manager.schedule("o", new TaskTrigger(other::incrementAndGet), 50, 50);
        assertEquals(new java.util.HashSet<Object>(java.util.Arrays.asList("k", "o")), manager.getKeys());
        Thread.sleep(300);
        manager.cancel("o");
        int runs = other.get();
        Thread.sleep(200);

        assertEquals(0, first.get());
        assertEquals(1, second.get());
        assertTrue(runs >= 3);
        // No further run after cancel.
        assertEquals(runs, other.get());
        assertFalse(manager.containsKey("o"));

        manager.schedule("k", new TaskTrigger(first::incrementAndGet), 100);
        // clear comes before the 100 ms delay ends, so the task never runs.
        manager.clear();
        Thread.sleep(200);
        assertEquals(0, first.get());
        assertEquals(Collections.emptySet(), manager.getKeys());
    }
}
