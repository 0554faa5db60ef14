/*
 * Tests node a's cache exchange with neighbours that exist only as messages written into its
 * dispatcher or sent from a peer socket on the multicast group. setUp builds a node on a fixed
 * port and queues each cache request that a emits; request() polls that queue for up to a second.
 * The static helpers build announces and cachable documents, and AnnouncerTest reuses them.
 */
package casa.dodwan.cache;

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
import casa.dodwan.net.MulticastInetSocket;
import casa.dodwan.util.Environment;
import casa.dodwan.util.Host;
import casa.dodwan.util.Time;
import casa.dodwan.xml.XmlElement;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;

/**
 * Node a as the start builds it; its neighbours are played by messages written to its
 * dispatcher, or sent on the group.
 */
public class CacheExchangeTest {
    private static final int PORT = 47301;

    private Node node;
    private Environment env;
    private BlockingQueue<Message> loopOutput = new LinkedBlockingQueue<Message>();

    @Before
    public void setUp() throws Exception {
        node = Run.node(PORT);
        env = node.cache.environment;
        node.transmission.dispatcher.addSink(m -> {
            if ("service/cache/request".equals(m.getDescriptor().getServiceType())
                && "a".equals(m.getDescriptor().getSource())) loopOutput.add(m);
        });
    }

    static Set<String> set(String... items) {
        return new HashSet<String>(Arrays.asList(items));
    }

    /**
     * aid becomes the announce's own key, aids goes in as an attribute set, and the keys form the
     * single KeyList in the payload catalog.
     */
    static Message announce(String source, String aid, Set<String> aids, String... keys) {
        Descriptor desc = new Descriptor();
        desc.setDocumentId(aid);
        desc.setSource(source);
        desc.setServiceType("service/cache/announce");
        desc.setAttributeSet("aids", aids);
        Catalog cat = new Catalog();
        cat.addDocument(new KeyList(set(keys)));
        return new Message(desc, cat.toBytes());
    }

    static Message document(String key, String source) {
        Descriptor desc = new Descriptor();
        desc.setDocumentId(key);
        desc.setSource(source);
        desc.setAttribute("cachable", "true");
        return new Message(desc, new byte[] {1, 2, 3});
    }

    private Message request() throws Exception {
        // Returns null after one second without a request, so a missing request fails at
        // getDescriptor with a NullPointerException rather than at an assertion.
        return loopOutput.poll(1, TimeUnit.SECONDS);
    }

    @Test
    public void anAnnounceMakesARequestForWhatIsLackingHere() throws Exception {
        Cache cache = node.cache.cache;
        cache.add(document("k3", "x"));
        cache.add(document("k4", "x"));
        cache.cancel("k3");

        // The expected request: k1 and k2 are not held, so they are in dids. k3 is held but
        // cancelled here, so it is in cids. k4 is held live, so nothing is asked. A2 is the only
        // aid a lacks.
        node.transmission.dispatcher.write(announce("n", "A1", set("A1", "A2"), "k1", "k2", "k3", "k4"));

        Descriptor req = request().getDescriptor();
        assertEquals("n", req.getDestination());
        assertEquals(set("k1", "k2"), req.getAttributeSet("dids"));
        assertEquals(set("k3"), req.getAttributeSet("cids"));
        assertEquals(set("A2"), req.getAttributeSet("aids"));
        // n's record keeps its aids in ckeys, its keys in available and what was asked of it in
        // expected; env.expected also collects m's k5 later.
        Host n = env.getNeighbour("n");
        assertEquals(set("A1", "A2"), n.ckeys);
        assertEquals(set("k1", "k2", "k3", "k4"), n.available);
        assertEquals(set("k1", "k2"), n.expected);
        assertEquals(set("k1", "k2"), env.expected);

        // what n is expected to send is not asked of m
        node.transmission.dispatcher.write(announce("m", "M1", set("M1"), "k1", "k5"));
        // m also offers k1, already expected from n, so only k5 is asked; the empty cids attribute
        // reads back as an empty string.
        req = request().getDescriptor();
        assertEquals(set("k5"), req.getAttributeSet("dids"));
        assertEquals("", req.getAttribute("cids"));

        // a document that arrives is no longer expected
        node.transmission.dispatcher.write(document("k1", "n"));
        assertTrue(cache.contains("k1"));
        assertFalse(env.expected.contains("k1") || n.expected.contains("k1"));

        // n's next announce clears what was expected from it and asks again
        node.transmission.dispatcher.write(announce("n", "A2", set("A1", "A2"), "k2"));
        // Both aids are now known, so aids comes back empty; k2 is asked again, and k5 stays
        // expected from m.
        req = request().getDescriptor();
        assertEquals(set("k2"), req.getAttributeSet("dids"));
        assertEquals("", req.getAttribute("aids"));
        assertEquals(set("k2", "k5"), env.expected);
    }

