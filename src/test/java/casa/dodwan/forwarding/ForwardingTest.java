/*
 * Tests the forwarding protocols (flooding, one-hop and the MPR source-route family) on small
 * in-memory chains of nodes, and the MPR selection algorithm on its own. Most tests first run
 * announces of type service/cache/announce to fill each node's neighbour tables, then send a
 * document or a lookup. The assertions read the recorded sent and delivered lists, most often
 * their last element, to see which descriptor fields each hop set or cleared.
 */
package casa.dodwan.forwarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import casa.dodwan.docware.Catalog;
import casa.dodwan.docware.Descriptor;
import casa.dodwan.docware.KeyList;
import casa.dodwan.message.Message;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.function.Function;

import org.junit.Test;

/**
 * Nodes in a chain, each wired as a caller does: what a node sends reaches its two neighbours'
 * input relays, and what its input relay delivers is recorded.
 */
public class ForwardingTest {

    /**
     * nodes, delivered and sent are parallel lists indexed by position in the chain.
     */
    static class Chain {
        List<ForwardingProtocol<Message>> nodes = new ArrayList<>();
        List<List<Message>> delivered = new ArrayList<>();
        List<List<Message>> sent = new ArrayList<>();

        /**
         * All nodes are created in a first pass, so the second pass can wire each one to
         * neighbours that already exist.
         */
        Chain(Function<String, ForwardingProtocol<Message>> protocol, String... hosts) {
            for (String host : hosts) {
                nodes.add(protocol.apply(host));
                delivered.add(new ArrayList<>());
                sent.add(new ArrayList<>());
            }
            for (int i = 0; i < hosts.length; i++) {
                final int me = i;
                nodes.get(i).inputSink.addSink(delivered.get(i)::add);
                nodes.get(i).outputSink.addSink(m -> {
                    // Each recorded and delivered message is a separate clone, so one node's later
                    // changes to a descriptor do not show in another node's copy or in the record.
                    sent.get(me).add((Message) m.clone());
                    // j takes the values me - 1 and me + 1. The bounds check drops a neighbour
                    // past either end, so node 0 reaches only node 1.
                    for (int j = me - 1; j <= me + 1; j += 2) {
                        if (j >= 0 && j < nodes.size()) nodes.get(j).inputSink.write((Message) m.clone());
                    }
                });
            }
        }

        void send(int node, Message m) {
            nodes.get(node).outputSink.write(m);
        }

        /** Each node announces in turn. */
        void announce(int... order) {
            // Node i announces as source h<i> with no destination and no payload.
            for (int i : order) send(i, message("service/cache/announce", "h" + i, null));
        }
    }

    /**
     * Each call gets a fresh unique document id, so no two messages built here share an id.
     */
    static Message message(String serviceType, String source, String destination) {
        Descriptor desc = new Descriptor();
        desc.setUniqueDocumentId();
        desc.setServiceType(serviceType);
        desc.setSource(source);
        desc.setDestination(destination);
        return new Message(desc, new byte[0]);
    }

    @SafeVarargs
    static <T> List<T> list(T... items) {
        return Arrays.asList(items);
    }

    static List<Integer> sizes(List<List<Message>> lists) {
        List<Integer> result = new ArrayList<>();
        for (List<Message> l : lists) result.add(l.size());
        return result;
    }

    @Test
    public void floodingRelaysHopByHopUntilItsHopsRunOut() {
        Chain chain = new Chain(FloodingProtocol::new, "h0", "h1", "h2", "h3", "h4");
        chain.send(0, message("doc", "h0", null));

        // h0, h1 and h2 each send once. h3 receives the document but does not relay it, so h4
        // never gets it.
        assertEquals(list(1, 1, 1, 0, 0), sizes(chain.sent));
        assertEquals(1, chain.delivered.get(3).size());
        assertEquals(0, chain.delivered.get(4).size());
        assertEquals(list("h0", "h1", "h2"), chain.delivered.get(3).get(0).getDescriptor().getForwarders());
        // h0 heard h1's relay back, but was already a forwarder
        assertEquals(1, chain.delivered.get(0).size());
    }

