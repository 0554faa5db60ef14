package casa.dodwan.cache;

import casa.dodwan.docware.Catalog;
import casa.dodwan.docware.Descriptor;
import casa.dodwan.message.Message;
import casa.dodwan.util.Environment;
import casa.dodwan.util.Host;
import casa.dodwan.util.Logger;
import casa.dodwan.util.Sink;
import casa.dodwan.util.SystemEnvironment;
import casa.dodwan.util.Verbosity;
import casa.dodwan.xml.XmlAttributeParser;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Receives the announces of the neighbours, keeps the environment up to date and asks each
 * announcing neighbour, through a service/cache/request, for what this cache lacks.
 */
public class AnnounceReceiver implements Sink<Message> {

  //----------------------------------------------------------attributes

  /** Cache. */
  private Cache cache_;
  /** Neighbours. */
  private Environment environment_;
  /** Sink the requests are sent to, which this host hears too. */
  private Sink<Message> loop_;
  /** Aids of the announces received from each neighbour since its catalog last changed. */
  private Map<String, Set<String>> received_ = new HashMap<String, Set<String>>();
  /** Verbosity. */
  public Verbosity verbosity = new Verbosity();

  //----------------------------------------------------------constructor

  /**
   * Constructor.
   * @param loop Sink for the requests.
   * @param cache Cache.
   * @param environment Neighbours.
   */
  public AnnounceReceiver(final Sink<Message> loop, final Cache cache,
                          final Environment environment) {
    loop_ = loop;
    cache_ = cache;
    environment_ = environment;
  }

  //----------------------------------------------------------keys

  /**
   * Returns the keys listed in the key-lists of the catalog an announce carries.
   */
  private Set<String> keys(final Message announce) throws Exception {
    byte[] payload = announce.getPayload();
    // A short announce carries no payload and adds no keys.
    if ((payload == null) || (payload.length == 0)) {
      return new HashSet<String>();
    }
    return new Catalog(payload).getKeys();
  }

  //----------------------------------------------------------processAnnounce

  /**
   * Records a neighbour's announce and sends it a request.
   */
  private void processAnnounce(final Message announce) throws Exception {
    Descriptor desc = announce.getDescriptor();
    String source = desc.getSource();
    Set<String> aids = desc.getAttributeSet("aids");

    Host host = environment_.addNeighbour(source, source);
    /* The former expectations from this neighbour are dropped */
    environment_.expected.removeAll(host.expected);
    // Expectations are rebuilt from each announce, so a key expected from this neighbour before
    // can be requested again below.
    host.expected.clear();
    // cid is optional; without it the neighbour's former cid stays.
    if (desc.getAttribute("cid") != null) {
      host.cid = Integer.parseInt(desc.getAttribute("cid"));
    }
    Set<String> received = received_.get(source);
    // A first announce from this source, or a different set of aids, starts a new catalog: keys
    // and received aids are gathered anew. host.ckeys holds the aids.
    if ((received == null) || !aids.equals(host.ckeys)) {
      /* A new catalog */
      host.ckeys = aids;
      host.available = new HashSet<String>();
      received = new HashSet<String>();
      received_.put(source, received);
    }
    // The id of a short announce is not among the aids, so it never shortens missing.
    received.add(desc.getDocumentId());
    host.available.addAll(keys(announce));

    /* Documents lacking here, and documents cancelled here */
    Set<String> dids = new HashSet<String>();
    Set<String> cids = new HashSet<String>();
    // A key is asked for only if no neighbour is already expected to send it, so two neighbours
    // are not asked for the same document; keys cancelled here are reported back as cids.
    for (String key : host.available) {
      Descriptor local = cache_.getDescriptor(key);
      if (local == null) {
        if (!environment_.expected.contains(key)) {
          dids.add(key);
        }
      } else if ("true".equals(local.getAttribute("cancelled"))) {
        cids.add(key);
      }
    }
    host.expected.addAll(dids);
    environment_.expected.addAll(dids);
    /* Announces not received yet */
    Set<String> missing = new HashSet<String>(aids);
    missing.removeAll(received);

    // The request goes out even when dids, cids and missing are all empty.
    Message request = new Message();
    Descriptor rdesc = new Descriptor();
    request.setDescriptor(rdesc);
    rdesc.setUniqueDocumentId();
    rdesc.setSource(SystemEnvironment.host);
    // Addressed to the announcing neighbour, one hop away.
    rdesc.setDestination(source);
    rdesc.setHopsToLive(1);
    rdesc.setServiceType("service/cache/request");
    rdesc.setAttributeSet("dids", dids);
    rdesc.setAttributeSet("cids", cids);
    rdesc.setAttributeSet("aids", missing);
    Logger.log("request", "> host=" + source + ",dids=[" + XmlAttributeParser.toString(dids, ",")
               + "],cids=[" + XmlAttributeParser.toString(cids, ",")
               + "],aids=[" + XmlAttributeParser.toString(missing, ",") + "]");
    // This host hears its own request through loop_; write drops it by its source.
    loop_.write(request);
  }

  //----------------------------------------------------------removeNeighbour

  /**
   * Forgets a neighbour.
   * @param id Neighbour.
   */
  public synchronized void removeNeighbour(final String id) {
    environment_.removeNeighbour(id);
    received_.remove(id);
  }

  //----------------------------------------------------------write

  /**
   * Processes the announces of the neighbours; any other message of a neighbour is a document
   * that is no longer expected. This host's own messages are ignored.
   */
  public synchronized void write(final Message message) throws Exception {
    Descriptor desc = message.getDescriptor();
    String source = desc.getSource();
    if (verbosity.isEnabled()) {
      System.out.println("AnnounceReceiver.write('" + desc.getDocumentId() + "')");
    }
    // Drops this host's own messages, its own requests included.
    if ((source != null) && source.equals(SystemEnvironment.host)) {
      return;
    }
    String serviceType = desc.getServiceType();
    // Any document from a neighbour clears its expectation everywhere; if it is still lacking
    // here, a later announce asks for it again.
    if ((serviceType == null) || !serviceType.equals("service/cache/announce")) {
      String key = desc.getDocumentId();
      synchronized (environment_) {
        environment_.expected.remove(key);
        for (Host host : environment_.getNeighbours()) {
          host.expected.remove(key);
        }
      }
      return;
    }
    // A suspending neighbour is forgotten at once rather than after three silent announce periods.
    if ("true".equals(desc.getAttribute("suspending"))) {
      Logger.log("announce", "< suspending src=" + source);
      removeNeighbour(source);
      return;
    }
    processAnnounce(message);
  }
}
