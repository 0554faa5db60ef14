/*
 * Drives a node's transmission service against a multicast peer on the same port. It checks that
 * messages go out and come in without their own echoes or recent duplicates, that large ones cross
 * in fragments, that traffic stops while the service is suspended or disabled, and that the
 * console sends, receives and sets the service. setUp builds a fresh node and peer for each test,
 * collecting what the service's dispatcher hands on into dispatched and what the peer reads into
 * fromNode. The next and keys helpers poll these queues with timeouts, so a message that never
 * arrives shows as null or a missing key rather than a hang.
 */
package casa.dodwan.transmission;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import casa.dodwan.Run;
import casa.dodwan.config.DodwanEnvironment;
import casa.dodwan.docware.Descriptor;
import casa.dodwan.message.Message;
import casa.dodwan.message.MessageBufferizer;
import casa.dodwan.message.MessageSAR;
import casa.dodwan.net.MulticastInetSocket;

import java.io.File;
import java.util.HashSet;
import java.util.Set;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;

public class TransmissionServiceTest {
    /**
     * Node and peer are both opened on this port, so what one sends on the group the other reads.
     */
    private static final int PORT = 47201;

    private TransmissionService service;
    private MulticastInetSocket<Message> peer;
    private BlockingQueue<Message> fromNode;
    /**
     * JUnit builds a new instance for each test method, so every test starts with an empty queue
     * here.
     */
    private BlockingQueue<Message> dispatched = new LinkedBlockingQueue<Message>();

    @Before
    public void setUp() throws Exception {
        service = Run.node(PORT).transmission;
        // Everything the service passes inward lands in dispatched, which the tests read as "what
        // came in".
        service.dispatcher.addSink(dispatched::add);
        peer = Run.peer(PORT);
        fromNode = Run.queue(peer);
    }

    /**
     * Builds a message whose key is the given document id and whose payload has the given number
     * of bytes.
     */
    private static Message message(String key, int size) {
        Descriptor desc = new Descriptor();
        desc.setDocumentId(key);
        byte[] payload = new byte[size];
        // The generator is seeded with the size, so messages of equal size carry equal bytes; the
        // three m3 messages below are identical, not just same-keyed.
        new Random(size).nextBytes(payload);
        return new Message(desc, payload);
    }

    /** The next message with that key, skipping the node's announces. */
    private static Message next(BlockingQueue<Message> queue, String key) throws Exception {
        // Each poll waits up to two seconds, and the loop ends at the first poll that times out,
        // so a missing key costs two seconds after the last message and gives null.
        for (Message m; (m = queue.poll(2, TimeUnit.SECONDS)) != null; ) {
            if (m.getKey().equals(key)) return m;
        }
        return null;
    }

    /** The keys of what comes in the next second and a half. */
    private static Set<String> keys(BlockingQueue<Message> queue) throws Exception {
        Set<String> keys = new HashSet<String>();
        // Gathers keys until a poll of 1.5 seconds brings nothing, so the set holds everything
        // that arrived with no gap that long.
        for (Message m; (m = queue.poll(1500, TimeUnit.MILLISECONDS)) != null; ) keys.add(m.getKey());
        return keys;
    }

    @Test
    public void messagesGoOutAndComeInButNotTheirEchoes() throws Exception {
        // A message written through loop is expected both on the network, read by the peer, and at
        // the dispatcher.
        service.loop.write(message("m1", 10));
        assertEquals(10, next(fromNode, "m1").getPayload().length);
        assertEquals("m1", next(dispatched, "m1").getKey());

        // m2 comes from the peer, and its arrival also gives time for the echo of m1 to come back
        // and be dropped.
        peer.write(message("m2", 20));
        assertEquals(20, next(dispatched, "m2").getPayload().length);
        // the echo of m1 was dropped: m1 came in once, through loop
        assertNull(next(dispatched, "m1"));
    }

    @Test
    public void aKeySeenRecentlyIsDroppedButComesInAgainAPeriodLater() throws Exception {
        // The second identical write is expected to be dropped as a key seen recently.
        peer.write(message("m3", 10));
        peer.write(message("m3", 10));
        assertTrue(next(dispatched, "m3") != null);
        // After 700 ms the key is expected to be forgotten, so the third copy passes; the final
        // poll checks that exactly two copies came in.
        Thread.sleep(700);
        peer.write(message("m3", 10));
        assertTrue(next(dispatched, "m3") != null);
        assertNull(dispatched.poll(500, TimeUnit.MILLISECONDS));
    }

