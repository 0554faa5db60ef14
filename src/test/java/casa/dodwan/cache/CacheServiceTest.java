/*
 * Exercises a node's cache service from start to finish: loading a cache folder, console commands,
 * periodic re-sending, lifetimes, cancel notices, delete requests and the admission filter. Each
 * test starts a node on the fixed port through Run.node. It then drives the node by writing
 * messages into its dispatcher, by calling the cache directly, or by feeding command lines to the
 * console through Run.loop and searching the printed text. setUp gives every test a fresh
 * temporary folder with descriptors and payloads subfolders. store writes a descriptor and payload
 * pair under one key into that folder, in the layout the service loads from.
 */
package casa.dodwan.cache;

import static casa.dodwan.cache.CacheExchangeTest.document;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import casa.dodwan.Node;
import casa.dodwan.Run;
import casa.dodwan.config.DodwanEnvironment;
import casa.dodwan.docware.Catalog;
import casa.dodwan.docware.Descriptor;
import casa.dodwan.docware.KeyList;
import casa.dodwan.message.Message;
import casa.dodwan.message.MessageBufferizer;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;

public class CacheServiceTest {
    /**
     * The node of each test and the group peers opened by Run.peer both use this port.
     */
    private static final int PORT = 47401;

    private File dir;

    @Before
    public void setUp() throws Exception {
        // A new temporary folder per test keeps files stored by one test out of the next.
        dir = Files.createTempDirectory("cache").toFile();
        new File(dir, "descriptors").mkdirs();
        new File(dir, "payloads").mkdirs();
    }

    /**
     * The attributes text is pasted into the descriptor element as it stands, so it must already
     * be attribute syntax such as cachable="true". The payload length becomes the size the cache
     * reports: "hello" gives 5.
     */
    private void store(String key, String attributes, String payload) throws Exception {
        Files.write(new File(dir, "descriptors/" + key).toPath(),
                    ("<descriptor documentId=\"" + key + "\" " + attributes + "/>").getBytes());
        Files.write(new File(dir, "payloads/" + key).toPath(), payload.getBytes());
    }

    @Test
    public void aCacheFolderIsLoadedKeptAndLoadedAgainAfterARestart() throws Exception {
        store("k1", "cachable=\"true\"", "hello");
        // The deadline is long past, so loading the folder deletes both files of this key, as the
        // first assertion checks.
        store("old", "deadline=\"2000-01-01T00:00:00Z\"", "gone");
        Node node = Run.node(PORT, "-cache", dir.getPath());
        // A document written through the dispatcher is cached and persisted under payloads, which
        // is why payloads/k2 exists afterwards.
        node.transmission.dispatcher.write(document("k2", "n"));

        assertFalse(new File(dir, "descriptors/old").exists() || new File(dir, "payloads/old").exists());
        assertTrue(new File(dir, "payloads/k2").exists());
        // A second service over the same folder acts as a restart. It sees k1 and k2, and their
        // payloads add up to 5 + 3 = 8 bytes.
        CacheService restarted = new CacheService(node.transmission, dir);
        assertEquals(2, restarted.cache.getNbElements());
        assertEquals(5, restarted.cache.getPayloadSize("k1"));
        assertEquals(8, restarted.cache.getPayloadsSize());
        String out = Run.loop(restarted.console(), "keys");
        // keys prints one tab-separated line per entry: a time column, the payload size and the
        // key.
        assertTrue(out.contains("--:--:--\t5\tk1\n"));
        assertTrue(out.contains("--:--:--\t3\tk2\n"));
    }

