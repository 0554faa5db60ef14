package casa.dodwan.docware;

import casa.dodwan.xml.XmlAtom;
import casa.dodwan.xml.XmlElement;

import java.util.HashSet;
import java.util.Set;

/**
 * This class represents a catalog, a document that holds other documents
 * (key lists, descriptors) as its elements.
 */
public class Catalog extends Document
{
	public static final String DOCUMENT_TYPE = "catalog";

	/**
	 * This is the default constructor, creating an empty catalog.
	 */
	public Catalog()
	{
		xmlElement_ = new XmlElement(DOCUMENT_TYPE);
	}

	/**
	 * Creates a catalog from its XML text.
	 */
	public Catalog(byte[] xml) throws Exception
	{
		// The bytes are decoded with the platform's default charset.
		xmlElement_ = XmlElement.fromXmlString(new String(xml));
	}

	/**
	 * Returns the keys of the key-lists this catalog holds.
	 */
	public Set<String> getKeys() throws Exception
	{
		Set<String> keys = new HashSet<String>();
		// Only elements named as key lists count; descriptors and other atoms are skipped, and a
		// key listed twice appears once.
		for (XmlAtom atom : getElements()) {
			if (atom instanceof XmlElement) {
				XmlElement element = (XmlElement) atom;
				if (element.getName().equals(KeyList.DOCUMENT_TYPE)) {
					KeyList keyList = new KeyList(element);
					keys.addAll(keyList.getKeys());
				}
			}
		}
		return keys;
	}

	/**
	 * Creates a catalog from its compressed XML text (see Document.compress).
	 */
	public static Catalog fromCompress(byte[] compressDoc) throws Exception
	{
		Catalog result = new Catalog();
		result.fromXmlElement(Document.fromCompress(compressDoc).toXmlElement());
		return result;
	}
}
