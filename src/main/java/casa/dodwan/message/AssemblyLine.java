/*
 * Collects the fragments of one document into slots indexed by fragment id and counts the slots
 * still empty; the line is complete when that count reaches zero.
 */
package casa.dodwan.message;

import casa.dodwan.util.Verbosity;
import casa.dodwan.xml.XmlElement;

public class AssemblyLine
{
	// Array of document fragments.
	private Message[] fragments_;
	
	// String key enabling the assembly line to be identified.
	private String key_;
	
	private int missingFrags_;
	
	public Verbosity verbosity = new Verbosity();
	
	public AssemblyLine(String key, int nbFrags)
	{
		key_ = key;
		fragments_ = new Message[nbFrags];
		// Every slot starts missing, so a line built with zero fragments is complete at once.
		missingFrags_ = nbFrags;		
	}

	public boolean assemblyComplete()
	{
		return (missingFrags_ == 0);
	}
	
	public String getDocumentId() {
		return key_;
	}
	
	public Message getFragment(int index) {
		return fragments_[index];
	}

	public boolean containsFragment(int index) {
		// Out-of-range indexes give false here, whereas getFragment throws for them.
		if ((index >= 0) && (index < fragments_.length) && (fragments_[index] != null))
		return true;
		else return false;
	}
	
	public Message[] getFragments()
	{
		return fragments_;
	}

	public int getNbFragments()
	{
		return fragments_.length;
	}

	public int getNbMissingFragments()
	{
		return missingFrags_;
	}

	public void put(Message fragment) throws Exception
	{		
		if (verbosity.isEnabled())
			System.out.println("AssemblyLine.put(fragment)");
		
		int fragId = fragment.getDescriptor().getFragmentId();
		
		// The range and duplicate checks run before the write, so missingFrags_ drops once per
		// distinct slot and reaches zero exactly when all are filled. With 3 slots, putting ids 0
		// and 2 leaves 1 missing, and a second id 2 throws.
		if ((fragId < 0) || (fragId >= fragments_.length))
		throw new Exception("AssemblyLine.put(Message): Fragment id out of range");

		if (fragments_[fragId] != null)
		throw new Exception("AssemblyLine.put(Message): Fragment is already in assembly line");

		// Write the fragment to the line
		fragments_[fragId] = fragment;		
		missingFrags_--;
	}

	@Override
	public String toString()
	{
		return "AssemblyLine"+
		"(docId= '"+key_+"', "+
		"nbFragments= "+fragments_.length+", "+
		"nbMissing= "+missingFrags_+
		")";
	}

	public XmlElement toXmlElement()
	{
		XmlElement elt = new XmlElement("AssemblyLine");
		elt.setAttribute("documentId", key_);
		elt.setAttribute("nbFragments", String.valueOf(fragments_.length));
		elt.setAttribute("nbMissing", String.valueOf(missingFrags_));
		return elt;
	}
}
