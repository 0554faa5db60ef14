package casa.dodwan.docware;

import casa.dodwan.xml.XmlAtom;
import casa.dodwan.xml.XmlElement;
import casa.dodwan.xml.Xmlizable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * This class represents a XML Document, also implements XMLizable
 * on them. Basically contains an XMLElement.
 *
 */
public class Document implements Xmlizable{
   
   /**
    * Parses the XML document at the given URI and returns the
    * corresponding Document.
    * 
    * @exception If the uri could not be opened or this is not
    *            an XML document.
    */
   public static Document fromXml(String uri)
	throws Exception
   {
      XmlElement elt = XmlElement.fromXml(uri);
      return new Document(elt);
   }
   

   /**
    * This is null after the no-argument constructor. Every non-constructor method dereferences it,
    * so a subclass must assign it before any other call.
    */
   protected XmlElement xmlElement_;
   
   /**
    * constructor to be called by derived classes. No XmlElement
    * created then.
    */
   public Document() 
   {}
   
   public Document(Document doc) 
   {
      // The new Document shares doc's XmlElement rather than copying it, so changes through either
      // one show in both. Use clone() for a separate element.
      this(doc.xmlElement_);
   }
   
   public Document(String type)
   {
	   xmlElement_ = new XmlElement(type);
   }
   
   public Document(XmlElement elt) 
   {
      xmlElement_ = elt;
   }

   
   /**
    * @param doc is a document to be added as subtree of this document
    */
   public void addDocument(Document doc)
   {
	   xmlElement_.addElement(doc.toXmlElement());
   }
   
   public String getAttribute(String name)
   {
      return xmlElement_.getAttribute(name);
   }
   
   public void removeAttribute(String name)
   {
      xmlElement_.removeAttribute(name);
   }
   
   public void setAttribute(String name, String value)
   {
      xmlElement_.setAttribute(name, value);
   }


    /**
     * set the root XmlElement.
     */
    public void fromXmlElement( XmlElement elt ) throws Exception
    {
		xmlElement_ = elt ;
    }

	public List<XmlAtom> getElements()
	{
		return xmlElement_.getElements();
	}
	
   public int getLength()
   {
	   // This is the byte count of the unindented XML in the platform default charset, not a
	   // character count. It equals toBytes().length unless toXml is overridden.
	   ByteArrayOutputStream baoStr = new ByteArrayOutputStream();
	   PrintStream pStr = new PrintStream(baoStr);
	   xmlElement_.toXml(pStr,"");
	   pStr.close();
	   return baoStr.toByteArray().length;
   }
   
	/**
	 * matches exactly with the regex.
	 * 
	 * @param regexDoc
	 *            is the regex against which we pattern match.
	 * @return the result of the pattern matching.
	 */
	public boolean matches(Document regexDoc)
	{
		return this.xmlElement_.matches(regexDoc.xmlElement_);
	}
	
	/** 
	 * This performs a pattern matching operation on all elements of this
	 * document for the regex regexDoc. This is a higher level matches() performing
	 * matches() on all simple XmlDocument in this document, decomposing the global
	 * document in a series of simple XmlDocuments
	 */
	public Set<Document> search(Document regexDoc)
	throws Exception
	{
		Set<Document> result = new HashSet<Document>();
		// Only direct children that are elements are tested. Character data is skipped and
		// grandchildren are never visited. Document does not override equals, so equal children
		// still appear as separate entries.
		for(XmlAtom atom: this.getElements()){
			if(atom instanceof XmlElement){
				Document doc = new Document((XmlElement) atom);
					if(doc.matches(regexDoc))
						result.add(doc);
			}
		}
		return result;
	}

    /**
	 * This method writes the XML form of this Document to a stream.
     */
    public void toXml( PrintStream out, String indent )
	{
		xmlElement_.toXml( out, indent ) ;
    }
    
   /**
    * This method returns the XmlElement behind this Document.
    */
   public XmlElement toXmlElement()
   {
      return xmlElement_;
   }

	
	 /**
     * @result the type of this Document, as a string.
     */
	public String type()
	{
	  return this.xmlElement_.getName();
	}
	

	/**
     * @return xml representation of this document, as bytes.
     */
    public byte[] toBytes() 
	{
	    ByteArrayOutputStream baoStr = new ByteArrayOutputStream();
		PrintStream pStr = new PrintStream(baoStr);
		toXml(pStr,"");
		pStr.close();
		return baoStr.toByteArray();
    }
	
	public byte[] compress()
	{
		   ByteArrayOutputStream baoStr = new ByteArrayOutputStream();
		   PrintStream pStr = new PrintStream(baoStr);
		   toXml(pStr,"");
		   pStr.close();
		   byte[] toCompress = baoStr.toByteArray();
		   // Give the compressor the data to compress
		   Deflater compressor = new Deflater();
		   compressor.setInput(toCompress);
		 
		   // Signal the end of the input
		   compressor.finish();
		 
		   // Create an expandable byte array to hold the compressed data.
		   ByteArrayOutputStream bos = new ByteArrayOutputStream(toCompress.length);
		 
		   // Compress the data
		   byte[] buf = new byte[1024];
		   // The loop ends only because finish() was called above; without it finished() never
		   // becomes true. Output is drained in 1024-byte chunks.
		   while (!compressor.finished()) {
                              int count = compressor.deflate(buf);
			      bos.write(buf, 0, count);
		   }
		   // This releases the native zlib state; the Deflater cannot be used afterwards.
		   compressor.end();
		   try {
                     // Closing a ByteArrayOutputStream has no effect; the catch exists only to
                     // satisfy the checked signature.
                     bos.close();
		   } catch (IOException e) {
		   }
		 
		   // Get the compressed data
		   return bos.toByteArray();      
	}

	public static Document fromCompress(byte[] compressDoc) throws Exception
	{
		   // Create the decompressor and give it the data to decompress
		   Inflater decompressor = new Inflater();
		   decompressor.setInput(compressDoc);
		 
		   // Create an expandable byte array to hold the decompressed data
		   ByteArrayOutputStream bos = new ByteArrayOutputStream(compressDoc.length);
		 
		   // Decompress the data
		   byte[] buf = new byte[1024];
		   while (!decompressor.finished()) {
			try {
			      int count = decompressor.inflate(buf);
			      // stop on truncated input instead of looping forever
			      if (count == 0 && (decompressor.needsInput() || decompressor.needsDictionary()))
			            break;
			      bos.write(buf, 0, count);
			} catch (DataFormatException e) {
			      // Corrupt input ends decoding early, and whatever was inflated so far is still
			      // handed to the parser.
			      break;
			}
		   }
		   try {
			      bos.close();
		   } catch (IOException e) {
		   }
	
		 
		   decompressor.end();
		   // This decodes with the platform default charset, the same one PrintStream used in
		   // compress(). Both ends must share it or non-ASCII text changes.
		   String doc = new String(bos.toByteArray());
		   XmlElement elt = XmlElement.fromXmlString(doc);
		   return new Document(elt);
	}
	
	/**
	 * this returns a copy of this Document holding a clone of its XmlElement.
	 */
	public Object clone()
	{
		Document result = new Document();
		// This always returns a plain Document, even when called on a subclass.
		result.xmlElement_ = (XmlElement) xmlElement_.clone();
		return result;
	}
}
