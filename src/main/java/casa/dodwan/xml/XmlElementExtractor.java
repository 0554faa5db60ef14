/*
 * Builds an XmlElement tree from parser callbacks. Attributes of a start tag are set on the
 * pending element current_. startElement then names it, attaches it to the element on top of the
 * stack elements_, and pushes it. endElement pops it. A pseudo-element placed by startDocument
 * lets the document element have a parent, and getResult reads it back, so startDocument must come
 * before other callbacks.
 */
package casa.dodwan.xml;

import com.microstar.xml.XmlException;
import com.microstar.xml.XmlHandler;

import java.io.StringReader;
import java.util.LinkedList;
import java.util.List;

public class XmlElementExtractor implements XmlHandler {

	private XmlCharData cdata_;

	private XmlElement current_;

	private LinkedList<XmlAtom> elements_;

	public boolean skipCharData = false;

	public XmlElementExtractor() {
	}

	public void attribute(String aname, String value, boolean isSpecified)
			throws Exception {
		current_.setAttribute(aname, value);
	}

	/**
	 * If the run has any non-whitespace char, the whole run, surrounding whitespace included,
	 * becomes one child of the open element. For example, " a " is kept as is and " \n" is
	 * dropped.
	 */
	public void charData(char[] ch, int start, int length) throws Exception {
		// Only keep char data that contains at least one non-whitespace char
		if (!skipCharData) {
			for (int i = start; i < start + length; i++) {
				if (Character.isWhitespace(ch[i])) {
					continue;
				}

				XmlCharData cdata = new XmlCharData(ch, start, length);

				XmlElement parent = (XmlElement) elements_.getLast();
				parent.addElement(cdata);

				return;
			}
		}

	}

	public void doctypeDecl(String name, String publicId, String systemId)
			throws Exception {
	}

	public void endDocument() throws Exception {
	}

	public void endElement(String elname) throws Exception {
		elements_.removeLast();
	}

	public void endExternalEntity(String systemId) throws Exception {
	}

	public void error(String message, String systemId, int line, int column)
			throws XmlException, Exception {
		throw new XmlException(message, systemId, line, column);
	}

	public XmlElement getResult() {
		// After a full parse, only the pseudo-element is left on the stack, so its first child is
		// the document element.
		XmlElement root = (XmlElement) elements_.getLast();
		List<XmlAtom> elements = root.getElements();
		XmlElement result = (XmlElement) elements.get(0);
		return result;
	}

	public void ignorableWhitespace(char[] ch, int start, int length)
			throws Exception {
	}

	public void processingInstruction(String target, String data)
			throws Exception {
	}

	public Object resolveEntity(String publicId, String systemId)
			throws Exception {
		// Every external entity resolves to an empty reader, so it adds nothing to the tree.
		return new StringReader("");
	}

	public void startDocument() throws Exception {
		current_ = new XmlElement("new");

		// Build a pseudo-element that is the parent of the root's element.
		// We want to do this in order to reuse the code in charData and
		// endElement.
		elements_ = new LinkedList<XmlAtom>();
		elements_.add(new XmlElement("root"));
	}

	public void startElement(String elname) throws Exception {
		current_.setName(elname);

		XmlElement parent = (XmlElement) elements_.getLast();
		parent.addElement(current_);
		elements_.addLast(current_);

		// A fresh pending element keeps the next start tag's attributes off the element just
		// pushed.
		current_ = new XmlElement("new");
	}

	public void startExternalEntity(String systemId) throws Exception {
	}

}
