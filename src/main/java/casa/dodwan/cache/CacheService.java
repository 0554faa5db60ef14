/*
 * Builds and runs the cache subsystem. The constructor wires one Cache into a set of message sinks
 * and registers them on a Dispatcher, and write passes each incoming message to that dispatcher
 * unless the service is suspended. The Cache is shared by the archiver, canceller, provider,
 * remover, announce receiver and announce provider. The receiver and announce provider also share
 * one Environment, which holds the local profile and the neighbour table. The MessageFilter wraps
 * the archiver with a descriptor selector, at first one matching cachable="true"; setFilter,
 * setFiltering and setProfile replace or extend that selector. Lifecycle calls keep the advertiser
 * in step with the service.
 */
package casa.dodwan.cache;

import casa.dodwan.config.DodwanEnvironment;
import casa.dodwan.docware.Catalog;
import casa.dodwan.docware.Descriptor;
import casa.dodwan.docware.DescriptorBufferizer;
import casa.dodwan.docware.DocumentMatcher;
import casa.dodwan.message.Message;
import casa.dodwan.message.MessageFilter;
import casa.dodwan.transmission.TransmissionService;
import casa.dodwan.util.Console;
import casa.dodwan.util.Dispatcher;
import casa.dodwan.util.Environment;
import casa.dodwan.util.Logger;
import casa.dodwan.util.Selector;
import casa.dodwan.util.Service;
import casa.dodwan.util.Sink;
import casa.dodwan.util.Time;
import casa.dodwan.xml.XmlElement;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Date;

public class CacheService extends Service implements Sink<Message>
{
  //%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%
  //-- CONSTRUCTORS --%%
  //%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%
  public CacheService(TransmissionService tService, File path)
    throws Exception
  {
    // The transmission service is stored first because the cache, provider, receiver and
    // advertiser built below are handed its parts, and delete later writes to its loop.
    transmissionService_ = tService;
    dispatcher           = new Dispatcher<Message>();
    cache                = new Cache(path, transmissionService_.suspendableLocalOutputSink);
    archiver             = new SmartMessageArchiver(cache);
    // Default selector: only descriptors carrying cachable="true" match. setFiltering(false)
    // rebuilds this same pattern.
    Descriptor pattern   = new Descriptor(); pattern.setAttribute("cachable", "true");
    Selector<Descriptor> selector = new DocumentMatcher<Descriptor>(pattern);
    filter               = new MessageFilter(archiver, selector);
    // The canceller is built on the filter, not on the archiver directly, and it is the first sink
    // registered on the dispatcher.
    canceller            = new MessageCanceller(cache, filter);
    dispatcher.addSink(canceller);
    provider             = new MessageProvider(transmissionService_, cache);
    dispatcher.addSink(provider);
    remover              = new MessageRemover(cache);
    dispatcher.addSink(remover);
    // This one Environment is shared by the receiver and the announce provider. setFiltering reads
    // the local profile from it, and suspend clears its neighbours.
    environment          = new Environment();
    receiver             = new AnnounceReceiver(transmissionService_.loop,
                                                cache,
                                                environment);
    dispatcher.addSink(receiver);
    announceProvider     = new AnnounceProvider(cache, provider, receiver, environment);
    advertiser           = new CacheAdvertiser(announceProvider, transmissionService_.suspendableLocalOutputSink);
    dispatcher.addSink(advertiser);

    // A null path skips the filesystem load. The load runs without flushing, so obsolete
    // descriptors are still flushed but valid ones stay on disk.
    if(path != null)
    {
      Logger.log("cache","loading from filesystem");
      load(path, false);
    }
    // -- log the cache status
    int capacity = DodwanEnvironment.getInstance().cache_capacity;
    long used    = cache.getPayloadsSize();
    int nbElts = cache.getNbElements();
    if(capacity > 0)
    {
      // Free goes negative when used exceeds capacity, e.g. capacity 1000, used 1200 gives free
      // -200 (-20%).
      long free    = capacity-used;
      // Percentages use integer division, e.g. capacity 1000 and used 255 log 25%.
      Logger.log("cache","status: nb=" + nbElts + 
                 ",capacity=" + capacity + ",used=" + used + "(" + 
                 100*used/capacity + "%),free=" + free + "(" + 
                 100*free/capacity + "%)");
    }
    else
    {
      Logger.log("cache","status: nb=" + nbElts + ",used=" + used);
    }

  }

