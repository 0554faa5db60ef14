/*
 * Checks that descriptors and catalogs survive their XML and compressed encodings, that only a
 * descriptor element makes a Descriptor, and two attribute helpers. The first parses a
 * comma-separated name=value string into a matching pattern. The second stores a list of sets in
 * one attribute.
 */
package casa.dodwan.docware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import casa.dodwan.xml.XmlElement;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

import org.junit.Test;

public class DescriptorTest {

    @Test
    public void aDescriptorGoesThroughItsXmlAndItsCompressedForm() throws Exception {
        Descriptor desc = new Descriptor();
        desc.setDocumentId("k1");
        desc.setPeriod(2000);
        desc.setAttribute("cachable", "true");

        byte[] buffer = new byte[1000];
        DescriptorBufferizer bufferizer = new DescriptorBufferizer();
        // toBuffer writes from the given offset and returns the number of bytes written. The bytes
        // are the descriptor's XML text, as the next assertion shows.
        int length = bufferizer.toBuffer(desc, buffer, 0);
        assertTrue(new String(buffer, 0, length).startsWith("<descriptor "));
        Descriptor read = bufferizer.fromBuffer(buffer, 0, length);
        assertEquals("k1", read.getKey());
        assertEquals(2000, read.getPeriod());

        // Compressing and then uncompressing must give back XML text identical to the original.
        Descriptor uncompressed = Descriptor.fromCompress(desc.compress());
        assertEquals(desc.toXmlString(), uncompressed.toXmlString());
    }

    @Test(expected = Exception.class)
    public void anotherElementIsNotADescriptor() throws Exception {
        // A root element named profile is refused by the Descriptor constructor.
        new Descriptor(XmlElement.fromXmlString("<profile/>"));
    }

    @Test
    public void aCatalogHoldsKeyListsThroughXmlAndCompression() throws Exception {
        Catalog cat = new Catalog();
        cat.addDocument(new KeyList(new HashSet<String>(Arrays.asList("k1", "k2"))));

        // The same catalog is read back by two routes, from plain bytes and from its compressed
        // form, and both are checked the same way.
        Catalog plain = new Catalog(cat.toBytes());
        Catalog compressed = Catalog.fromCompress(cat.compress());

        for (Catalog read : Arrays.asList(plain, compressed)) {
            assertEquals("catalog", read.type());
            KeyList keys = new KeyList((XmlElement) read.getElements().get(0));
            assertEquals(new HashSet<String>(Arrays.asList("k1", "k2")), keys.getKeys());
        }
    }

    @Test
    public void attributesFromOneWordAndListsOfSets() throws Exception {
        // The value n.* still matches the source n1, so the values in this string act as patterns.
        Descriptor pattern = Descriptor.fromAttributes("source=n.*,type=news");
        Descriptor doc = new Descriptor();
        doc.setSource("n1");
        doc.setAttribute("type", "news");
        assertTrue(doc.matches(pattern));

        LinkedList<Set<String>> tree = new LinkedList<Set<String>>();
        tree.add(new HashSet<String>(Arrays.asList("b", "c")));
        tree.add(Collections.singleton("d"));
        doc.setAttributeLinkedListOfSet("relayTree", tree);
        // The list comes back equal, in the same order and with sets equal by content.
        assertEquals(tree, doc.getAttributeLinkedListOfSet("relayTree"));
    }

    @Test(expected = Exception.class)
    public void anAttributeWithoutValueIsRefused() throws Exception {
        // A name with no = and value makes fromAttributes throw.
        Descriptor.fromAttributes("source");
    }
}