    @Test
    public void ownAnnouncesAreIgnoredAndASuspendingNeighbourLeaves() throws Exception {
        // An announce from a itself must give no request within 300 ms and create no neighbour.
        node.transmission.dispatcher.write(announce("a", "X1", set("X1"), "k1"));
        assertNull(loopOutput.poll(300, TimeUnit.MILLISECONDS));
        assertTrue(env.getNeighbours().isEmpty());

        node.transmission.dispatcher.write(announce("n", "A1", set("A1"), "k1"));
        request();
        Message bye = announce("n", "S1", set("A1"));
        // The suspending flag makes n leave and drops what was expected from it, with no new
        // request.
        bye.getDescriptor().setAttribute("suspending", "true");
        node.transmission.dispatcher.write(bye);
        assertFalse(env.isNeighbour("n"));
        assertTrue(env.expected.isEmpty());
        assertNull(loopOutput.poll(300, TimeUnit.MILLISECONDS));
    }

    @Test
    public void theAnnouncesNameTheCatalogOfDocumentsNotCancelled() throws Exception {
        Cache cache = node.cache.cache;
        AnnounceProvider provider = node.cache.announceProvider;
        cache.add(document("k1", "x"));
        cache.add(document("k2", "x"));
        Host old = env.addNeighbour("old", "old");
        // Places old's last announce just over three announce periods ago; announce_period is
        // scaled by 1000 into milliseconds. Only new is then expected among the ids.
        old.lastAnnounce = Time.currentTimeMillis() - 3 * DodwanEnvironment.getInstance().announce_period * 1000 - 1;
        env.addNeighbour("new", "new");

        Message announce = provider.getAnnounces().iterator().next();
        Host local = env.getLocalHost();
        int cid = local.cid;
        assertEquals(set(announce.getKey()), local.ckeys);
        assertEquals(set(announce.getKey()), announce.getDescriptor().getAttributeSet("aids"));
        assertEquals(set("k1", "k2"), local.available);
        KeyList keys = new KeyList((XmlElement) new Catalog(announce.getPayload()).getElements().get(0));
        assertEquals(set("k1", "k2"), keys.getKeys());
        assertEquals(set("new"), env.getIds());
        assertEquals(announce, provider.getAnnounce(announce.getKey()));

        // the same catalog keeps its announces; a changed one gets new ones
        assertEquals(announce.getKey(), provider.getAnnounces().iterator().next().getKey());
        // Cancelling k2 is expected to change the catalog: the announce gets a new key, the old
        // key no longer resolves, cid rises by one and available drops k2.
        cache.cancel("k2");
        Message changed = provider.getAnnounces().iterator().next();
        assertFalse(changed.getKey().equals(announce.getKey()));
        assertEquals(cid + 1, local.cid);
        assertEquals(set("k1"), local.available);
        assertNull(provider.getAnnounce(announce.getKey()));

        Message shortAnnounce = provider.getShortAnnounce();
        assertEquals(set(changed.getKey()), shortAnnounce.getDescriptor().getAttributeSet("aids"));
        assertNull(shortAnnounce.getPayload());
    }

    @Test
    public void aRequestIsAnsweredWithDocumentsCancellationsAndAnnounces() throws Exception {
        // The peer joins the group on a's port, so a's replies reach onGroup.
        MulticastInetSocket<Message> peer = Run.peer(PORT);
        BlockingQueue<Message> onGroup = Run.queue(peer);
        Cache cache = node.cache.cache;
        cache.add(document("k1", "x"));
        cache.add(document("k2", "x"));
        String aid = node.cache.announceProvider.getAnnounces().iterator().next().getKey();

        Descriptor desc = new Descriptor();
        desc.setDocumentId("r1");
        desc.setSource("n");
        desc.setDestination("a");
        desc.setServiceType("service/cache/request");
        desc.setAttributeSet("dids", set("k1", "k9"));
        desc.setAttributeSet("cids", set("k2"));
        desc.setAttributeSet("aids", set(aid));
        // The request asks for k1, which a holds, and k9, which it lacks. It also names k2 in cids
        // and asks for a's announce by its aid.
        peer.write(new Message(desc));

        Set<String> keys = new HashSet<String>();
        for (Message m; (m = onGroup.poll(1, TimeUnit.SECONDS)) != null; ) keys.add(m.getKey());
        assertTrue(keys.contains("k1"));
        assertTrue(keys.contains(aid));
        assertFalse(keys.contains("k9"));
        assertEquals("true", cache.getDescriptor("k2").getAttribute("cancelled"));
    }

    @Test
    public void aSuspendingCacheTellsItsNeighbours() throws Exception {
        BlockingQueue<Message> onGroup = Run.queue(Run.peer(PORT));
        env.addNeighbour("n", "n");
        // Suspending is expected to send a suspending announce on the group and forget all
        // neighbours.
        node.cache.suspend();

        Message m;
        while (!"true".equals((m = onGroup.poll(2, TimeUnit.SECONDS)).getDescriptor().getAttribute("suspending")));
        assertEquals("service/cache/announce", m.getDescriptor().getServiceType());
        assertTrue(env.getNeighbours().isEmpty());
    }
}
