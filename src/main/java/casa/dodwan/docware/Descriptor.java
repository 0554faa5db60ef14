package casa.dodwan.docware;

import casa.dodwan.util.Keyable;
import casa.dodwan.util.StringGenerator;
import casa.dodwan.xml.XmlAttributeParser;
import casa.dodwan.xml.XmlElement;

import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

/**
 * This class represents a pattern document, whose attributes are
 * matched against other documents.
 * 
 */
public class Descriptor extends Document implements Keyable<String>
{
	public static final String DOCUMENT_TYPE = "descriptor";

	/**
	 * Parses the XML document at the given URI and returns the
	 * corresponding Descriptor.
	 * 
	 * @exception
	 *                If the uri could not be opened or this is not an XML
	 *                document.
	 */
	public static Descriptor fromXml(String uri) throws Exception
	{
		XmlElement elt = XmlElement.fromXml(uri);
		return new Descriptor(elt);
	}

	/**
	 * Creates a descriptor from one word of attributes, such as
	 * "source=n1,type=news".
	 */
	public static Descriptor fromAttributes(String attributes) throws Exception
	{
		// Values cannot hold ',' since it splits the pairs; the first '=' ends the name, so
		// "a=b=c" sets a to "b=c" and "a=" sets a to "".
		Descriptor result = new Descriptor();
		for (String pair : attributes.split(",")) {
			int eq = pair.indexOf('=');
			// Rejects a pair without '=' or with an empty name; an empty input string is one empty
			// pair and is rejected too.
			if (eq < 1)
				throw new Exception("Descriptor.fromAttributes(): '" + pair + "' is not name=value");
			result.setAttribute(pair.substring(0, eq), pair.substring(eq + 1));
		}
		return result;
	}

	/**
	 * Creates a descriptor from its compressed XML text (see Document.compress).
	 */
	public static Descriptor fromCompress(byte[] compressDoc) throws Exception
	{
		return new Descriptor(Document.fromCompress(compressDoc).toXmlElement());
	}

    /**
     * Prints the document at file:masc/xml/f2, then five sample descriptors one second apart.
     */
    public static void main (String[] args) throws Exception {
        
        Document doc = Document.fromXml("file:masc/xml/f2");
        
        doc.toXml(System.out, "");
        int i = 0;
        for(i = 0; i < 5; i++){
        	Descriptor tDoc = new Descriptor();
        	tDoc.setSource("NODE_A");
        	tDoc.setDestination("NODE_B");
        	tDoc.setHopsToLive(3);
        	tDoc.setLifetime(3600);
        	tDoc.setPeriod(1200);
            tDoc.toXml(System.out, "");
            Thread.sleep(1000);
        } 
    }

	/**
	 * This is the default constructor, creating an empty pattern.
	 */
	public Descriptor()
	{
		xmlElement_ = new XmlElement(DOCUMENT_TYPE);
	}
	
	/**
	 * MessageSAR gives each fragment a descriptor built this way, then changes its document id.
	 */
	public Descriptor(Descriptor other)
	{
		xmlElement_ = new XmlElement(other.xmlElement_);
	}

	/**
	 * create from an XmlElement.
	 */
	public Descriptor(XmlElement elt)
	throws Exception
	{
		super(elt);
		// Throws for any element not named "descriptor".
		if (!elt.getName().equals(DOCUMENT_TYPE))
			throw new Exception("Descriptor(XmlElement elt): elt is not a Descriptor");
	}
	
	/**
	 * Changes this descriptor and returns it for chaining.
	 */
	public Descriptor fusionWith(Descriptor doc)
	{
		xmlElement_.fusionWith(doc.xmlElement_);
		return this;
	}

	public String getAckId()
	{
		return XmlAttributeParser.getAckId(xmlElement_);
	}
	
	public Set<String> getAckRequests()
	{
		return XmlAttributeParser.getAckRequests(xmlElement_);
	}

	public String getAttribute(String name)
	{
		return xmlElement_.getAttribute(name);
	}
	
	public LinkedList<String> getAttributeLinkedList(String att)
	{
		return XmlAttributeParser.getLinkedList(xmlElement_, att);
	}
	
	/**
	 * Reads a list of sets written by setAttributeLinkedListOfSet.
	 */
	public LinkedList<Set<String>> getAttributeLinkedListOfSet(String att)
	{
		LinkedList<Set<String>> result = new LinkedList<Set<String>>();
		String value = xmlElement_.getAttribute(att);
		// An absent or empty attribute gives an empty list. "a,b;c" reads as [{a,b},{c}];
		// String.split drops trailing empty strings, so "a;" reads as [{a}].
		if (value != null && !value.isEmpty()) {
			for (String set : value.split(";"))
				result.add(new HashSet<String>(Arrays.asList(set.split(","))));
		}
		return result;
	}

