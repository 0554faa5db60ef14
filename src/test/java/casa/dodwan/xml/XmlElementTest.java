/*
 * Builds a small tree whose attribute holds quotes, an ampersand and angle brackets, and whose
 * text child holds "<", "&&" and ">". It writes the tree out and parses it back, expecting the
 * same names, values and text, and the same string when written again. A document with mismatched
 * tags must raise XmlException.
 */
package casa.dodwan.xml;

import static org.junit.Assert.assertEquals;

import com.microstar.xml.XmlException;

import org.junit.Test;

public class XmlElementTest {

    @Test
    public void parsesElementsAttributesAndTextBackToTheSame() throws Exception {
        XmlElement root = new XmlElement("catalog");
        XmlElement child = new XmlElement("descriptor");
        child.setAttribute("documentId", "k1");
        child.setAttribute("source", "a \"b\" & <c>");
        root.addElement(child);
        XmlElement text = new XmlElement("document-fragment");
        // 14 is the full length of the text.
        text.addElement(new XmlCharData("a < b && c > d".toCharArray(), 0, 14));
        root.addElement(text);

        XmlElement parsed = XmlElement.fromXmlString(root.toXmlString());

        assertEquals("catalog", parsed.getName());
        assertEquals(2, parsed.getElements().size());
        assertEquals("k1", ((XmlElement) parsed.getElements().get(0)).getAttribute("documentId"));
        assertEquals("a \"b\" & <c>", ((XmlElement) parsed.getElements().get(0)).getAttribute("source"));
        XmlElement parsedText = (XmlElement) parsed.getElements().get(1);
        assertEquals(1, parsedText.getElements().size());
        assertEquals("a < b && c > d", ((XmlCharData) parsedText.getElements().get(0)).getData());
        // Writing the parsed tree again gives exactly the first string.
        assertEquals(root.toXmlString(), parsed.toXmlString());
    }

    @Test(expected = XmlException.class)
    public void aBrokenDocumentIsRefused() throws Exception {
        // descriptor is never closed before catalog ends.
        XmlElement.fromXmlString("<catalog><descriptor></catalog>");
    }
}
