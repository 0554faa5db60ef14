package casa.dodwan.docware;

import casa.dodwan.util.Selector;
import casa.dodwan.xml.XmlAtom;
import casa.dodwan.xml.XmlElement;
import casa.dodwan.xml.XmlElementExtractor;

import com.microstar.xml.XmlParser;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * This class represents a Profile. This is a container for a
 * set of Descriptors.
 * 
 * 
 */
public class Profile
	extends Document
	implements Selector<Descriptor>
{
	public static final String DOCUMENT_TYPE = "profile";

	/**
	 * Parses the XML document at the given URI and returns the
	 * corresponding Profile.
	 * 
	 * @exception
	 *                If the uri could not be opened or this is not an XML
	 *                document.
	 */
	public static Profile fromXml(String uri) throws Exception
	{
		XmlElement elt = XmlElement.fromXml(uri);
		return new Profile(elt);
	}

	/**
	 * This is the default constructor, creating an empty profile.
	 */
	public Profile()
	{
		xmlElement_ = new XmlElement(DOCUMENT_TYPE);
	}

	/**
	 * The bytes are read with the platform default charset. Unlike Profile(XmlElement), the root
	 * name is not checked, so any element is accepted.
	 */
	public Profile(byte[] payload) throws Exception
	{
		// Create inputStream reading in the payload.
		ByteArrayInputStream baiStr =
			new ByteArrayInputStream(payload, 0, payload.length);
		Reader reader = new InputStreamReader(baiStr);

		//parse the XML structure.
		XmlParser parser = new XmlParser();
		XmlElementExtractor handler = new XmlElementExtractor();
		parser.setHandler(handler);
		parser.parse(null, null, reader);

		this.xmlElement_ = handler.getResult();
		// These streams are closed only when parsing succeeds.
		baiStr.close();
		reader.close();
	}

	public Profile(Profile other)
	{
		this.xmlElement_ = new XmlElement(other.xmlElement_);
	}

	/**
	 * create from an XmlElement.
	 */
	public Profile(XmlElement elt) throws Exception
	{
		super(elt);
		if (!elt.getName().equals(DOCUMENT_TYPE))
			throw new Exception("Profile(XmlElement elt): elt is not a Profile");
	}

	/**
	 * Add the desc descriptor to this profile iff one isn't already there.
	 * @param desc the new descriptor to be added.
	 */
	public void addDescriptor(Descriptor desc)
	{
		// This is a linear scan; getDescriptors rebuilds a Descriptor for every child on each
		// call. Equality uses isEquals on the elements, not Set membership.
		Iterator<Descriptor> descs = getDescriptors().iterator();
		while(descs.hasNext()) {
			if (descs.next().xmlElement_.isEquals(desc.xmlElement_))
				return;
		}
		xmlElement_.addElement(desc.toXmlElement());
	}
	
	/**
	 * get all the descriptors from the profile, built from its
	 * child elements.
	 */
	public Set<Descriptor> getDescriptors()
	{
		List<XmlAtom> atoms = this.xmlElement_.getElements();
		Set<Descriptor> descriptors = new HashSet<Descriptor>();
		for (XmlAtom atom : atoms)
		{
			try
			{
				// A child that is not an XmlElement, or that Descriptor refuses, is printed and
				// skipped rather than failing the whole call.
				Descriptor doc = new Descriptor((XmlElement) atom);
				descriptors.add(doc);
			}
			catch (Exception e)
			{
				//swallow the exception
				e.printStackTrace();
			}
		}
		return descriptors;
	}

	/**
	 * check whether value matches any descriptor from the profile.
	 */
	public boolean isMatchedBy(Descriptor value)
	{
		Iterator<Descriptor> descs = getDescriptors().iterator();
		while(descs.hasNext()){
			Descriptor d = descs.next();
		    // The descriptor's element acts as the pattern, as in Document.matches. An empty
		    // profile matches nothing.
		    if(value.xmlElement_.matches(d.xmlElement_))
		    	return true;
		}
		return false;
	}

	/**
	 * remove a descriptor from the profile.
	 */
	public void removeDescriptor(Descriptor desc)
	{
		// The set is built before any removal, so removing children inside the loop does not
		// disturb iteration. Every equal descriptor is removed, not just the first.
		Iterator<Descriptor> descs = getDescriptors().iterator();
		while(descs.hasNext()) {
			Descriptor d = descs.next();
			if (d.xmlElement_.isEquals(desc.xmlElement_))
				xmlElement_.removeElement(d.toXmlElement());
		}
	}
    
    
    public String toString()
    {
    	return "Document(xmlElt= " + xmlElement_ + ")";
    }
	

}