    @Test
    public void largeMessagesCrossInFragments() throws Exception {
        // With a threshold of 2000 bytes, the 10000-byte payload is expected as 5 fragments keyed
        // big#0 to big#4, each naming "big" as its original document and 5 as its count.
        DodwanEnvironment.getInstance().fragmentation_threshold = 2000;
        Message big = message("big", 10000);
        service.suspendableLocalOutputSink.write(big);
        for (int i = 0; i < 5; i++) {
            Message fragment = next(fromNode, "big#" + i);
            assertEquals("big", fragment.getDescriptor().getOriginalDocumentId());
            assertEquals(5, fragment.getDescriptor().getNbFragments());
        }

        Message other = message("other", 10000);
        Message[] fragments = MessageSAR.fragment(other, 3000);
        // Fragments are sent last first, so reassembly must not depend on arrival order.
        for (int i = fragments.length - 1; i >= 0; i--) peer.write(fragments[i]);
        Message whole = next(dispatched, "other");
        assertArrayEquals(other.getPayload(), whole.getPayload());
        // The reassembled message is a whole document again: no original id and fragment id -1.
        assertNull(whole.getDescriptor().getOriginalDocumentId());
        assertEquals(-1, whole.getDescriptor().getFragmentId());
        // the same fragments again, once the echoes are forgotten: the document is not put back together twice
        Thread.sleep(700);
        for (Message fragment : fragments) peer.write(fragment);
        assertNull(next(dispatched, "other"));
    }

    @Test
    public void nothingGoesOutOrComesInWhileSuspendedOrDisabled() throws Exception {
        // While suspended, the local output s1 and the incoming s2 are expected to be held back,
        // whereas s3 written through loop still reaches the dispatcher, though not the network.
        service.suspend();
        service.suspendableLocalOutputSink.write(message("s1", 10));
        peer.write(message("s2", 10));
        service.loop.write(message("s3", 10));
        Set<String> in = keys(dispatched), out = keys(fromNode);
        assertTrue(in.contains("s3") && !in.contains("s2"));
        assertTrue(!out.contains("s1") && !out.contains("s3"));

        service.resume();
        // Resumed but disabled, the service is expected to send nothing.
        service.disable();
        service.suspendableLocalOutputSink.write(message("d1", 10));
        assertNull(next(fromNode, "d1"));

        // Once enabled again, traffic flows both ways.
        service.enable();
        service.suspendableLocalOutputSink.write(message("e1", 10));
        peer.write(message("e2", 10));
        assertTrue(next(fromNode, "e1") != null);
        assertTrue(next(dispatched, "e2") != null);
    }

    @Test
    public void theConsoleSendsAndReceivesMessageFilesAndSetsTheService() throws Exception {
        File file = File.createTempFile("message", ".msg");
        new MessageBufferizer().toFile(message("f1", 100), file.getPath());

        // Run.loop feeds each command to the console and returns its output. The list covers a
        // send and a receive of the same file, settings of TTL 2, delay 5 and threshold 3000, a
        // status dump, a join and leave on loopback, a bad verbosity and an unknown word.
        String out = Run.loop(service.console(),
                              "send " + file, "receive " + file, "set -ttl 2 -d 5 -ft 3000", "status",
                              "join -a 239.255.42.2 -i 127.0.0.1", "leave -a 239.255.42.2 -i 127.0.0.1",
                              "verbosity x", "xyz");

        // send puts f1 on the network and receive hands it to the dispatcher, each with its
        // 100-byte payload intact.
        assertEquals(100, next(fromNode, "f1").getPayload().length);
        assertEquals(100, next(dispatched, "f1").getPayload().length);
        assertEquals(2, service.socket.getTTL());
        assertEquals(5, DodwanEnvironment.getInstance().inter_message_delay);
        assertEquals(3000, DodwanEnvironment.getInstance().fragmentation_threshold);
        assertTrue(out.contains("ttl=\"2\""));
        assertTrue(out.contains("isSuspended=\"false\""));
        // The status dump ends with the assembler holding no assembly lines.
        assertTrue(out.contains("<DocumentAssembler nbAssemblyLines=\"0\"/></TransmissionService>"));
        assertTrue(out.contains("Attempting to join group /239.255.42.2:0 on interface name:lo (lo)\n"));
        assertTrue(out.contains("Attempting to leave group /239.255.42.2:0 on interface name:lo (lo)"));
        assertTrue(out.contains("Could not parse verbosity level"));
        assertTrue(out.contains("Unknown command"));
    }
}
