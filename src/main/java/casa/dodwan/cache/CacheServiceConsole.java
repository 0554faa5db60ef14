/*
 * Text console for the cache service. processCommand picks a handler from the prefix of the first
 * word. Each handler checks the argument count, prints the help text on a mismatch, and then calls
 * the service or reaches directly into its public components such as the cache, advertiser,
 * provider and environment. Handlers receive the whole word array with the command word at index
 * 0, and report failures on the given stream instead of throwing. Values changed by the set
 * command go into the global DodwanEnvironment instance, so they affect every user of it, not only
 * this service. The standalone resume, suspend and source methods instead expect arrays holding
 * only their operands.
 */
package casa.dodwan.cache;

import casa.dodwan.config.DodwanEnvironment;
import casa.dodwan.docware.Descriptor;
import casa.dodwan.docware.Payload;
import casa.dodwan.message.Message;
import casa.dodwan.message.MessageBufferizer;
import casa.dodwan.util.ArgumentNotFoundException;
import casa.dodwan.util.ArgumentParsing;
import casa.dodwan.util.ArgumentParsingException;
import casa.dodwan.util.Command;
import casa.dodwan.util.Console;
import casa.dodwan.util.Environment;
import casa.dodwan.util.Host;
import casa.dodwan.util.Time;
import casa.dodwan.xml.XmlAttributeParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.PrintStream;
import java.util.Collection;
import java.util.Date;

public class CacheServiceConsole extends Console 
{
  // -------------------------- attributes ----------------------------------
  public CacheService cacheService_;
  
