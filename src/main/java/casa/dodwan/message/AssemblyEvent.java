package casa.dodwan.message;

import casa.dodwan.docware.Descriptor;
import casa.dodwan.util.Processor;

/**
 * Information about a message fragment assembly (obsolete).
 */
public class AssemblyEvent
{
	// The key is either the document id or the message id
	String key;

	// Number of fragments
	int nbFragments;

	// Number of fragments missing from the assembly
	int nbMissingFragments;

	// The document descriptor
	Descriptor descriptor;

	// The assembly processor
	Processor<Message> processor;

	/**
	 * Every construction prints the obsolete warning to stdout. The fields are only stored and
	 * read back by toString.
	 */
	public AssemblyEvent(String key, int nbFragments, int nbMissingFragments, Descriptor descriptor, Processor<Message> processor)
	{
		System.out.println("WARNING! CLASS AssemblyEvent IS OBSOLETE.");
		
		this.key = key;
		this.nbFragments = nbFragments;
		this.nbMissingFragments = nbMissingFragments;
		this.descriptor = descriptor;
		this.processor = processor;
	}

	@Override
	public String toString()
	{
		return "AssemblyEvent"+
		"("+
		"key="+key+", "+
		"nbFragments="+nbFragments+", "+
		"nbMissingFragments="+nbMissingFragments+", "+
		"descriptor="+descriptor+", "+
		processor+")";
	}
}
