package casa.dodwan.xml;

import casa.dodwan.util.Verbosity;

import com.microstar.xml.XmlParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Elements of an XML document.
 */
public class XmlElement implements XmlAtom {

  /**
   * Create an XmlElement from an XML file.
   * 
   * @param file
   *          The file, which is expected to contain XML code.
   * @return an XmlElement, which corresponds to the given XML code.
   */
  public static synchronized XmlElement fromXml(File file) throws Exception {
    // Parsing goes through the shared static parser_, so the handler set here stays in force only
    // until another fromXml call sets its own.
    XmlElementExtractor handler = new XmlElementExtractor();
    // Keeps text content, which becomes XmlCharData sub-elements.
    handler.skipCharData = false;
    parser_.setHandler(handler);
    FileReader reader = new FileReader(file);
    try {
      parser_.parse(null, null, reader);
    } finally {
      reader.close();
    }
    // Only the document's root element is returned, without the pseudo-parent the handler builds
    // around it.
    XmlElement elt = handler.getResult();
    return elt;
  }

  /**
   * Create an XmlElement from an XML file.
   * 
   * @param uri
   *          The URI of the file, which is expected to contain XML code.
   * @return an XmlElement, which corresponds to the given XML code.
   */
  public static synchronized XmlElement fromXml(String uri) throws Exception {
    XmlElementExtractor handler = new XmlElementExtractor();
    handler.skipCharData = false;
    parser_.setHandler(handler);
    // The stream is opened before parsing and is closed in the finally block, even when parsing
    // throws.
    InputStream in = new URL(uri).openStream();
    try {
      parser_.parse(uri, null, in, null);
    } finally {
      in.close();
    }
    XmlElement elt = handler.getResult();
    return elt;
  }

  /**
   * Create an XmlElement from a String that contains XML code.
   * 
   * @param s
   *          Contains the XML code.
   * @return an XmlElement, which corresponds to the given XML code.
   */
  public static synchronized XmlElement fromXmlString(String s) throws Exception {
    StringReader sr = new StringReader(s);
    XmlElementExtractor handler = new XmlElementExtractor();
    handler.skipCharData = false;
    parser_.setHandler(handler);
    parser_.parse(null, null, sr);
    XmlElement elt = handler.getResult();
    return elt;
  }

  /**
   * One parser instance serves every fromXml and fromXmlString call, one call at a time.
   */
  private static XmlParser parser_ = new XmlParser();

  private Map<String, String> attributes_ = new HashMap<String, String>();

  private List<XmlAtom> elements_ = new ArrayList<XmlAtom>();

  private String name_;

  public Verbosity verbosity = new Verbosity();

  /**
   * Create an XmlElement with a given name.
   * 
   * @param name
   *          the name of the XML element.
   */
  public XmlElement(String name) {
    name_ = name;
  }

  /**
   * Clone constructor.
   */
  public XmlElement(XmlElement other) {
    // Deep-copies other first, so later changes to other do not show in this element. Verbosity is
    // not copied and starts at its default.
    XmlElement clone = (XmlElement) other.clone();
    name_ = clone.name_;
    attributes_ = clone.attributes_;
    elements_ = clone.elements_;
  }

  /**
   * Add a sub-element.
   * 
   * @param elt
   *          a sub-element that this one has to contain.
   */
  public void addElement(XmlAtom elt) {
    elements_.add(elt);
  }

  /**
   * Clear attributes and elements.
   */
  public void clear() {
    attributes_.clear();
    elements_.clear();
  }

  /**
   * Keys and values are copied as new Strings, and each sub-atom is copied through its own clone.
   * Verbosity is not carried over.
   */
  public Object clone() {
    XmlElement result = new XmlElement(name_);

    for (Map.Entry<String, String> entry : attributes_.entrySet()) {
      result.attributes_.put(new String(entry.getKey()), new String(entry
          .getValue()));
    }

    for (XmlAtom elt : elements_) {
      result.elements_.add((XmlAtom) elt.clone());
    }

    return result;
  }

  /**
   * Test if this element contains the given attribute name.
   * 
   * @param name
   *          the name of the attribute.
   * @return true if the given attribute is contained.
   */
  public boolean containsAttribute(String name) {
    return attributes_.containsKey(name);
  }

  /**
   * Fusion the attributes of the given element T with this element. If an
   * attribute of T has the same name of an attribute of this element, then the
   * attribute of T it not added to this element
   * 
   * @param elt
   *          the xml element
   */
  public void fusionWith(XmlElement elt) {
    
    // Existing attributes win. For example, with this a='1' and elt a='2' b='3', the result is
    // a='1' b='3'.
    Set<Map.Entry<String, String>> attrSet = elt.attributes_.entrySet();
    for (Map.Entry<String, String> entry : attrSet) {
      String name = entry.getKey();
      if ( ! containsAttribute(name) ) {
        setAttribute(name, entry.getValue());
      }
    }
    
  }
  