	public Set<String> getAttributeSet(String att)
	{
		return XmlAttributeParser.getList(xmlElement_, att);
	}
	
	public Date getDate()
	{
		return XmlAttributeParser.getDate(xmlElement_);
	}

	public Date getDeadline()
	{
		return XmlAttributeParser.getDeadline(xmlElement_);
	}

	/**
	 * This method returns the destination attribute.
	 */
	public String getDestination()
	{
		return XmlAttributeParser.getDestination(xmlElement_);
	}

	public String getDocumentId()
	{
		return XmlAttributeParser.getKey(xmlElement_);
	}
	

	public LinkedList<String> getForwarders()
	{
		return XmlAttributeParser.getLinkedList(xmlElement_,"forwarders"); 
	}

	
	public String getForwarderType()
	{
		return XmlAttributeParser.getForwarderType(xmlElement_);
	}

	
	public int getFragmentId()
	{
		return XmlAttributeParser.getFragmentId(xmlElement_);
	}

	public int getHopsToLive()
	{
		return XmlAttributeParser.getHopsToLive(xmlElement_);
	}

	/**
	 * The key of a descriptor, as Keyable, is its document id.
	 */
	public String getKey()
	{
		return getDocumentId();
	}

	public String getLastRelay()
	{
		return XmlAttributeParser.getLastRelay(xmlElement_);
	}

	public long getLifetime()
	{
		return XmlAttributeParser.getLifetime(xmlElement_);
	}

	/** 
	 * This computes and returns the exact attributes of the Descriptor that matches
	 * with regexDoc.
	 * @param regexDoc
	 * @return null if the Descriptor do not match with the regex regexDoc otherwise
	 * return the matching attributes.
	 * @throws Exception
	 */
    public Descriptor getMatchingAttributes(Descriptor regexDoc) throws Exception
    {
    	XmlElement result = xmlElement_.matchingElements( regexDoc.xmlElement_ );
    	// matchingElements gives null when there is no match.
    	if(result != null)
    		return new Descriptor(result);
    	return null;
    }
    
	/**
	 * Gets the patterns from a collection of patterns that match
	 * this Descriptor.
	 * 
	 * @param docs
	 *            is a collection of patterns.
	 * @return the set of patterns that match this one.
	 */
	public Set<Descriptor> getMatchingDescriptors(Collection<Descriptor> docs)
	{
		Set<Descriptor> result = new HashSet<Descriptor>();
		for (Descriptor elt: docs) {
			// Each element of docs is tested with this descriptor as the pattern.
			if (elt.matches(this))
				result.add(elt);
		}
		return result;
	}
	


	/**
	 * returns the keys of the patterns in docs that match this Descriptor.
	 * 
	 * @param docs
	 *            contains the patterns to match against.
	 * @return a set containing the keys of the patterns in docs that
	 *         match this Descriptor.
	 */
	public Set<String> getMatchingKeys(Collection<Descriptor> docs) 
	{
		Set<String> result = new HashSet<String>();
		 
		for (Descriptor elt : docs) {
			String key = elt.getKey();
			// A runtime exception while matching leaves that key out.
			try{
				if (elt.matches(this))
					result.add(key);
			} catch (Exception e){
			}
		}
		return result;		 
	}
	
	public int getNbFragments()
	{
		return XmlAttributeParser.getNbFragments(xmlElement_);
	}
	
	public String getOriginalDocumentId()
	{
		return XmlAttributeParser.getOriginalDocumentId(xmlElement_);
	}
	

	public long getPeriod()
	{
		return XmlAttributeParser.getPeriod(xmlElement_);
	}

	public LinkedList<String> getRelays()
	{
		return XmlAttributeParser.getLinkedList(xmlElement_,"relays"); 
	}

	public String getRequestType()
	{
		return XmlAttributeParser.getRequestType(xmlElement_);
	}

	/** 
	 * get the serviceType attribute value.
	 */
	public String getServiceType()
	{
		return XmlAttributeParser.getServiceType(xmlElement_);
	}

	
	public String getSource()
	{
		return XmlAttributeParser.getSource(xmlElement_);
	}

	/**
	 * matches exactly with the regex.
	 * 
	 * @param regexDoc
	 *            is the regex against which we pattern match.
	 * @return the result of the pattern matching.
	 */
	public boolean matches(Descriptor regexDoc)
	{
		return xmlElement_.matches(regexDoc.xmlElement_);
	}
	