    @Test
    public void theConsoleCommands() throws Exception {
        Node node = Run.node(PORT);
        CacheService service = node.cache;
        Cache cache = service.cache;
        service.write(document("k1", "n"));
        service.write(document("k2", "n"));
        service.write(document("k3", "n"));
        store("k4", "cachable=\"true\"", "four");
        File saved = File.createTempFile("saved", ".msg");

        // The commands run in this order, so status reports the cache before any change, and keys
        // reports it after cancel, remove, load and set. verbosity x and xyz are bad input,
        // checked through the messages they print.
        String out = Run.loop(service.console(),
                              "status", "show k1 nothing", "save k1 " + saved, "save k1",
                              "cancel k2", "remove k3", "load " + dir,
                              "set -p 00:00:02 -t 3 -c 1000", "verbosity x", "filter", "xyz", "help",
                              "keys");

        // Three 3-byte documents give 9B used out of the default 10MB.
        assertTrue(out.contains("Cache: 3 msgs, 10MB total, 9B used (0%), 9MB free (99%)"));
        assertTrue(out.contains("show\nDescriptor: Document(xmlElt= XmlElement(name= 'descriptor'"));
        assertEquals("k1", new MessageBufferizer().fromFile(saved).getKey());
        assertEquals("true", cache.getDescriptor("k2").getAttribute("cancelled"));
        assertFalse(cache.contains("k3"));
        assertTrue(cache.contains("k4"));
        // set -t 3 lands in announce_period and -c 1000 in cache_capacity, both on the shared
        // environment instance.
        assertEquals(3, DodwanEnvironment.getInstance().announce_period);
        assertEquals(1000, DodwanEnvironment.getInstance().cache_capacity);
        assertTrue(out.contains("Could not parse verbosity level"));
        assertTrue(out.contains("Unknown command\n  [ena]ble / [d]isable"));
        assertTrue(out.contains("Cache Service: Command Set"));
        assertTrue(out.contains("Cache: 3 msgs, 1000B total, 3B used (0%), 997B free (99%)"));
        // The cancelled k2 is still listed, now with a payload size of 0.
        assertTrue(out.contains("--:--:--\t0\tk2\n"));
        assertFalse(out.contains("Uh oh"));

        // suspend stops both the service and its advertiser, so k5, written while suspended, is
        // still absent at the end after resume and enable.
        Run.loop(service.console(), "suspend");
        assertTrue(service.isSuspended() && service.advertiser.isSuspended());
        service.write(document("k5", "n"));
        // disable a turns off only the advertiser. Plain disable, on the next step, turns off the
        // service itself.
        Run.loop(service.console(), "resume", "disable a");
        assertTrue(!service.isSuspended() && !service.advertiser.isEnabled());
        Run.loop(service.console(), "disable");
        assertFalse(service.isEnabled());
        Run.loop(service.console(), "enable", "resume");
        assertTrue(service.advertiser.isEnabled() && !service.advertiser.isSuspended());
        assertFalse(cache.contains("k5"));
    }