  /**
   * Get a named attribute..
   * 
   * @param name
   *          the name of the attribute that we want
   */
  public String getAttribute(String name) {
    return attributes_.get(name);
  }

  /**
   * Get the sub-elements of this element.
   * 
   * @return the list of sub-elements.
   */
  public List<XmlAtom> getElements() {
    // Returns the live list, so changes to it change this element.
    return elements_;
  }

  /**
   * Get the name of this element.
   * 
   * @return this element's name..
   */
  public String getName() {
    return name_;
  }

  /**
   * Does an exact match of another XmlElement. Both the element name and
   * any attributte are compared. However, any element (i.e. subelement) is not
   * taken into account. Disable or enable verbosity, for additional debug.
   * 
   * @param xmlElement_
   *          the element to compare with.
   * @return true iff the given element equals the current xml element.
   */
  public boolean isEquals(XmlElement xmlElement_) {
    boolean result = true;
    // Despite the variable names, the name is compared with equals, not as a regular expression.
    String regexp = xmlElement_.getName();
    boolean regexpResult = regexp.equals(name_);

    if (verbosity.isEnabled())
      System.out.println("Regexp name '" + xmlElement_.getName()
          + "'.isMatchedBy('" + name_ + "'): " + regexpResult);
    if (regexpResult == false) {
      return false;
    }

    if (xmlElement_.attributes_.size() != attributes_.size()) {
      return false;
    }

    Set<Map.Entry<String, String>> attrSet = xmlElement_.attributes_
        .entrySet();

    // Once the sizes are equal, this rejects any pair whose key sets differ.
    if (!xmlElement_.attributes_.keySet().containsAll(attributes_.keySet())
        && !attributes_.keySet().containsAll(xmlElement_.attributes_.keySet())) {
      return false;
    }

    // The loop does not stop at the first mismatch, so that every attribute is logged when
    // verbosity is enabled.
    for (Map.Entry<String, String> entry : attrSet) {
      String regexpName = entry.getKey();
      String value = entry.getValue();
      String localValue = getAttribute(regexpName);
      regexpResult = localValue != null && value.equals(localValue);
      if (verbosity.isEnabled())
        System.out.println("Regexp attribute " + regexpName + ": " + "'"
            + value + "'.isMatchedBy('" + localValue + "'): " + regexpResult);
      if (regexpResult == false) {
        result = false;
      }
    }
    if (verbosity.isEnabled())
      System.out.println("Matching " + this + " against " + xmlElement_ + ": "
          + (result ? true : false));
    return result;
  }

  /**
   * Does a regexp-based match. Both the element name and any attributte are
   * compared. However, any element (i.e. subelement) is not taken into account.
   * Disable or enable verbosity, for additional debug.
   * 
   * @param regexpElt
   *          the query matching object.
   * @return true iff the query match the current xml element.
   */
  public boolean matches(XmlElement regexpElt) {
    boolean result = true;
    // The name of regexpElt is a regular expression that must match the whole name, not just a
    // part of it.
    boolean regexpResult = Pattern.matches(regexpElt.getName(), name_);
    if (verbosity.isEnabled())
      System.out.println("Regexp name '" + regexpElt.getName()
          + "'.isMatchedBy('" + name_ + "'): " + regexpResult);
    if (regexpResult == false) {
      result = false;
    }

    // Only attributes named in regexpElt are checked. Each must exist here and match in full.
    // Extra local attributes are ignored. With no attributes in regexpElt, only the name decides.
    Set<Map.Entry<String, String>> attrSet = regexpElt.attributes_.entrySet();
    for (Map.Entry<String, String> entry : attrSet) {
      String regexpName = entry.getKey();
      String regexpValue = entry.getValue();
      String localValue = getAttribute(regexpName);
      regexpResult = localValue != null
          && Pattern.matches(regexpValue, localValue);
      if (verbosity.isEnabled())
        System.out.println("Regexp attribute " + regexpName + ": " + "'"
            + regexpValue + "'.isMatchedBy('" + localValue + "'): "
            + regexpResult);
      if (regexpResult == false) {
        result = false;
      }
    }
    if (verbosity.isEnabled())
      System.out.println("Matching " + this + " against " + regexpElt + ": "
          + (result ? true : false));
    return result;
  }

