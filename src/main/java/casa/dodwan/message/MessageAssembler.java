/*
 * Reassembles fragmented messages. write drops fragments of documents already finished, and
 * processFragment validates each fragment, files it in the assembly line for its original document
 * id and reports it to the listener. When a line fills, its fragments are joined into one message
 * that goes to the processor and the listener. The line's map entry then becomes null so that
 * later fragments of that document are dropped, which means the map holds both open lines and
 * these null markers.
 */
package casa.dodwan.message;

import casa.dodwan.docware.Descriptor;
import casa.dodwan.pubsub.PubSubListener;
import casa.dodwan.util.Logger;
import casa.dodwan.util.Processor;
import casa.dodwan.util.Sink;
import casa.dodwan.util.Verbosity;
import casa.dodwan.xml.XmlElement;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class MessageAssembler implements Sink<Message>
{
	/**
	 * Maps a document id to its open line, or to null once the document is complete; entries are
	 * never removed.
	 */
	private Map<String,AssemblyLine> map_;

	private Processor<Message> processor_;
	
	private PubSubListener listener_ = null;

	public Verbosity verbosity = new Verbosity();

	public MessageAssembler(Processor<Message> processor, PubSubListener listener)
	{
		this.map_ = new HashMap<String,AssemblyLine>();
		this.processor_ = processor;
		this.listener_ = listener;
	}

	/**
	 * Counts the null entries of completed documents too; toXmlElement subtracts them.
	 */
	public int getNbDocuments()
	{
		return map_.size();
	}

	public Processor<Message> getProcessor()
	{
		return processor_;
	}
	
	public Collection<AssemblyLine> getAssemblyLines()
	{
		return map_.values();
	}


	private void processFragment(Message fragment) throws Exception
	{
		if (verbosity.isEnabled())
			System.out.println("  Processing a fragment");
	
		AssemblyLine assemblyLine = null;

		// Get the fragment's document fragmentation information
		String docId    = fragment.getDescriptor().getOriginalDocumentId();
		int   nbFrags  = fragment.getDescriptor().getNbFragments();
		int   fragId   = fragment.getDescriptor().getFragmentId();

		// The original document id is required
		if (docId == null)
		{
			if (verbosity.isEnabled())
				System.out.println("  Abort: the original document id is missing");
			return;
		}

		// The fragmentation information must be consistent
		if ((nbFrags <= 0) || (fragId < 0) || (fragId >= nbFrags))
		{
			if (verbosity.isEnabled())
				System.out.println("  Abort: invalid fragmentation information");
			return;
		}

		// Get the correct assembly line according to the fragment key and the size
		// of the fragments
		if(map_.containsKey(docId))
		{
			assemblyLine = map_.get(docId);
				// An existing null entry marks a finished document.
				if(assemblyLine == null) // le document a déjà été reçu
				{
					if (verbosity.isEnabled())
						System.out.println("  Abort: the document has already been processed");
					return;
				}

		}

		else
		{
			if (verbosity.isEnabled())
				System.out.println("  Initiating a new assembly line for document '"+docId+"'");
				// The first fragment seen fixes the size of the line.
				assemblyLine = new AssemblyLine(docId, nbFrags);
				map_.put(docId, assemblyLine);
		}

		// Validate the correctness of the assembly line with respect to the fragment's
		// number of fragments
		if(nbFrags !=assemblyLine.getNbFragments())
		{
			if (verbosity.isEnabled())
				System.out.println("  Abort: invalid number of fragments");
			return;
		}

		// Write the fragment to the assembly line
		if (assemblyLine.containsFragment(fragId) == false){
			if (verbosity.isEnabled())
				System.out.println("  Processing fragment "+fragId+"/"+nbFrags+" in the assembly line of document '"+docId+"'");
			assemblyLine.put(fragment);
	
			int nbMissingFrags = assemblyLine.getNbMissingFragments();
	
			Logger.log("pubsub", "< fragment(id="+docId+")");
	
			// The listener gets the missing count after this fragment, so the last fragment
			// reports 0.
			if (listener_ != null) listener_.newFragmentReceived(docId, nbFrags, nbMissingFrags, fragment.getDescriptor(), processor_);
	
		}

		// Process the assembly line if it is complete
		if (assemblyLine.assemblyComplete()) {
			if (verbosity.isEnabled())
				System.out.println(
				"  Assembly complete for document '"+docId+"'\n"+
				"  Writing sequence");

			// Without a processor nothing is rebuilt, yet the document is still marked finished
			// below.
			if (processor_ != null) {
				Message[]  fragments  = assemblyLine.getFragments();
				byte[]       payload  = MessageSAR.reassemble(fragments);
				// The rebuilt message takes the first fragment's descriptor, with its document id
				// replaced by the original document id.
				Descriptor  descriptor = new Descriptor(fragments[0].getDescriptor());
				descriptor.setDocumentId(docId);
	
				Logger.log("pubsub", "< message(id="+docId+")");
			
				Message msg = new Message(descriptor, payload);
	
				processor_.process(msg);
	
				if (listener_ != null) listener_.newMessageReceived(msg, processor_);
			}
	
			// Mark the document as processed, so that its fragments are not assembled again
			map_.put(docId, null);
	
		}
	}

	@Override
	public String toString()
	{
		return "MessageAssembler"+
		"(nbLines="+map_.size()+", "+
		"processor= "+processor_+")";
	}

	public XmlElement toXmlElement()
	{
		XmlElement elt = new XmlElement("DocumentAssembler");
		elt.setAttribute("nbAssemblyLines", String.valueOf(map_.size() - Collections.frequency(map_.values(), null)));

		for (AssemblyLine line : map_.values())
		{
			if (line != null) elt.addElement(line.toXmlElement());
		}

		return elt;
	}

	public void write(Message message) throws Exception
	{
		// A present key with a null value marks a finished document; such fragments are dropped
		// before any validation.
		if (map_.containsKey(message.getDescriptor().getOriginalDocumentId()) &
				map_.get(message.getDescriptor().getOriginalDocumentId()) == null) 
		{
			if (verbosity.isEnabled())
				System.out.println("Message already processed");
			return;
		}

		if (verbosity.isEnabled())
		{
			String key = message.getDescriptor().getKey();
			System.out.println("MessageAssembler.write('"+key+"')");
		}
		processFragment(message);
	}
}