  //%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%
  //-- ATTRIBUTES --%%
  //%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%
  public CacheAdvertiser advertiser = null;
  public AnnounceProvider announceProvider;
  public MessageArchiver  archiver;
  public Cache    cache;
  public MessageCanceller canceller;
  public Environment environment;
  /**
   * Created lazily by console() on first use and returned again on every later call.
   */
  private Console console_ = null;
  public Dispatcher<Message> dispatcher;
  public MessageFilter filter;
  public MessageProvider provider;
  public AnnounceReceiver receiver;
  public MessageRemover   remover;
  private TransmissionService transmissionService_;
  /**
   * True while the filter selectors come from the local profile. setProfile reads it to decide
   * whether a new profile pattern also becomes a selector.
   */
  private boolean filtering = false;

  //%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%
  //-- SERVICE --%%
  //%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%
  public Console console()
  {
    if(console_ == null)
      console_ = new CacheServiceConsole(this);
    return console_;
  }

  // ------------------------------------------------------------------------
  public void delete(String [] keys)
    throws Exception
  {
    // Builds a one-hop delete request stamped with a fresh document id and the current time. Its
    // payload is a catalog in XML with one descriptor per key, each carrying only documentId.
    Message request = new Message();
    Descriptor desc = new Descriptor();
    request.setDescriptor(desc);
    desc.setUniqueDocumentId();
    desc.setDate(new Date(Time.currentTimeMillis()));
    desc.setHopsToLive(1);
    desc.setServiceType("service/cache/delete");
    // For keys {"delete","k1","k2"} the catalog holds two descriptors, for k1 and k2. With a
    // single entry the catalog is empty, but the request is still sent.
    Catalog cat = new Catalog();
    // the first entry of keys is skipped
    for(int i = 1;i<keys.length;i++)
    {
      Descriptor payload = new Descriptor();
      payload.setAttribute("documentId",keys[i]);
      cat.addDocument(payload);
    }
    ByteArrayOutputStream baoStr = new ByteArrayOutputStream();
    PrintStream pStr = new PrintStream(baoStr);
    cat.toXml(pStr,"");
    // Closing the print stream flushes it, so toByteArray below sees the whole XML.
    pStr.close();
    byte[] payload = baoStr.toByteArray();
    request.setPayload(payload);
    // The request is written to the transmission loop, not through this service's write, so the
    // suspended check there does not apply to it.
    transmissionService_.loop.write(request);
  }
  // ------------------------------------------------------------------------
  public void disable()
  {
    if(verbosity.isEnabled())
    {
      System.out.println("CacheService.disable()");
    }
    // Disabling an already disabled service changes nothing. Otherwise the service is disabled
    // first and its advertiser after it.
    if(isEnabled())
    {
      super.disable();
      advertiser.disable();
    }
    else
    {
      if(verbosity.isEnabled())
      {
        System.out.println("  Failure: this service is not enabled");
      }
    }
  }
  // ------------------------------------------------------------------------
  public void enable()
  {
    if(verbosity.isEnabled())
    {
      System.out.println("CacheService.enable()");
    }
    // The advertiser is enabled before the service, the reverse of the order in disable.
    if(!isEnabled())
    {
      advertiser.enable();
      super.enable();
    }
    else
    {
      if(verbosity.isEnabled())
      {
        System.out.println("  Failure: this service is already enabled");
      }
    }
  }
  // ------------------------------------------------------------------------
  public void load(File path, boolean flush)
    throws Exception
  {
    if(verbosity.isEnabled())
    {
      System.out.println("CacheService.load(" + path.getAbsoluteFile() + ")");
    }
    // -- load all descriptors found in directory or in file
    File dir = new File(path, "descriptors");
    File[] files;
    // When path has no descriptors subdirectory, path/descriptors itself is tried as a single
    // descriptor file.
    if(dir.isDirectory())
    {
      files = dir.listFiles();
    }
    else
    {
      files = new File[1];
      files[0] = dir;
    }
    DescriptorBufferizer bufferizer = new DescriptorBufferizer();
    // One timestamp serves the whole pass, so every descriptor is judged against the same instant.
    long now = Time.currentTimeMillis();
    for(int i = 0; i < files.length; i++)
    {
      File file = files[i];
      if(verbosity.isEnabled())
      {
        System.out.println("Loading " + file.getAbsoluteFile());
      }
      // Any exception from reading, loading or flushing is caught per file, so one bad file does
      // not stop the rest.
      try
      {
        Descriptor desc     = bufferizer.fromFile(file);
        String key          = desc.getDocumentId();
        boolean obsolete    = false;
        Date deadline       = desc.getDeadline();
        if(deadline != null)
        {
          long lifetime = deadline.getTime() - now;
          // A deadline at or before now makes the entry obsolete, e.g. a deadline equal to now
          // gives lifetime 0 and the entry is discarded. A descriptor without a deadline is never
          // obsolete here.
          obsolete      = (lifetime <= 0);
        }
        String status = desc.getAttribute("cancelled");
        // The cancelled flag only changes the log line; cancelled descriptors are still loaded.
        boolean cancelled = (status != null) && status.equals("true");
        if(!obsolete)
        {
          Logger.log("cache","load " + key + (cancelled?" (cancelled)":""));
          cache.load(key, desc);
        }
        else
        {
          Logger.log("cache","discard " + key + " (obsolete)");
          if(verbosity.isEnabled())
          {
            System.out.println("  Obsolete");
          }
        }
        // Obsolete entries are flushed even when flush is false. Valid ones are flushed only on
        // request.
        if(flush || obsolete)
        {
          if(verbosity.isEnabled())
          {
            System.out.println("  Flushing " + key);
          }
          flush(path, key);
        }
      }
      catch(Exception e)
      {
        // --- not a valid descriptor
        if(verbosity.isEnabled())
        {
          System.out.println("  Failure");
        }
      }
    }
  }
  // ------------------------------------------------------------------------
  private void flush(File path, String key)
  {
    if(verbosity.isEnabled())
    {
      System.out.println("CacheService.flush(" + path.getAbsoluteFile() + 
                         ", " + key + ")");
    }
    // A key already in the cache, such as a valid entry just loaded, is removed through the cache,
    // and the method returns without touching the files itself. Only keys absent from the cache,
    // such as obsolete ones, have their descriptor and payload files deleted directly under path.
    if(cache.contains(key))
    {
      try
      {
        cache.remove(key);
      }
      catch(Exception e) {}
      return;
    }
    File file;
    try
    {
      File dpath = new File(path, "descriptors");
      file = new File(dpath, key);        
      file.delete();
    }
    catch(Exception e) {}
    try
    {
      File ppath = new File(path, "payloads");
      file = new File(ppath, key);
      file.delete();
    }
    catch(Exception e) {}
  }
  // ------------------------------------------------------------------------
  public void resume()
  {
    if(verbosity.isEnabled())
    {
      System.out.println("CacheService.resume()");
    }
    // Resume is refused on a disabled service. Otherwise the service resumes before its
    // advertiser.
    if(isEnabled())
    {
      super.resume();
      advertiser.resume();
    }
    else
    {
      if(verbosity.isEnabled())
      {
        System.out.println("  Failure: this service is disabled");
      }
    }
  }
  // ------------------------------------------------------------------------
  public void setFiltering(boolean on)
  {
    filtering = on;
    if(on)
    {
      // When on, the first profile pattern replaces the current selector and the rest are added,
      // e.g. a profile {A,B} gives selectors A and B. An empty profile leaves the current selector
      // in place. Profile patterns are used as they are, without the cachable attribute that
      // setFilter adds.
      boolean first = true;
      for(Descriptor desc: environment.getLocalProfile())
      {
        if(first)
        {
          filter.setSelector(new DocumentMatcher<Descriptor>(desc));
          first = false;
        }
        else
        {
          filter.addSelector(new DocumentMatcher<Descriptor>(desc));
        }
      }
    }
    else
    {
      // Off restores the cachable="true" selector built in the constructor, dropping any profile
      // selectors.
      Descriptor cachablePattern = new Descriptor(); cachablePattern.setAttribute("cachable", "true");
      Selector<Descriptor> cachableSelector = new DocumentMatcher<Descriptor>(cachablePattern);
      filter.setSelector(cachableSelector);      
    }
  }
  // ------------------------------------------------------------------------
  public void setFilter(Descriptor pattern) 
    throws Exception
  {
    // ---- make sure pattern includes the cachable attribute!!!
    Descriptor cachablePattern = new Descriptor(pattern); cachablePattern.setAttribute("cachable", "true");
    if(verbosity.isEnabled())
    {
      System.out.println("CacheService.setFilter(" + cachablePattern + ")");
    }
    Selector<Descriptor> cachableSelector = new DocumentMatcher<Descriptor>(cachablePattern);
    // Replaces the current selector, including any profile selectors added while filtering was on.
    filter.setSelector(cachableSelector);
  }

