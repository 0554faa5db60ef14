/*
 * Exercises storages that keep one file per key in a folder: a FileBasedRepository of payloads and
 * PersistentMaps of descriptors and messages. Each test writes entries and reads them back through
 * a second instance over the same folder. It then deletes one and checks the file itself. Keys
 * holding "../" are also put, to check that nothing lands in the parent folder.
 */
package casa.dodwan.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import casa.dodwan.cache.PersistentMessageMap;
import casa.dodwan.docware.Descriptor;
import casa.dodwan.docware.DescriptorBufferizer;
import casa.dodwan.docware.Payload;
import casa.dodwan.docware.PayloadBufferizer;
import casa.dodwan.message.Message;

import java.io.File;
import java.nio.file.Files;
import java.util.Set;

import org.junit.Test;

public class RepositoryTest {

    /**
     * A descriptor whose key is the given document id.
     */
    static Descriptor descriptor(String key) {
        Descriptor desc = new Descriptor();
        desc.setDocumentId(key);
        return desc;
    }

    @Test
    public void aFileBasedRepositoryKeepsOneFilePerKey() throws Exception {
        File dir = Files.createTempDirectory("payloads").toFile();
        FileBasedRepository<Payload> repository = new FileBasedRepository<>(dir, new PayloadBufferizer());
        repository.put("k1", new Payload(new byte[] {1, 2, 3}));
        repository.put("k2", new Payload(new byte[] {4}));

        // A second repository over the same folder reads k1 back from its file with its 3 bytes.
        assertEquals(3, new FileBasedRepository<>(dir, new PayloadBufferizer()).get("k1").getBytes().length);
        assertEquals(3, repository.getSize("k1"));
        assertEquals(Set.of("k1", "k2"), repository.getKeys());
        repository.delete("k1");
        assertFalse(repository.contains("k1"));
        assertNull(repository.get("k1"));
        assertEquals(1, repository.size());
    }

    @Test
    public void persistentMapsStoreLoadAndDeleteInsideTheirFolderOnly() throws Exception {
        File dir = Files.createTempDirectory("map").toFile();
        PersistentMap<String, Descriptor> map = new PersistentMap<>(dir, new DescriptorBufferizer());
        // The map takes each entry's key from the descriptor itself.
        map.put(descriptor("k1"));
        map.put(descriptor("../outside"));
        assertTrue(new File(dir, "k1").exists());
        assertFalse(new File(dir.getParentFile(), "outside").exists());

        PersistentMap<String, Descriptor> loaded = new PersistentMap<>(dir, new DescriptorBufferizer());
        // load reads the folder's files into the new map before get is asked.
        loaded.load(dir);
        assertEquals("k1", loaded.get("k1").getKey());
        loaded.delete("k1");
        assertFalse(new File(dir, "k1").exists());

        File messages = Files.createTempDirectory("messages").toFile();
        PersistentMessageMap messageMap = new PersistentMessageMap(messages);
        messageMap.put(new Message(descriptor("m1"), new byte[] {7}));
        // A key climbing out of the folder must leave no m2 file in the parent.
        messageMap.put(new Message(descriptor("../m2"), new byte[] {8}));
        assertFalse(new File(messages.getParentFile(), "m2").exists());
        PersistentMessageMap loadedMessages = new PersistentMessageMap(messages);
        loadedMessages.load(messages);
        assertEquals(7, loadedMessages.get("m1").getPayload()[0]);
        loadedMessages.delete("m1");
        assertFalse(new File(messages, "m1").exists());
    }
}
