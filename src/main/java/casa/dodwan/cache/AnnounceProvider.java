package casa.dodwan.cache;

import casa.dodwan.config.DodwanEnvironment;
import casa.dodwan.docware.Catalog;
import casa.dodwan.docware.Descriptor;
import casa.dodwan.docware.KeyList;
import casa.dodwan.message.Message;
import casa.dodwan.util.Environment;
import casa.dodwan.util.Host;
import casa.dodwan.util.SystemEnvironment;
import casa.dodwan.util.Time;
import casa.dodwan.util.Verbosity;
import casa.dodwan.xml.XmlAttributeParser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Makes the announces of this host's catalog: the keys of the cached documents that are not
 * cancelled. The catalog goes out as one or more announces, each with its own id (aid) and all
 * naming the aids of the catalog, which stay the same until the catalog changes.
 */
public class AnnounceProvider {

  //----------------------------------------------------------attributes

  /** Number of keys an announce holds at most. */
  private static final int KEYS_PER_ANNOUNCE = 100;

  /** Announces of the current catalog, by aid. */
  private Map<String, Message> announces_ = new LinkedHashMap<String, Message>();
  /** Cache. */
  private Cache cache_;
  /** Keys of the current catalog. */
  private Set<String> catalog_ = null;
  /** Neighbours, and this host. */
  private Environment environment_;
  /** Provider of the documents, reset at each announce. */
  private MessageProvider provider_;
  /** Receiver of the neighbours' announces. */
  private AnnounceReceiver receiver_;
  /** Verbosity. */
  public Verbosity verbosity = new Verbosity();

  //----------------------------------------------------------constructor

  public AnnounceProvider(final Cache cache, final MessageProvider provider,
                          final AnnounceReceiver receiver, final Environment environment) {
    cache_ = cache;
    provider_ = provider;
    receiver_ = receiver;
    environment_ = environment;
  }

  //----------------------------------------------------------announce

  /**
   * Builds an announce with its own id, holding the given keys or, for null, no catalog.
   */
  private Message announce(final Set<String> keys) {
    Descriptor desc = new Descriptor();
    // The fresh document id of each announce is its aid, the key it is stored under in announces_.
    desc.setUniqueDocumentId();
    desc.setSource(SystemEnvironment.host);
    // One hop: an announce reaches the direct neighbours only.
    desc.setHopsToLive(1);
    desc.setServiceType("service/cache/announce");
    // The receiver stores this number in its Host for this node.
    desc.setAttribute("cid", String.valueOf(environment_.getLocalHost().cid));
    // With no keys the announce has no payload, which AnnounceReceiver.keys reads as an empty set.
    if (keys == null) {
      return new Message(desc);
    }
    Catalog cat = new Catalog();
    cat.addDocument(new KeyList(keys));
    return new Message(desc, cat.toBytes());
  }

  //----------------------------------------------------------getAnnounce

  /**
   * Returns the announce of the current catalog with the given aid, or null.
   */
  public synchronized Message getAnnounce(final String aid) {
    return announces_.get(aid);
  }

  //----------------------------------------------------------getAnnounces

  /**
   * Called every announce period: forgets the neighbours silent for three periods, resets the
   * document provider and returns the announces of the catalog, made anew if it changed.
   */
  public synchronized Collection<Message> getAnnounces() {
    long now = Time.currentTimeMillis();
    // With the default announce_period of 10 seconds, a neighbour is forgotten after 30000 ms
    // without an announce.
    long silence = 3 * DodwanEnvironment.getInstance().announce_period * 1000L;
    // Iterates over a copy because removeNeighbour changes the environment's neighbours inside the
    // loop.
    for (Host host : new ArrayList<Host>(environment_.getNeighbours())) {
      if (now - host.lastAnnounce > silence) {
        receiver_.removeNeighbour(host.id);
      }
    }
    provider_.reset();

    Set<String> keys = new HashSet<String>();
    for (String key : cache_.getKeys()) {
      Descriptor desc = cache_.getDescriptor(key);
      // Keys whose descriptor is gone, and cancelled documents, stay out of the catalog.
      if ((desc != null) && !"true".equals(desc.getAttribute("cancelled"))) {
        keys.add(key);
      }
    }
    Host local = environment_.getLocalHost();
    // catalog_ starts null, so the first call always builds the announces; afterwards cid and the
    // aids change only when the set of keys does.
    if (!keys.equals(catalog_)) {
      catalog_ = keys;
      local.cid++;
      List<String> list = new ArrayList<String>(keys);
      announces_.clear();
      int i = 0;
      // do-while so that an empty catalog still gives one announce with an empty key list; 250
      // keys give announces of 100, 100 and 50 keys.
      do {
        Message announce = announce(new HashSet<String>(
            list.subList(i, Math.min(i + KEYS_PER_ANNOUNCE, list.size()))));
        announces_.put(announce.getKey(), announce);
        i += KEYS_PER_ANNOUNCE;
      } while (i < list.size());
      // Every aid is known only once the loop ends, and each announce must name all of them.
      for (Message announce : announces_.values()) {
        announce.getDescriptor().setAttributeSet("aids", announces_.keySet());
      }
      if (verbosity.isEnabled()) {
        System.out.println("AnnounceProvider: catalog " + local.cid + " in "
                           + XmlAttributeParser.toString(announces_.keySet(), ","));
      }
    }
    // The local host is refreshed on every call, changed catalog or not.
    local.ckeys = new HashSet<String>(announces_.keySet());
    local.available = keys;
    local.lastAnnounce = now;
    return new ArrayList<Message>(announces_.values());
  }

  //----------------------------------------------------------getShortAnnounce

  /**
   * Returns an announce that names the aids of the catalog without keys.
   */
  public synchronized Message getShortAnnounce() {
    // Has its own fresh id, which is not among the aids and is not kept in announces_.
    Message announce = announce(null);
    announce.getDescriptor().setAttributeSet("aids", announces_.keySet());
    return announce;
  }
}
