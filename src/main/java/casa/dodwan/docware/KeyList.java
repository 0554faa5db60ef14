package casa.dodwan.docware;

import casa.dodwan.xml.XmlAttributeParser;
import casa.dodwan.xml.XmlElement;

import java.util.Set;

/**
 * This class represents a document containing a list of keys.
 *
 */
public class KeyList extends Document
{
	public static final String DOCUMENT_TYPE = "key-list";
	

	/**
	 * Parses the XML document at the given URI and returns the
	 * corresponding KeyList.
	 * 
	 * @exception If the uri could not be opened or this is not
	 *            an XML document.
	 */
	public static KeyList fromXml(String uri)
	throws Exception
	{
		XmlElement elt = XmlElement.fromXml(uri);
		return new KeyList(elt);
	}


	/**
         * This is the default constructor, creating an empty key list.
         */
        public KeyList()
        {
		xmlElement_ = new XmlElement(DOCUMENT_TYPE) ;
        }

	/**
         * This is the copy constructor.
         */
        public KeyList(KeyList other)
        {
		// This bypasses the DOCUMENT_TYPE check, since other is already a KeyList.
		xmlElement_ = new XmlElement(other.xmlElement_) ;
        }

        /**
         * This constructor creates a key list holding the given keys.
         */
        public KeyList( Set<String> keys )
        {
		// The root element must exist before setKeys, which writes its attribute.
		xmlElement_ = new XmlElement(DOCUMENT_TYPE) ;
                setKeys(keys);
        }

    
        /**
         * create from an XmlElement.
         */
        public KeyList( XmlElement elt )
	throws Exception
        {
                // super(elt) stores elt before the name check, and a null elt throws
                // NullPointerException at getName().
                super(elt);
                if ( !elt.getName().equals(DOCUMENT_TYPE))
			throw new Exception("KeyList(XmlElement elt): elt is not a KeyList") ;
        }
    
	/**
	 * This method returns the set of keys from the keys attribute.
	 */
	public Set<String> getKeys()
	{
		// All keys live in the single "keys" attribute; its format is decided by
		// XmlAttributeParser.
		return XmlAttributeParser.getList(xmlElement_, "keys");
	}

	/**
	 * This method sets the keys attribute by marshalling
	 * a set of keys.
	 */
	public void setKeys(Set<String> keys)
	{
		XmlAttributeParser.setList(xmlElement_, "keys", keys); 
	}
}
