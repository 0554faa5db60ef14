package casa.dodwan.docware;

import casa.dodwan.xml.XmlAtom;
import casa.dodwan.xml.XmlAttributeParser;
import casa.dodwan.xml.XmlCharData;
import casa.dodwan.xml.XmlElement;

import java.util.List;

/**
 * This class represents a Document fragment. A document fragment
 * contains one chunk of data, called payload.
 */
public class DocumentFragment extends Document
{
	/**
	 * The XmlElement constructor rejects any element whose name differs from this.
	 */
	public static final String DOCUMENT_TYPE = "document-fragment";

	// XmlCharData node containing the payload
	private XmlCharData cdata_ = null;

	/**
	 * This is the default constructor, creating an empty payload.
	 */
	public DocumentFragment()
	{
		xmlElement_ = new XmlElement(DOCUMENT_TYPE) ;
		cdata_ = new XmlCharData( ) ;
		xmlElement_.addElement(cdata_) ;
	}


	/**
	 * The parameter doc must be a Document with type equal to DOCUMENT_TYPE.
	 */
	public DocumentFragment(Document doc) 
	throws Exception
	{
		this(doc.xmlElement_);
	}
	
	/**
         * create from an XmlElement.
         */
        public DocumentFragment( XmlElement elt )
        throws Exception
        {
                // The first child must be XmlCharData. A childless element throws
                // IndexOutOfBoundsException and any other first child throws ClassCastException.
                // The name check runs after super(elt) has already stored elt.
                super(elt);
                if ( !elt.getName().equals(DOCUMENT_TYPE)){
			throw new Exception("DocumentFragment(elt): elt is not a DocumentFragment");
		}
                List<XmlAtom> elements = xmlElement_.getElements();
                // cdata_ is the child node itself, so setPayload edits the same tree that toXml
                // writes.
                cdata_ = (XmlCharData) elements.get(0);
        }
    
	public String getFileName()
	{
		return xmlElement_.getAttribute("filename");
	}

	public int getFragmentId()
	{
		return XmlAttributeParser.getFragmentId(xmlElement_);
	}
	
	public int getNbFragments()
	{
		return XmlAttributeParser.getNbFragments(xmlElement_);
	}
	
	public String getOriginalDocumentId()
	{
		return XmlAttributeParser.getOriginalDocumentId(xmlElement_);
	}

	public String getPayload()
	{
		if(cdata_ == null)
			return null;
		else
			return cdata_.getData();
	}

	public void setFileName(String fileName)
	{
		xmlElement_.setAttribute("filename", fileName);
	}

	public void setFragmentId(int fragId)
	{
		XmlAttributeParser.setFragmentId(xmlElement_, fragId);
	}

	public void setNbFragments(int nbFragments)
	{
		XmlAttributeParser.setNbFragments(xmlElement_, nbFragments);
	}

	public void setOriginalDocumentId(String origDocId)
	{
		XmlAttributeParser.setOriginalDocumentId(xmlElement_, origDocId);
	}
	
	public void setPayload(String payload)
	throws Exception
	{
		// This changes the XmlCharData inside xmlElement_, so serialization and compress() see the
		// new payload.
		cdata_.setData(payload);
	}
}