  /**
   * Does a regexp-based match. Both the element name and any attributte are
   * compared. However, any element (i.e. subelement) is not taken into account.
   * Disable or enable verbosity, for additional debug.
   * 
   * @param regexpElt
   *          the query matching object.
   * @return an element holding the name, the documentId and the matched
   *         attributes if the query matches the current xml element, null
   *         otherwise.
   */
  public XmlElement matchingElements(XmlElement regexpElt) {
	  boolean result = true;
	  XmlElement elts = null;
	  // Unlike matches, the result element is built before the name is checked, but it is only
	  // returned when everything matched.
	  boolean regexpResult = Pattern.matches(regexpElt.getName(), name_);
	  elts = new XmlElement(name_);
	  // NOTE: we need to copy the docId anyway in the resulting element
	  elts.setAttribute("documentId", this.getAttribute("documentId"));
	  if (verbosity.isEnabled())
		  System.out.println("Regexp name '" + regexpElt.getName()
				  + "'.isMatchedBy('" + name_ + "'): " + regexpResult);
	  if (regexpResult == false) {
		  result = false;
	  }

	  Set<Map.Entry<String, String>> attrSet = regexpElt.attributes_.entrySet();
	  for (Map.Entry<String, String> entry : attrSet) {
		  String regexpName = entry.getKey();
		  String regexpValue = entry.getValue();
		  String localValue = getAttribute(regexpName);
		  regexpResult = localValue != null
				  && Pattern.matches(regexpValue, localValue);
		  // Only attributes that matched are copied. A failed one still makes the method return
		  // null.
		  if (regexpResult) {
		        elts.setAttribute(regexpName, localValue);
		  }
		  if (verbosity.isEnabled())
			  System.out.println("Regexp attribute " + regexpName + ": " + "'"
					  + regexpValue + "'.isMatchedBy('" + localValue + "'): "
					  + regexpResult);
		  if (regexpResult == false) {
			  result = false;
		  }
	  }
	  if (verbosity.isEnabled())
		  System.out.println("Matching " + this + " against " + regexpElt + ": "
				  + (result ? true : false));
	  return result ? elts : null;
  }


  /**
   * Remove a named attribute.
   * 
   * @param name
   *          the name of the atribute to remove.
   */
  public void removeAttribute(String name) {
    attributes_.remove(name);
  }

  /**
   * Remove a sub-element.
   * 
   * @param elt
   *          the sub-element to remove.
   */
  public void removeElement(XmlAtom elt) {
    // Removes the first entry equal to elt, if any.
    elements_.remove(elt);
  }

  /**
   * Set a named attribute.
   * 
   * @param name
   *          the name of the attribute to set.
   * @param value
   *          the value of the attribute.
   */
  public void setAttribute(String name, String value) {
    attributes_.put(name, value);
  }

  /**
   * Set the name of the element.
   * 
   * @param name
   *          the new name of the element.
   */
  public void setName(String name) {
    name_ = name;
  }

  public String toString() {
    // Attribute order follows HashMap iteration and is not stable between runs.
    String result = "XmlElement(name= '" + name_ + "', " + "attributes= { ";
    Set<Map.Entry<String, String>> attrSet = attributes_.entrySet();
    for (Map.Entry<String, String> entry : attrSet) {
      result += entry.getKey() + "='" + entry.getValue() + "' ";
    }
    result += "}, elements= { ";
    for (XmlAtom elt : elements_) {
      result += elt.toString() + " ";
    }
    result += "}";
    return result;
  }

  /**
   * Output in XML format.
   * 
   * @param out
   *          The output stream.
   * @param indent
   *          The indentation prefix.
   */
  public void toXml(PrintStream out, String indent) {
    // The indent is printed before every attribute and before the closing bracket as well.
    // Sub-elements get the same indent. With an empty indent, the output is compact XML on one
    // line.
    out.print(indent + "<" + name_);

    Set<Map.Entry<String, String>> attrSet = attributes_.entrySet();
    for (Map.Entry<String, String> entry : attrSet) {
      out.print(indent + " " + entry.getKey() + "=\"" + XmlCharData.escape(entry.getValue()).replace("\"", "&quot;") + "\"");
    }

    if (elements_.isEmpty()) {
      out.print(indent + "/>");
    } else {
      out.print(indent + ">");
      for (XmlAtom elt : elements_) {
        elt.toXml(out, indent + "");
      }

      out.print(indent + "</" + name_ + ">");
    }
  }

  /**
   * Output in XML format.
   * 
   * @return the XML code of this element.
   */
  public String toXmlString() {
    // Both PrintStream and toString use the platform default charset, so the bytes decode back
    // into the same text.
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    PrintStream ps = new PrintStream(baos);
    toXml(ps, "");
    return baos.toString();
  }
}