  // ------------------------------------------------------------------------
  public void setProfile (Descriptor pattern) throws Exception
  {
    if(verbosity.isEnabled())
    {
      System.out.println("CacheService.setProfile(" + pattern + ")");
    }
    // The pattern is always recorded in the profile, so a later setFiltering(true) picks it up
    // even when filtering is off now.
    environment.addToLocalProfile(pattern);
    if(filtering)
    {
      filter.addSelector(new DocumentMatcher<Descriptor>(pattern));
    }
  }
  // ------------------------------------------------------------------------
  public void setVerbosity(int level)
  {
    // Level 0 silences the service and each listed component; any other level, negative ones
    // included, turns them all on. The filter and the dispatcher are not touched.
    switch(level)
    {
     case 0: // --- OFF
       verbosity.disable();
       cache.verbosity.disable();
       advertiser.verbosity.disable();
       archiver.verbosity.disable();
       provider.verbosity.disable();
       announceProvider.verbosity.disable();
       receiver.verbosity.disable();
       canceller.verbosity.disable();
       remover.verbosity.disable();
       break;
     default: // --- ON
       verbosity.enable();
       cache.verbosity.enable();
       advertiser.verbosity.enable();
       archiver.verbosity.enable();
       provider.verbosity.enable();
       announceProvider.verbosity.enable();
       receiver.verbosity.enable();
       canceller.verbosity.enable();
       remover.verbosity.enable();
       break;
    }
    // Printed whatever the new level is.
    System.out.println("CacheService.setVerbosity(" + level + ")");
  }
  // ------------------------------------------------------------------------
  public void suspend()
  {
    if(verbosity.isEnabled())
    {
      System.out.println("CacheService.suspend()");
    }
    // Suspending also empties the neighbour list in the shared environment, so it holds no
    // neighbours until new ones are recorded.
    if(isEnabled())
    {
      super.suspend();
      advertiser.suspend();
      environment.clearNeighbours();
    }
    else
    {
      if(verbosity.isEnabled())
      {
        System.out.println("  Failure: this service is disabled");
      }
    }
  }
  // ------------------------------------------------------------------------
  public XmlElement toXmlElement()
  {
    // Only the enabled and suspended flags are exported.
    XmlElement elt = new XmlElement("CacheService");
    elt.setAttribute("isEnabled", String.valueOf(isEnabled()));
    elt.setAttribute("isSuspended", String.valueOf(isSuspended()));
    return elt;
  }
  // ------------------------------------------------------------------------
  public void write(Message doc)
    throws Exception
  {
    if(verbosity.isEnabled())
    {
      String key = doc.getKey();
      System.out.println("CacheService.write('" + key + "')");
    }
    // ------- messages are dropped while the service is suspended
    if(isSuspended())
    {
      if(verbosity.isEnabled())
      {
        System.out.println("  This service is suspended. Aborting...");
      }
      return;
    }
    // The dispatcher holds the five sinks registered in the constructor: canceller, provider,
    // remover, announce receiver and advertiser.
    dispatcher.write(doc);
  }
}
