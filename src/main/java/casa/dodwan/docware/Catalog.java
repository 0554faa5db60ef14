package casa.dodwan.docware;

import casa.dodwan.xml.XmlElement;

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
		xmlElement_ = XmlElement.fromXmlString(new String(xml));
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
