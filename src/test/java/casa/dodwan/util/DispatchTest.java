/*
 * Checks the small stream pieces that messages flow through. A Dispatcher fans a value out to
 * several sinks, and Filters pass what a selector accepts. Histories remember values by count or
 * by age, a DuplicateCanceller drops repeats over a History, and an EchoFreeSocket drops its own
 * sent messages and recent repeats. Each piece writes into a list or queue built from method
 * references, and the assertions read what got through.
 */
package casa.dodwan.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import casa.dodwan.docware.Descriptor;
import casa.dodwan.docware.DocumentMatcher;
import casa.dodwan.message.Message;
import casa.dodwan.message.MessageBufferizer;
import casa.dodwan.message.MessageFilter;
import casa.dodwan.net.InetSocket;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import casa.dodwan.Run;

import org.junit.Test;

public class DispatchTest {

    /**
     * A message keyed by document id, with the given source and a one-byte payload.
     */
    static Message message(String key, String source) {
        Descriptor desc = new Descriptor();
        desc.setDocumentId(key);
        desc.setSource(source);
        return new Message(desc, new byte[] {1});
    }

    @Test
    public void aDispatcherWritesToEverySinkEvenAfterOneFails() {
        List<String> a = new ArrayList<>(), b = new ArrayList<>();
        Dispatcher<String> dispatcher = new Dispatcher<>();
        dispatcher.addSink(a::add);
        // This sink always throws; b, added after it, is still expected to receive "x".
        dispatcher.addSink(v -> { throw new Exception("broken"); });
        dispatcher.addSink(b::add);
        dispatcher.write("x");
        assertEquals(List.of("x"), a);
        assertEquals(List.of("x"), b);
    }

    @Test
    public void filtersPassWhatASelectorAccepts() throws Exception {
        List<String> strings = new ArrayList<>();
        Filter<String> filter = new Filter<>(strings::add, s -> s.startsWith("y"));
        filter.write("no");
        filter.write("yes");
        // A null selector lets everything through, so "any" passes where "no" did not.
        filter.setSelector(null);
        filter.write("any");
        assertEquals(List.of("yes", "any"), strings);

        List<Message> messages = new ArrayList<>();
        Descriptor fromN1 = new Descriptor();
        fromN1.setSource("n1");
        Descriptor fromN2 = new Descriptor();
        fromN2.setSource("n2");
        MessageFilter messageFilter = new MessageFilter(messages::add, new DocumentMatcher<Descriptor>(fromN1));
        messageFilter.write(message("k1", "n1"));
        messageFilter.write(message("k2", "n2"));
        // Adding a selector widens the filter: k2 from n2 was refused before, k3 from n2 passes
        // after, so two messages in all with k3 second.
        messageFilter.addSelector(new DocumentMatcher<Descriptor>(fromN2));
        messageFilter.write(message("k3", "n2"));
        assertEquals(2, messages.size());
        assertEquals("k3", messages.get(1).getKey());
    }

    @Test
    public void historiesTellWhenAValueWasSeenWithinTheirSizeAndSpan() throws Exception {
        History<String> history = new History<>(3);
        history.put("a");
        history.put("b");
        history.put("c");
        assertEquals(-1, history.lookupFirst("a"));
        assertTrue(history.lookupLast("c") > 0);

        // Holds up to 10 values for 100 ms; after 150 ms "a" is expected to be gone.
        BoundedHistory<String> bounded = new BoundedHistory<>(10, 100);
        bounded.put("a");
        assertTrue(bounded.lookupLast("a") > 0);
        Thread.sleep(150);
        assertEquals(-1, bounded.lookupLast("a"));

        List<Message> out = new ArrayList<>();
        // The second k1 is dropped as a repeat, so k1 and k2 make two.
        DuplicateCanceller<Message> canceller = new DuplicateCanceller<>(out::add, new History<Object>(10));
        canceller.write(message("k1", "n"));
        canceller.write(message("k1", "n"));
        canceller.write(message("k2", "n"));
        assertEquals(2, out.size());
    }

    @Test
    public void anEchoFreeSocketDropsWhatItSentOrReadRecently() throws Exception {
        InetSocketAddress first = new InetSocketAddress("127.0.0.1", 47501);
        InetSocketAddress second = new InetSocketAddress("127.0.0.1", 47502);
        InetSocket<Message> plain = new InetSocket<>(first, second, new MessageBufferizer());
        // The wrapped socket keeps 10 entries for 300 ms. "sent" comes back from plain as its own
        // echo and the second k1 as a repeat, so only k1 and k2 are read. After 400 ms, past the
        // 300 ms span, k1 passes once more.
        EchoFreeSocket<Message> echoFree = new EchoFreeSocket<>(new InetSocket<>(second, first, new MessageBufferizer()), 10, 300);
        BlockingQueue<Message> read = Run.queue(echoFree);

        echoFree.write(message("sent", "me"));
        plain.write(message("sent", "me"));
        plain.write(message("k1", "n"));
        plain.write(message("k1", "n"));
        plain.write(message("k2", "n"));
        assertEquals("k1", read.poll(1, TimeUnit.SECONDS).getKey());
        assertEquals("k2", read.poll(1, TimeUnit.SECONDS).getKey());
        Thread.sleep(400);
        plain.write(message("k1", "n"));
        assertEquals("k1", read.poll(1, TimeUnit.SECONDS).getKey());
    }
}
