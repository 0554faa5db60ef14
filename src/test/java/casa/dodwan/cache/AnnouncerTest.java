/*
 * Checks the announcing side of the cache. It covers a MessageAnnouncer that sends the cache's key
 * list through the node's dispatcher, and an AnnounceSender whose sends depend on resume, suspend,
 * ping and send. It also covers the listener hooks of MessageDispatcher and Cache, as counted by a
 * CacheMonitor.
 */
package casa.dodwan.cache;

import static casa.dodwan.cache.CacheExchangeTest.document;
import static casa.dodwan.cache.CacheExchangeTest.set;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import casa.dodwan.Node;
import casa.dodwan.Run;
import casa.dodwan.docware.Catalog;
import casa.dodwan.docware.KeyList;
import casa.dodwan.message.Message;
import casa.dodwan.message.MessageDispatcher;
import casa.dodwan.xml.XmlElement;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class AnnouncerTest {

    @Test
    public void theMessageAnnouncerAnnouncesTheKeysOfTheCacheEveryPeriod() throws Exception {
        Node node = Run.node(47601);
        BlockingQueue<Message> announces = new LinkedBlockingQueue<>();
        node.transmission.dispatcher.addSink(m -> {
            // Keeps only messages from node a without an aids attribute, which the test takes as
            // the announcer's.
            if (m.getDescriptor().getSource().equals("a") && m.getDescriptor().getAttribute("aids") == null)
                announces.add(m);
        });
        node.cache.cache.add(document("k1", "n"));
        node.cache.cache.add(document("k2", "n"));
        node.cache.cache.cancel("k2");

        // With a 200 ms period, two announces are expected within a second each; the second must
        // have a different key, and k2 is absent because it was cancelled.
        new MessageAnnouncer(node.cache.provider, 200).run();
        Message first = announces.poll(1, TimeUnit.SECONDS);
        Message second = announces.poll(1, TimeUnit.SECONDS);

        assertEquals("service/cache/announce", first.getDescriptor().getServiceType());
        KeyList keys = new KeyList((XmlElement) new Catalog(first.getPayload()).getElements().get(0));
        assertEquals(set("k1"), keys.getKeys());
        assertTrue(second != null && !second.getKey().equals(first.getKey()));
    }

    @Test
    public void anAnnounceSenderSendsEveryPeriodOnceResumedAndAtPingAndSend() throws Exception {
        List<Message> sent = new CopyOnWriteArrayList<>();
        Message message = document("k1", "a");
        message.getDescriptor().setPeriod(1000);
        AnnounceSender sender = new AnnounceSender(sent::add, message);

        Thread.sleep(100);
        assertEquals(0, sent.size());
        // A ping while still suspended is expected to give exactly one message within 1.1 s, not a
        // periodic stream.
        sender.ping();
        Thread.sleep(1100);
        assertEquals(1, sent.size());
        sender.resume();
        Thread.sleep(1100);
        // Once resumed with a 1000 ms period, 1.1 s allows one or two more sends, depending on
        // timing, so the total is two or three.
        assertTrue(sent.size() >= 2 && sent.size() <= 3);
        sender.ping();
        int count = sent.size();
        // send writes at once: the count rises by one before any sleep.
        sender.send();
        assertEquals(count + 1, sent.size());
        sender.suspend();
        Thread.sleep(1100);
        assertEquals(count + 1, sent.size());
        assertNull(message.getDescriptor().getAttribute("ping"));
    }

    @Test(expected = Exception.class)
    public void anAnnounceSenderNeedsAPeriod() throws Exception {
        // The document has no period, so the constructor is expected to throw.
        new AnnounceSender(m -> { }, document("k1", "a"));
    }

    @Test
    public void listenersAreToldWhatHappens() throws Exception {
        MessageDispatcher dispatcher = new MessageDispatcher();
        List<String> heard = new ArrayList<>();
        dispatcher.addListener(m -> heard.add("1:" + m.getKey()));
        dispatcher.addListener(m -> heard.add("2:" + m.getKey()));
        dispatcher.receivedMessage(document("k1", "n"));
        assertEquals(set("1:k1", "2:k1"), new java.util.HashSet<>(heard));

        Cache cache = new Cache(null, m -> { });
        CacheMonitor monitor = new CacheMonitor("a");
        cache.addListener(monitor);
        cache.add(document("k1", "n"));
        cache.add(document("k2", "n"));
        cache.cancel("k1");
        cache.remove("k2");
        // Expected: two adds, a cancel of k1, a removal of k2, one update, and only k1 still
        // cached.
        cache.update(cache.getDescriptor("k1"));
        assertEquals(2, monitor.nbAdd());
        assertEquals(1, monitor.nbCancel());
        assertEquals(1, monitor.nbRemove());
        assertEquals(1, monitor.nbUpdate());
        assertEquals(1, monitor.nbCached());
    }
}