    @Test
    public void oneHopDeliversToNeighboursAndNeverRelays() {
        // The host name is ignored: each node gets a plain OneHopProtocol.
        Chain chain = new Chain(h -> new OneHopProtocol(), "h0", "h1", "h2");
        chain.send(0, message("doc", "h0", null));
        assertEquals(1, chain.delivered.get(1).size());
        assertEquals(0, chain.delivered.get(2).size());
        assertEquals(0, chain.sent.get(1).size());
    }

    @Test
    public void mprAlgorithmMakesRelaysOfNeighboursThatAloneReachATwoHopHost() throws Exception {
        NeighbourhoodManager manager = new NeighbourhoodManager("a");
        // The first name in each row is the announcer, and the rest are its neighbours. x is
        // reachable only through b and z only through c, so both become MPRs. y is already
        // covered, so d is not chosen.
        String[][] tables = {{"b", "a", "x", "y"}, {"c", "a", "y", "z"}, {"d", "a", "y"}};
        for (String[] table : tables) {
            Message m = message("service/cache/announce", table[0], null);
            m.getDescriptor().setAttributeSet("neighbours", new HashSet<>(Arrays.asList(table).subList(1, table.length)));
            manager.write(m);
        }
        MPRAlgorithm mpr = new MPRAlgorithm("a", manager);
        mpr.computeMprs();
        assertEquals(new HashSet<>(list("b", "c")), new HashSet<>(mpr.getMprs()));
        assertEquals(new HashSet<>(list("b", "c", "d")), manager.getDirectNeighbours());
        // The hosts reached through the MPRs include a itself and every direct neighbour, as well
        // as the two-hop hosts.
        assertEquals(new HashSet<>(list("a", "b", "c", "d", "x", "y", "z")), mpr.getNeighboursViaMprs());
    }

    @Test
    public void mprAnnouncesFillTheTablesAndLookupsFollowTheSourceRoute() {
        Chain chain = new Chain(MPRSRProtocol::new, "h0", "h1", "h2");
        // h1 and h0 announce a second time after hearing their neighbours' first announces.
        chain.announce(0, 1, 2, 1, 0);

        // h1's last send is its relay of h0's second announce: the source stays h0, and h1 appears
        // as forwarder and last relay.
        Message relayed = chain.sent.get(1).get(chain.sent.get(1).size() - 1);
        assertEquals("h0", relayed.getDescriptor().getSource());
        assertEquals(list("h1"), relayed.getDescriptor().getForwarders());
        assertEquals("h1", relayed.getDescriptor().getLastRelay());
        // h0's second announce, at index 1 of its sent list, names h1 as its relay.
        assertEquals(list("h1"), chain.sent.get(0).get(1).getDescriptor().getRelays());

        chain.send(2, message("service/cache/lookup/documents", "h2", "h0"));
        Message lookup = chain.delivered.get(0).get(chain.delivered.get(0).size() - 1);
        assertEquals("service/cache/lookup/documents", lookup.getDescriptor().getServiceType());
        assertEquals(list("h1"), lookup.getDescriptor().getForwarders());
        // The lookup from h2 reaches h0 through h1 with no hops left to live.
        assertEquals(0, lookup.getDescriptor().getHopsToLive());
    }