	public void removeAttribute(String name)
	{
		xmlElement_.removeAttribute(name);
	}
	
	public void setAckId(String ackId)
	{
		XmlAttributeParser.setAckId(xmlElement_, ackId);
	}
	
	public void setAckRequests(Set<String> ackRequests)
	{
		XmlAttributeParser.setAckRequests(xmlElement_, ackRequests);
	}

	public void setAttribute(String name, String value)
	{
		xmlElement_.setAttribute(name, value);
	}

	public void setAttributeLinkedList(String att, LinkedList<String> list)
	{
		if (list == null)
			xmlElement_.removeAttribute(att);
		else
			XmlAttributeParser.setLinkedList(xmlElement_, att, list);
	}

	/**
	 * Writes a list of sets: the sets are separated by ';' and their elements by ','.
	 */
	public void setAttributeLinkedListOfSet(String att, LinkedList<Set<String>> list)
	{
		LinkedList<String> sets = new LinkedList<String>();
		// list is not null, unlike in setAttributeLinkedList; the order of elements within a set
		// follows its iteration, and elements holding ',' or ';' do not read back the same.
		for (Set<String> set : list)
			sets.add(XmlAttributeParser.toString(set, ","));
		xmlElement_.setAttribute(att, XmlAttributeParser.toString(sets, ";"));
	}

	public void setAttributeSet(String att, Set<String> set)
	{
		// A null set removes the attribute.
		if (set == null)
			xmlElement_.removeAttribute(att);
		else
			XmlAttributeParser.setList(xmlElement_, att, set);
	}

	public void setDate(Date date)
	{
		XmlAttributeParser.setDate(xmlElement_, date);
	}

	
	public void setDeadline(Date deadline)
	{
		XmlAttributeParser.setDeadline(xmlElement_, deadline);
	}

	/**
	 * This method sets the destination attribute.
	 */
	public void setDestination(String destination)
	{
		XmlAttributeParser.setDestination(xmlElement_, destination);
	}
	
	public void setDocumentId(String docId)
	{
		XmlAttributeParser.setKey(xmlElement_, docId) ;
	}

	public void setForwarders(LinkedList<String> forwarders)
	{
		XmlAttributeParser.setLinkedList(xmlElement_,"forwarders", forwarders); 
	}

	public void setForwarders(LinkedList<String> forwarders, String type)
	{
		XmlAttributeParser.setLinkedList(xmlElement_,"forwarders", forwarders);
		XmlAttributeParser.setForwarderType(xmlElement_, type);
	}

	public void setForwarderType(String type)
	{
		XmlAttributeParser.setForwarderType(xmlElement_, type);
	}
	
	public void setFragmentId(int fragmentId)
	{
		XmlAttributeParser.setFragmentId(xmlElement_, fragmentId);
	}
	
	public void setHopsToLive(int hopsToLive)
	{
		XmlAttributeParser.setHopsToLive(xmlElement_, hopsToLive);
	}

	public void setLastRelay(String lastRelay)
	{
		XmlAttributeParser.setLastRelay(xmlElement_, lastRelay);
	}
	
	public void setLifetime(long lifetime)
	{
		XmlAttributeParser.setLifetime(xmlElement_, lifetime);
	}

	public void setNbFragments(int nbFragments)
	{
		XmlAttributeParser.setNbFragments(xmlElement_, nbFragments);
	}
	
	public void setOriginalDocumentId(String originalDocumentId)
	{
		XmlAttributeParser.setOriginalDocumentId(xmlElement_, originalDocumentId);
	}

	public void setPeriod(long period)
	{
		XmlAttributeParser.setPeriod(xmlElement_, period);
	}

	public void setRelays(LinkedList<String> relays)
	{
		XmlAttributeParser.setLinkedList(xmlElement_,"relays", relays); 
	}
	
	public void setRequestType(String requestType)
	{
		XmlAttributeParser.setRequestType(xmlElement_, requestType);
	}

	
	/** 
	 * set the serviceType attribute value from the serviceType parameter.
	 */
	public void setServiceType(String serviceType)
	{
		XmlAttributeParser.setServiceType(xmlElement_, serviceType);
	}

	
	public void setSource(String source)
	{
		XmlAttributeParser.setSource(xmlElement_, source);
	}

	public void setUniqueDocumentId()
	{
		// Replaces any former id with a new string from the shared generator.
		StringGenerator strGen = StringGenerator.getGenerator();
		String docId = strGen.newString();
		setDocumentId(docId);
	}
	
	public String toString()
	{
		return "Document(xmlElt= " + xmlElement_ + ")";
	}

	public String toXmlString()
	{
		return xmlElement_.toXmlString();
	}
}