    @Test
    public void aPeriodicDocumentGoesOutEveryPeriodUntilCancelled() throws Exception {
        Node node = Run.node(PORT);
        BlockingQueue<Message> onGroup = Run.queue(Run.peer(PORT));
        Message periodic = document("p1", "a");
        // A period of 1000 ms means 2 or 3 sends fall inside the 2500 ms window, depending on when
        // the first one goes out.
        periodic.getDescriptor().setPeriod(1000);
        node.cache.cache.add(periodic);

        int seen = 0;
        long end = System.currentTimeMillis() + 2500;
        // Each poll waits only for the time left until the end, and the loop stops when a poll
        // times out and returns null.
        for (Message m; (m = onGroup.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null; )
            if (m.getKey().equals("p1")) seen++;
        assertTrue(seen >= 2 && seen <= 3);

        node.cache.cache.cancel("p1");
        // The pause lets sends already under way arrive before the queue is cleared. The following
        // 1500 ms is longer than the period, so a send that was still scheduled would show up.
        Thread.sleep(200);
        onGroup.clear();
        Thread.sleep(1500);
        assertTrue(onGroup.stream().noneMatch(m -> m.getKey().equals("p1")));
        assertFalse(node.cache.cache.scheduler_.periodicityManager.isScheduled("p1"));
    }

    @Test
    public void aLifetimeRemovesTheDocumentWhenItEnds() throws Exception {
        Cache cache = Run.node(PORT).cache.cache;
        Message shortLived = document("l1", "n");
        shortLived.getDescriptor().setLifetime(1000);
        cache.add(shortLived);
        assertTrue(cache.contains("l1"));
        // Waiting 1500 ms, past the 1000 ms lifetime, should find the entry gone.
        Thread.sleep(1500);
        assertFalse(cache.contains("l1"));
    }

    @Test
    public void cancelNoticesCancelKeysAndKeepOutTheUnknownOnes() throws Exception {
        Node node = Run.node(PORT);
        Cache cache = node.cache.cache;
        node.transmission.dispatcher.write(document("k1", "n"));

        // A cancel notice is a message of service type service/cache/cancel whose payload is a
        // catalog holding a key list: here one key that is cached and one that is not.
        Descriptor desc = new Descriptor();
        desc.setDocumentId("c1");
        desc.setServiceType("service/cache/cancel");
        Catalog cat = new Catalog();
        cat.addDocument(new KeyList(CacheExchangeTest.set("k1", "ghost")));
        node.transmission.dispatcher.write(new Message(desc, cat.toBytes()));
        // ghost arrives after the notice, and the cache stores it already marked cancelled with no
        // payload, listed with size 0.
        node.transmission.dispatcher.write(document("ghost", "n"));

        assertEquals("true", cache.getDescriptor("k1").getAttribute("cancelled"));
        assertEquals("true", cache.getDescriptor("ghost").getAttribute("cancelled"));
        assertNull(cache.getPayload("ghost"));
        assertTrue(Run.loop(node.cache.console(), "keys").contains("--:--:--\t0\tghost\n"));
    }

    @Test
    public void deleteRequestsRemoveHereAndAtTheNeighbours() throws Exception {
        Node node = Run.node(PORT);
        BlockingQueue<Message> onGroup = Run.queue(Run.peer(PORT));
        Cache cache = node.cache.cache;
        cache.add(document("k1", "n"));
        cache.add(document("k2", "n"));

        // The arguments take the shape of a console line: the command word followed by the key.
        node.cache.delete(new String[] {"delete", "k1"});

        assertFalse(cache.contains("k1"));
        assertTrue(cache.contains("k2"));
        Message request = onGroup.poll(2, TimeUnit.SECONDS);
        // Other group traffic, such as announces, is skipped until the delete request appears.
        while (!"service/cache/delete".equals(request.getDescriptor().getServiceType()))
            request = onGroup.poll(2, TimeUnit.SECONDS);
        // the same request coming from a neighbour removes here too
        cache.add(document("k1", "n"));
        // The request gets a new document id before it is written back in, so it arrives under a
        // different id from the one this node sent.
        request.getDescriptor().setDocumentId("d2");
        node.transmission.dispatcher.write(request);
        assertFalse(cache.contains("k1"));
    }

    @Test
    public void theFilterKeepsCachableDocumentsOrThoseOfTheProfile() throws Exception {
        Node node = Run.node(PORT);
        Cache cache = node.cache.cache;
        Message notCachable = document("nc", "n1");
        // Without the cachable attribute, nc can only be admitted through the profile.
        notCachable.getDescriptor().removeAttribute("cachable");

        // With only the filter set, from-n1 is kept, but from-n2 (wrong source) and nc (not
        // cachable) are refused.
        Run.loop(node.cache.console(), "filter -desc source=n1");
        node.transmission.dispatcher.write(document("from-n1", "n1"));
        node.transmission.dispatcher.write(document("from-n2", "n2"));
        node.transmission.dispatcher.write(notCachable);
        assertTrue(cache.contains("from-n1"));
        assertFalse(cache.contains("from-n2") || cache.contains("nc"));

        // Once the profile source=n1 is set and f is enabled, nc is admitted even though it is not
        // cachable.
        Run.loop(node.cache.console(), "profile -desc source=n1", "enable f");
        node.transmission.dispatcher.write(notCachable);
        assertTrue(cache.contains("nc"));

        // After disable f, a document from n2 is accepted again.
        Run.loop(node.cache.console(), "disable f");
        node.transmission.dispatcher.write(document("from-n2", "n2"));
        assertTrue(cache.contains("from-n2"));
    }
}