  // ------------------------- constructor ----------------------------------  
  public CacheServiceConsole(CacheService cacheService)
  {
    cacheService_ = cacheService;
    prompt_       = "cache% ";    
  }
  // ------------------------- constructor ----------------------------------  
  public CacheServiceConsole(String prompt, CacheService cacheService)
  {
    // Lets the caller choose the prompt; the other constructor fixes it to "cache% ".
    cacheService_ = cacheService;
    prompt_       = prompt;    
  }
  // -------------------------- methods -------------------------------------
  public void cacheAdvertise(String[] arguments, 
                             PrintStream out)
  {
    // Only the bare command is accepted; any operand prints help instead of advertising.
    if(arguments.length != 1)
    {
      help("  ", out);
      return;
    }
    try
    {
      cacheService_.advertiser.proceed();
    }
    catch (Exception e)
    {
      out.println(e);
    }    
  }
  // ------------------------------------------------------------------------    
  public void cacheDisable(String[] arguments, PrintStream out)
  {
    // The length check matters only for direct calls, since processCommand never passes an empty
    // array. With the command word alone, the whole service is disabled. Otherwise each operand
    // starting with a disables the advertiser, each starting with f turns filtering off, and other
    // operands are ignored, e.g. 'disable adv filter' does both and leaves the service itself
    // enabled.
    if(arguments.length < 1)
    {
      help("  ", out);
    }
    else
    {
      if(arguments.length == 1)
      {
        cacheService_.disable();
      }
      else
      {
        for(int i = 1; i < arguments.length; i++)
        {
          if(arguments[i].startsWith("a"))
          {
            cacheService_.advertiser.disable();
          }
          if(arguments[i].startsWith("f"))
          {
            cacheService_.setFiltering(false);
          }
        }
      }
    }
  }
  // ------------------------------------------------------------------------    
  public void cacheEnable(String[] arguments, PrintStream out)
  {
    // Mirror of cacheDisable. An operand starting with f turns filtering on, which rebuilds the
    // filter selectors from the local profile.
    if(arguments.length < 1)
    {
      help("  ", out);
    }
    else
    {
      if(arguments.length == 1)
      {
        cacheService_.enable();
      }
      else
      {
        for(int i = 1; i < arguments.length; i++)
        {
          if(arguments[i].startsWith("a"))
          {
            cacheService_.advertiser.enable();
          }
          if(arguments[i].startsWith("f"))
          {
            cacheService_.setFiltering(true);
          }
        }
      }
    }
  }
  // ------------------------------------------------------------------------
  private String humanReadable(long value)
  {
    // Truncates to whole units in steps of 1024, e.g. 1536 gives 1kB and 3145729 gives 3MB.
    // Negative values, such as negative free space, fall through to bytes.
    if(value >= 1024*1024)
    {
      return String.valueOf(value/(1024*1024))+"MB";
    }
    if(value >= 1024)
    {
      return String.valueOf(value/1024)+"kB";
    }
    return String.valueOf(value)+"B";
  }
  // ------------------------------------------------------------------------    
  public void cacheKeys(String[] arguments, PrintStream out)
  {
    if(arguments.length != 1)
    {
      help("  ", out);
      return;
    }
    // Passing the same one-word array keeps cacheStatus from printing help.
    cacheStatus(arguments,out); // print status first
    long used = cacheService_.cache.getPayloadsSize();
    long now  = Time.currentTimeMillis();
    out.println("\nLifetime\tSize\tDocument keys\n");
    for(String key: cacheService_.cache.getKeys())
    {
      Descriptor desc = cacheService_.cache.getDescriptor(key);
      long size = cacheService_.cache.getPayloadSize(key);
      // Subtracting each key's payload size from the cached total should reach zero. Anything left
      // over means the per-key sizes and the total disagree, and the warning below is printed.
      used -= size;
      Date deadline = desc.getDeadline();
      // -1 marks a missing deadline and is printed as --:--:--. A past deadline gives a negative
      // lifetime, which is handed to to_hh_mm_ss.
      long lifetime = -1;
      if(deadline != null)
      {
        lifetime = (deadline.getTime() - now);
      }
      out.println((lifetime == -1 ? "--:--:--" :
                   XmlAttributeParser.to_hh_mm_ss(lifetime)) + "\t" + 
                  size + "\t" + 
                  key);
    }
    if(used != 0)
    {
      out.println("\n\nUh oh! Invalid cache size...");
    }
  }
  // ------------------------------------------------------------------------    
  public void cacheEnvironment(String[] arguments, PrintStream out)
  {
    // Arguments are ignored. Each row shows a host id, its cid and pid, its number of ckeys, its
    // expected/available counts and the seconds since its last announce; the local host has no
    // expected count.
    Environment env = cacheService_.environment;
    Host localHost = env.getLocalHost();
    Collection<Host> neighbours = env.getNeighbours();
    long now = Time.currentTimeMillis();
    out.println("Id\tcid\tpid\tcats\texp/avail\telapsed\n");
    // Elapsed time is truncated to whole seconds, e.g. 2500 ms shows 2.
    out.println(localHost.id + "\t" +
                localHost.cid + "\t" +
                localHost.pid + "\t" +
                localHost.ckeys.size() + "\t" +
                "--/" + localHost.available.size() + "\t\t" +
                ((now-localHost.lastAnnounce)/1000)+"     (local host)");
    for(Host neigh: neighbours)
    {
      out.println(neigh.id + "\t" +
                  neigh.cid + "\t" +
                  neigh.pid + "\t" +
                  neigh.ckeys.size() + "\t" +
                  neigh.expected.size() + "/" + neigh.available.size() + "\t\t" +
                  (now - neigh.lastAnnounce)/1000);
    }
    out.println("\n"+env.expected.size() + " messages are expected from neighbours\n");            
  }
  // ------------------------------------------------------------------------    
  public void cacheLoad(String[] arguments, PrintStream out)
  {
    if(arguments.length <=1)
    {
      help("  ", out);
    }
    else
    { 
      // Without -flush, paths start after the command word; with it, only words after -flush are
      // loaded. For example, 'load -flush a b' loads and flushes a and b, while in 'load a -flush
      // b' only b is loaded.
      int idx = ArgumentParsing.searchIndex("-flush",arguments);
      boolean flush = (idx !=-1);
      if(! flush) { idx=0; }
      for(int i = idx + 1; i < arguments.length; i++)
      {
        try
        {
          String name = arguments[i];
          out.println("Loading the document stored in file " + name);
          // Each path is loaded on its own, so a failure prints the exception and the next path is
          // still tried.
          cacheService_.load(new File(name), flush);
        }
        catch(Exception e)
        {
          out.println(e);
        }
      }
    }
  }
  // ------------------------------------------------------------------------    
  public void cacheRemove(String[] arguments, PrintStream out)
  {
    // Removes directly from the local cache one key at a time. A failing key prints a message and
    // the loop moves on.
    if(arguments.length == 1)
    {
      help("  ", out);
    }
    else
    {
      out.println("remove");
      for(int i = 1; i < arguments.length; i++)
      {
        try
        {
          cacheService_.cache.remove(arguments[i]);
        }
        catch(Exception e)
        {
          out.println("  Failed to remove document " + arguments[i] + 
                      " from cache");
        }
      }
    }
  }
  // ------------------------------------------------------------------------    
  public void cacheCancel(String[] arguments, PrintStream out)
  {
    // Cancels directly through the cache one key at a time, reporting each key that fails.
    if(arguments.length == 1)
    {
      help("  ", out);
    }
    else
    {
      out.println("cancel");
      for(int i = 1; i < arguments.length; i++)
      {
        try
        {
          cacheService_.cache.cancel(arguments[i]);
        }
        catch(Exception e)
        {
          out.println("  Failed to cancel document " + arguments[i]);
        }
      }
    }
  }
  // ------------------------------------------------------------------------    
  public void cacheResume(String[] arguments, PrintStream out)
  {
    if(arguments.length != 1)
    {
      help("  ", out);
      return;
    }
    cacheService_.resume();
  }
  // ------------------------------------------------------------------------    
  public void cacheSave(String[] arguments, PrintStream out)
  {
    // Needs exactly a key and a file name. The saved message combines the cached descriptor and
    // the payload bytes, so a key missing either one is reported as not found.
    if(arguments.length != 3)
    {
      help("  ", out);
      return;
    }
    String key   = arguments[1];
    String fname = arguments[2];
    Descriptor desc = cacheService_.cache.getDescriptor(key);
    Payload payload = cacheService_.cache.getPayload(key);
    if((desc != null) && (payload != null))
    {
      Message message = new Message(desc,payload.getBytes());
      try
      {
        new MessageBufferizer().toFile(message,fname);
      }
      catch(Exception e)
      {
        out.println("Could not save document in file '" + fname + "'");
      }
    }
    else
    {
      out.println("Could not find document '" + key + "' in local cache");
    }
  }
  // ------------------------------------------------------------------------    
  public void cacheSet(String[] arguments, PrintStream out)
  {
    // At least one option with its value is required. Each of -p, -t and -c is optional and
    // skipped when absent. -p sets the provider's postpone delay, while -t and -c go into the
    // global environment.
    if(arguments.length < 3)
    {
      help("  ", out);
    }
    else
    {
      try
      {
        try
        {
          long postponeDelay = ArgumentParsing.search_hh_mm_ss("-p",arguments);
          cacheService_.provider.setPostponeDelay(postponeDelay);
        }
        catch(ArgumentNotFoundException e)
        {
        }
        try
        {
          long period = ArgumentParsing.searchLong("-t",arguments);
          DodwanEnvironment.getInstance().announce_period = period;
        }
        catch(ArgumentNotFoundException e)
        {
        }
        try
        {
          int capacity = ArgumentParsing.searchInt("-c",arguments);
          DodwanEnvironment.getInstance().cache_capacity = capacity;
        }
        catch(ArgumentNotFoundException e)
        {
        }
      }
      catch(ArgumentParsingException e)
      {
        // Reached on a malformed value. Options earlier in the order -p, -t, -c have already been
        // applied, e.g. a bad -c value keeps the -p and -t already set.
        Command.parsingException(e);
        return;
      }
      catch(Exception e)
      {
        out.println(e);
      }
    }    
  }
  // ------------------------------------------------------------------------    
  public void cacheSetFilter(String[] arguments, PrintStream out)
  {
    String descString = null;
    try
    {
      // -desc is required; without it the missing-argument report is printed and nothing changes.
      // Its attribute string becomes a descriptor for setFilter, which adds cachable="true" and
      // replaces the current selector.
      descString = ArgumentParsing.searchString("-desc",arguments);
      cacheService_.setFilter(Descriptor.fromAttributes(descString));
    }
    catch(ArgumentNotFoundException e)
    {
      Command.missingArgument(e);
      return;
    }
    catch(ArgumentParsingException e)
    {
      Command.parsingException(e);
      return;
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
  }
  // ------------------------------------------------------------------------
  public void cacheSetProfile(String[] arguments, PrintStream out)
  {
    String descString = null;
    try
    {
      // Parsed the same way as in cacheSetFilter, but the descriptor joins the local profile and
      // becomes a selector only while filtering is on.
      descString = ArgumentParsing.searchString("-desc",arguments);
      cacheService_.setProfile(Descriptor.fromAttributes(descString));
    }
    catch(ArgumentNotFoundException e)
    {
      Command.missingArgument(e);
      return;
    }
    catch(ArgumentParsingException e)
    {
      Command.parsingException(e);
      return;
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
  }
  // ------------------------------------------------------------------------
  public void cacheShow(String[] arguments, PrintStream out)
  {
    // Unknown keys are skipped silently; only the descriptors found are printed.
    if(arguments.length <= 1)
    {
      help("  ", out);
    }
    else
    {
      out.println("show");
      for(int i = 1; i < arguments.length; i++)
      {
        Descriptor desc = cacheService_.cache.getDescriptor(arguments[i]);
        if(desc != null)
        {
          out.println("Descriptor: " + desc);
        }
      }
    }
  }
  // ------------------------------------------------------------------------    
  public void cacheStatus(String[] arguments, PrintStream out)
  {
    if(arguments.length != 1)
    {
      help("  ", out);
      return;
    }
    // Same figures as the service's startup log, with sizes in readable units. For example,
    // capacity 2048 and used 512 print 2kB total, 512B used (25%), 1kB free (75%).
    int capacity = DodwanEnvironment.getInstance().cache_capacity;
    long used    = cacheService_.cache.getPayloadsSize();
    int nbElts   = cacheService_.cache.getNbElements();
    if(capacity > 0)
    {
      long free    = capacity-used;
      out.println("\nCache: " + nbElts + " msgs, " + 
                  humanReadable(capacity) +
                  " total, " + humanReadable(used) + " used (" + 
                  100*used/capacity + "%), " + humanReadable(free) +
                  " free (" + 100*free/capacity + "%)");
    }
    else
    {
      out.println("\nCache: " + nbElts + " msgs, " + humanReadable(used) + 
                  " used");
    }
  }
  // ------------------------------------------------------------------------    
  public void cacheSuspend(String[] arguments, PrintStream out)
  {
    if(arguments.length != 1)
    {
      help("  ", out);
      return;
    }
    cacheService_.suspend();
  }
  // ------------------------------------------------------------------------    
  public void cacheVerbosity(String[] arguments, PrintStream out)
  {
    if(arguments.length != 2)
    {
      help("  ", out);
      return;
    }
    // -1 stands for a failed parse, so an unparsable or negative level leaves verbosity unchanged.
    // Any level from 1 up enables it, and 0 disables it.
    int level = -1;
    try
    {
      level = Integer.parseInt(arguments[1]);
    }
    catch(Exception e)
    {
      out.println("Could not parse verbosity level");
    }
    if(level >= 0)
    {
      cacheService_.setVerbosity(level);
    }
  }
  // ------------------------------------------------------------------------    
  public void help(String offset, PrintStream out)
  {
    // offset is prefixed to every line, so callers can indent the whole text.
    out.println(offset + "[ena]ble / [d]isable\n" +
                offset + "[su]spend / [res]ume\n" +
                offset + "[st]atus\n" +
                offset + "[v]erbosity <level>\n" +
                offset + "[k]eys\n" +
                offset + "[sh]ow <docId>+\n" +
                offset + "[env]ironment\n" +
                offset + "[c]ancel <docId>+\n" +
                offset + "[rem]ove <docId>+\n" +
                offset + "[se]t <-c capacity> <-t seconds>\n" +
                offset + "[fi]lter <-s source> <-d destination>\n" + 
                offset + "[n]eighbourhood [e]nable / [d]isable / [su]spend / [res]ume\n" +
                offset + "[p]rofile <-s source> <-d destination>\n" + 
                offset + "[l]oad <-flush> [file|dir]+\n" + 
                offset + "[sa]ve [docId] [file]\n" + 
                offset + "[a]dvertise");
  }
  // ------------------------------------------------------------------------    
  public void processCommand(String[] arguments, 
                             BufferedReader reader, 
                             PrintStream out)
  {
    // Prefixes are tested in order and the first match wins. Any word starting with a, c, f, k, h,
    // l, v or p goes straight to that command, while di, ena and env, rem and res, and sa, se, sh,
    // st and su tell apart commands that share a first letter. Anything else prints Unknown
    // command and the help text.
    if(arguments.length < 1)
    {
      help("  ", out);
    }
    else
    {
      if(arguments[0].startsWith("a"))
      {
        cacheAdvertise(arguments,out);
      }
      else if(arguments[0].startsWith("c"))
      {
        cacheCancel(arguments,out);
      }
      else if(arguments[0].startsWith("di"))
      {
        cacheDisable(arguments,out);
      }
      else if(arguments[0].startsWith("ena"))
      {
        cacheEnable(arguments, out);
      }
      else if(arguments[0].startsWith("env"))
      {
        cacheEnvironment(arguments, out);
      }
      else if(arguments[0].startsWith("f"))
      {
        cacheSetFilter(arguments, out);
      }
      else if(arguments[0].startsWith("k"))
      {
        cacheKeys(arguments,out);
      }
      else if(arguments[0].startsWith("h"))
      {
        out.println("Cache Service: Command Set\n");
        help("  ", out);
      }
      else if(arguments[0].startsWith("l"))
      {
        cacheLoad(arguments,out);
      }
      else if(arguments[0].startsWith("v"))
      {
        cacheVerbosity(arguments,out);
      }
      else if(arguments[0].startsWith("p"))
      {
        cacheSetProfile(arguments,out);
      }
      else if(arguments[0].startsWith("rem"))
      {
        cacheRemove(arguments,out);
      }
      else if(arguments[0].startsWith("res"))
      {
        cacheResume(arguments,out);
      }
      else if(arguments[0].startsWith("sa"))
      {
        cacheSave(arguments,out);
      }
      else if(arguments[0].startsWith("se"))
      {
        cacheSet(arguments,out);
      }
      else if(arguments[0].startsWith("sh"))
      {
        cacheShow(arguments,out);
      }
      else if(arguments[0].startsWith("st"))
      {
        cacheStatus(arguments,out);
      }
      else if(arguments[0].startsWith("su"))
      {
        cacheSuspend(arguments,out);
      }
      else
      {
        out.println("Unknown command");
        help("  ", out);
      }
    }
  }
  // ------------------------------------------------------------------------    
  public void resume(String[] arguments, PrintStream out)
  {
    // Unlike cacheResume, this expects an empty array, with no command word.
    if(arguments.length != 0)
    {
      help("  ", out);
      return;
    }
    cacheService_.resume();
  }
  // ------------------------------------------------------------------------    
  public void source(String[] arguments, PrintStream out)
  {
    if(arguments.length != 1)
    {
      help("  ", out);
      return;
    }
    // The single operand is taken as the name of the command file handed to parseCommandFile.
    parseCommandFile(arguments[0], out);
  }
  // ------------------------------------------------------------------------    
  public void suspend(String[] arguments, PrintStream out)
  {
    // Expects an empty array, as resume does.
    if(arguments.length != 0)
    {
      help("  ", out);
      return;
    }
    cacheService_.suspend();
  }
}