    @Test
    public void theTreeProtocolSendsRequestedDocumentsAlongTheRelayTree() throws Exception {
        Chain chain = new Chain(MPRSRTreeProtocol::new, "h0", "h1", "h2");
        chain.announce(0, 1, 2, 1, 0, 2);

        Message lookup = message("service/cache/lookup/documents", "h0", "h2");
        Catalog cat = new Catalog();
        cat.addDocument(new KeyList(Collections.singleton("k1")));
        // The lookup carries a compressed catalog whose key list names k1, and it goes from h0 to
        // h2.
        lookup.setPayload(cat.compress());
        chain.send(0, lookup);

        Descriptor desc = new Descriptor();
        desc.setDocumentId("k1");
        desc.setSource("h2");
        // h2 now sends the requested k1, which leaves as a TREE send with a one-level relay tree
        // {h1}. At h0 it arrives with an empty forwarder type and no relayTree attribute.
        chain.send(2, new Message(desc, new byte[] {1}));

        Message sent = chain.sent.get(2).get(chain.sent.get(2).size() - 1);
        assertEquals("TREE", sent.getDescriptor().getForwarderType());
        assertEquals(list(new HashSet<>(list("h1"))), sent.getDescriptor().getAttributeLinkedListOfSet("relayTree"));
        Message arrived = chain.delivered.get(0).get(chain.delivered.get(0).size() - 1);
        assertEquals("k1", arrived.getKey());
        assertEquals("", arrived.getDescriptor().getForwarderType());
        assertNull(arrived.getDescriptor().getAttribute("relayTree"));
    }

    @Test
    public void version2RelaysOnceThroughTheMprAndReportsWhoItReaches() {
        Chain chain = new Chain(MPRSRProtocolV2::new, "h0", "h1", "h2");
        chain.announce(0, 1, 2, 1, 0);
        chain.send(0, message("doc", "h0", null));

        // At h2, the document from h0 shows h1 as last relay, 1 hop to live, no remaining relays,
        // and a reaches set of all three hosts.
        Message relayed = chain.delivered.get(2).get(chain.delivered.get(2).size() - 1);
        assertEquals("h1", relayed.getDescriptor().getLastRelay());
        assertEquals(1, relayed.getDescriptor().getHopsToLive());
        assertTrue(relayed.getDescriptor().getRelays().isEmpty());
        assertEquals(new HashSet<>(list("h0", "h1", "h2")), relayed.getDescriptor().getAttributeSet("reaches"));
        // h2's only send is its one announce, so it did not relay the document any further.
        assertEquals(1, chain.sent.get(2).size());
    }

    @Test
    public void version2OldNamesItsSenderAsLastRelayAndRoutesLookups() {
        Chain chain = new Chain(MPRSRProtocolV2OLD::new, "h0", "h1", "h2");
        chain.announce(0, 1, 2, 1, 0);
        chain.send(0, message("doc", "h0", null));

        // The sender names itself as last relay, and h1 replaces that name with its own when it
        // relays.
        assertEquals("h0", chain.sent.get(0).get(chain.sent.get(0).size() - 1).getDescriptor().getLastRelay());
        Message relayed = chain.delivered.get(2).get(chain.delivered.get(2).size() - 1);
        assertEquals("h1", relayed.getDescriptor().getLastRelay());
        assertEquals(new LinkedList<>(list("h1")), relayed.getDescriptor().getForwarders());

        chain.send(2, message("service/cache/lookup/documents", "h2", "h0"));
        assertEquals(list("h1"), chain.delivered.get(0).get(chain.delivered.get(0).size() - 1).getDescriptor().getForwarders());

        // no route yet to h9, and no service type: both still go out and come in
        chain.send(2, message("service/cache/lookup/documents", "h2", "h9"));
        chain.send(0, message(null, "h0", null));
        // At h1, the next-to-last delivery is the lookup toward h9 and the last is the message
        // with no service type.
        assertEquals(list("h9", null), list(chain.delivered.get(1).get(chain.delivered.get(1).size() - 2).getDescriptor().getDestination(),
                                            chain.delivered.get(1).get(chain.delivered.get(1).size() - 1).getDescriptor().getServiceType()));

        // a relay that is not the first of a source route does not send
        Message routed = message("service/cache/lookup/documents", "h0", "h9");
        routed.getDescriptor().setForwarderType("SR");
        routed.getDescriptor().setRelays(new LinkedList<>(list("h1", "h2")));
        int sent = chain.sent.get(2).size();
        // Writing straight into h2's input must leave its sent count unchanged.
        chain.nodes.get(2).inputSink.write(routed);
        assertEquals(sent, chain.sent.get(2).size());
    }
}
