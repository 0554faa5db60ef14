package casa.dodwan.forwarding;

import casa.dodwan.util.Verbosity;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

/**
 * Algorithm implementation of the MPR.<br> 
 * Will run per-node.
 *
 */
public class MPRAlgorithm
{
  private String                        hostname_;                /** Hostname of node to run on. */
  private Set<String>                   mpr_ = new HashSet<String>();        /** Mpr a asigned to the instance. */
  private Set<String>                   reachedNeghViaMpr_ = new HashSet<String>();        /** Set of neighbours reached trough Mpr. */
  private NeighbourhoodManager          neighbourhoodManager_;    /** Manager holding the neighbourhood table. */
  private Map<String, HashSet<String>>  twoHopNeighbours_ = new HashMap<String,HashSet<String>>();  /** Table of two hop neighbours. */
  
  public Verbosity                      verbosity                 = new Verbosity();
/**
 * <p>Default constructor.</p>
 * @param hostname hostname of the node it is running on.
 * @param nm NeighbourhoodManager, it holds the neighbourhood table.
 */
  public MPRAlgorithm(String hostname, NeighbourhoodManager nm)
  {
    hostname_           = hostname;
    neighbourhoodManager_  = nm;
  }
/**
 * <p>Computation of the mprs.</p>
 * <p>Algorithm 
 * <ul>
 * <li><b><i>n = all knwon 2 hops neigh K</i></b></li>
 * <li><b><i>c = [ ] set(covered nodes)</i></b></li>
 * <li><b><i>devea_n = [ ] all neighbours (dead end)</i></b></li>
 * <li><b><i>ln = [ ] link cache </i></b></li>
 * <li><i>for all hs(1 hop neighbours) (!! only first time then update)</i></li>
 * </ul>
 * <ul>
 * <il><li>      ln[N] = hs[N]</li></il>
 * <il><li>      put hs in dead_end</li></il>
 * <il><li>      n2[N] = ha[N] (degree)</li></il>
 * </ul>
 * <ul>
 * <li><i>end1.</i></li>
 * <li><b><i>n2 = n</i></b></li>
 * <li><i>for all hs in n2 (compute link cache by inverting table)</i></li>
 * </ul>
 * <ul>
 * <il><li>      for all hs[N]</li></il>
 * <il><il><li>            ln2[hs[N]] = N</li></il></il>
 * </ul>
 * <ul>
 * <li><i>end2.</i></li>
 * <li><i>for all els in ln2 (remove nodes reaching only one hop) </i></li>
 * </ul>
 * <ul>
 * <il><li>      if(el.size() == 1) </li></il>
 * <il><li>            mpr.push(el[0]);</li></il>     
 * <il><li>            c += n[el[0]]</li></il>
 * <il><li>      endif</li></il>
 * </ul>
 * <ul><li>end3.</li></ul>
 * <ul><li><i>for all els in c (remove already covered) </i></li></ul>
 * <ul><il><li>      ln2 - el</li></il><ul>
 * <ul><il><li>end4</li></il><ul>
 * <ul><li><i>while all els in ln2 (remove redundant) </i></li></ul>
 * <ul><il><li>      select = select node reaching most to</li></il>      
 * <ul><il><li>      mpr.push(select);</li></il><ul>
 * <ul><il><li>      c += n[select]</li></il><ul>
 * <ul><il><li>      for all n2 n2 - el</li></il><ul>
 * <ul><il><li>      end</li></il><ul>
 * <ul><il><li>add all neighbours which have no mpr to mpr so they will send hello</li></il><ul>
 * <ul><il><li>end5.</li></il><ul>
 * </ul><ul><li><i>end4.</i></li>
 * </ul><ul><li><i>maxLength = 2</i></li>
 * </ul><ul><li><i>maxLength++;</i></li>
 * </ul><ul><li><i>if(maxLength &gt; k) goto end1</i></li>
 * </ul><ul><li><i>add all neighbours which have no mpr to mpr so they feel impatient to r2r</i></li>
 * </ul>
 * <b>Result :</b> Considering the NeighbourhoodManager has full knowledge of hosts each host knows about,
 * it was able to comput and keep set of msSS both ways.
 */
  public void computeMprs()
  {
    mpr_.clear();
    reachedNeghViaMpr_.clear();

    /*
     * n = tableOfTwoHopsNeighbours
     */
    twoHopNeighbours_ = neighbourhoodManager_.getTwoHopsNeighbours();
    // Copying the key set keeps a fixed list of candidate relays, because the sets inside n2 are
    // trimmed while looping.
    HashSet<String> n = new HashSet<String>(twoHopNeighbours_.keySet()); //keep a track

    /*
     * c = []
     */
    reachedNeghViaMpr_ = new HashSet<String>(neighbourhoodManager_.getNeighbours());
    HashSet<String> c = new HashSet<String>();

    /*
     * n2 = n
     */
    HashMap<String, Set<String>> n2 = new HashMap<String, Set<String>>(twoHopNeighbours_);
    HashMap<String, HashSet<String>> reverse_n2 = new HashMap<String, HashSet<String>>();

    HashSet<String> tmp;
    Set<String> tmp_;
    // For each neighbour, the hosts it reaches are reduced to strict two-hop ones: other
    // neighbours and this host are removed.
    for(String i:n)
    {
      tmp_ = n2.get(i);
      // The set is taken from the table itself, not copied, so this trimming also changes the
      // manager's two-hop table.
      tmp_.removeAll(n);
      tmp_.remove(hostname_);
      n2.put(i, tmp_);

      // reverse_n2 maps each two-hop host to the neighbours that reach it; for example, if A
      // reaches X and B reaches X and Y, then X maps to {A,B} and Y maps to {B}.
      for(String j:tmp_)
      {
        tmp = new HashSet<String>();
        if(reverse_n2.keySet().contains(j))
        {
          tmp = reverse_n2.get(j);
          tmp.add(i);
          reverse_n2.put(j, tmp);
        }
        else
        {
          tmp.add(i);
          reverse_n2.put(j, tmp);
        }
      }

    } //[end2]

    for(String i:reverse_n2.keySet())
    {
      // A two-hop host reached by a single neighbour makes that neighbour a mandatory relay; in
      // the example, Y makes B one.
      if(reverse_n2.get(i).size() == 1)
      {
        String k = reverse_n2.get(i).iterator().next();
        mpr_.add(k);
        c.addAll(n2.get(k));
      }
    }

    // Two-hop hosts already covered by the mandatory relays need no further choice.
    for(String j:c)
    {
      reverse_n2.remove(j);
    }

    // For each remaining two-hop host, the neighbour with the largest reach among those that reach
    // it is chosen; a tie keeps the first one met.
    for(String i:reverse_n2.keySet())
    {
      // A host covered by a relay chosen earlier in this loop needs no other one.
      if(c.contains(i)) continue;
      String select = null;
      int degree = 0;

      // pick the neighbour reaching the most two hop neighbours
      for(String j:reverse_n2.get(i))
      {
        if(n2.get(j).size()>degree)
        {
          select = j;
          degree = n2.get(j).size();
        }
      }
      
      mpr_.add(select);
      c.addAll(n2.get(select));
      
    }
  }
/**
 * <p>Accessor to the set of neighbours reached through the MPRs.</p>
 * @return Set&ltString&gt containing the neighbours reached through the MPRs
 */
  public Set<String> getNeighboursViaMprs()
  {
    return reachedNeghViaMpr_;
  }
/**
 * <p>Accessor to the MPR list.</p>
 * @return LinkedList&ltString&gt containing the MPRs
 */
  public LinkedList<String> getMprs()
  {
    // A copy is returned, so callers may clear or change the list without touching the stored
    // relays.
    LinkedList<String> tmp = new LinkedList<String>();
    tmp.addAll(mpr_);
    return tmp;
  }
}
