/*
 * Unit checks for docware and util helpers that need no network. They cover searching and
 * compressing a generic document, profile matching, fragment and key-list round trips, looking up
 * command-line arguments, reading lines from standard input, boolean buffer writes and CRLF line
 * endings. Each test builds its input in memory and compares what comes back.
 */
package casa.dodwan.docware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import casa.dodwan.util.ArgumentNotFoundException;
import casa.dodwan.util.ArgumentParsing;
import casa.dodwan.util.ArgumentParsingException;
import casa.dodwan.util.CRLFPrintWriter;
import casa.dodwan.util.Command;
import casa.dodwan.util.DataBufferizer;
import casa.dodwan.xml.XmlElement;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.util.Set;

import org.junit.Test;

public class DocumentTest {

    @Test
    public void documentsSearchAndCompressTheirElements() throws Exception {
        Document doc = new Document(XmlElement.fromXmlString(
            "<catalog><descriptor source=\"n1\"/><descriptor source=\"n2\"/></catalog>"));
        Document pattern = new Document("descriptor");
        pattern.setAttribute("source", "n1");
        // search returns the nested elements that match the pattern's element name and attributes,
        // and only the n1 descriptor does.
        Set<Document> found = doc.search(pattern);
        assertEquals(1, found.size());
        assertEquals("n1", found.iterator().next().getAttribute("source"));
        // getLength equals the byte count of the serialized form.
        assertEquals(doc.toBytes().length, doc.getLength());
        assertEquals(new String(doc.toBytes()), new String(Document.fromCompress(doc.compress()).toBytes()));
    }

    @Test
    public void aProfileMatchesTheDescriptorsOfAnyOfItsPatterns() throws Exception {
        // The profile parsed from bytes already holds one pattern, source=n1.
        Profile profile = new Profile("<profile><descriptor source=\"n1\"/></profile>".getBytes());
        Descriptor news = new Descriptor();
        news.setAttribute("type", "news");
        profile.addDescriptor(news);
        // A copy of news adds nothing, since the count stays at 2 rather than 3, so equal
        // descriptors count as one pattern.
        profile.addDescriptor(new Descriptor(news));
        assertEquals(2, profile.getDescriptors().size());

        Descriptor doc = new Descriptor();
        doc.setSource("n2");
        doc.setAttribute("type", "news");
        // doc, with source n2, matches through the news pattern alone. Once that pattern is
        // removed, only setting the source to n1 makes doc match again.
        assertTrue(profile.isMatchedBy(doc));
        profile.removeDescriptor(news);
        assertFalse(profile.isMatchedBy(doc));
        doc.setSource("n1");
        assertTrue(profile.isMatchedBy(doc));
    }

    @Test
    public void fragmentsAndKeyListsKeepWhatTheyHold() throws Exception {
        DocumentFragment fragment = new DocumentFragment();
        // The payload holds < and &, which must survive being written into XML and parsed back.
        fragment.setPayload("1 < 2 & 3");
        fragment.setFragmentId(1);
        fragment.setNbFragments(3);
        DocumentFragment read = new DocumentFragment(XmlElement.fromXmlString(new String(fragment.toBytes())));
        assertEquals("1 < 2 & 3", read.getPayload());
        assertEquals(1, read.getFragmentId());
        assertEquals(3, read.getNbFragments());

        KeyList keys = new KeyList(Set.of("k1", "k2"));
        // Two copy constructors in a row keep the same key set.
        assertEquals(Set.of("k1", "k2"), new KeyList(new KeyList(keys)).getKeys());
    }

    @Test
    public void argumentsAreFoundAfterTheirFlag() throws Exception {
        // Each flag is followed by its value, except -x, which comes last and has none.
        String[] args = {"-t", "3", "-p", "00:01:00", "-x"};
        assertEquals(3, ArgumentParsing.searchInt("-t", args));
        // hh:mm:ss converts to milliseconds: 00:01:00 gives 60000.
        assertEquals(60000, ArgumentParsing.search_hh_mm_ss("-p", args));
        try {
            // A flag that is present but has no value throws ArgumentParsingException naming the
            // flag. A flag that is absent throws ArgumentNotFoundException instead.
            ArgumentParsing.searchString("-x", args);
            assertTrue(false);
        } catch (ArgumentParsingException e) {
            assertEquals("-x", e.argument);
        }
        try {
            ArgumentParsing.searchLong("-c", args);
            assertTrue(false);
        } catch (ArgumentNotFoundException e) {
            assertEquals("-c", e.argument);
        }
    }

    @Test
    public void standardInputAndBuffersGiveBackWhatWasPutIn() throws Exception {
        // Command.readLine reads from the replaced standard input, one line per call, without the
        // newline.
        System.setIn(new ByteArrayInputStream("a\nb\n".getBytes()));
        assertEquals("a", Command.readLine());
        assertEquals("b", Command.readLine());

        byte[] buffer = new byte[1];
        DataBufferizer.writeBoolean(true, buffer, 0);
        // The second write goes to the same byte and replaces the first, so false is read back.
        DataBufferizer.writeBoolean(false, buffer, 0);
        assertFalse(DataBufferizer.readBoolean(buffer, 0));
    }

    @Test
    public void crlfLinesWhateverThePlatform() {
        StringWriter text = new StringWriter();
        CRLFPrintWriter out = new CRLFPrintWriter(text);
        // println ends lines with \r\n for strings and numbers alike, whatever the platform's
        // separator.
        out.println("a");
        out.println(2);
        out.flush();
        assertEquals("a\r\n2\r\n", text.toString());

        StringWriter flushed = new StringWriter();
        // With autoflush on, println pushes the text through the BufferedWriter without an
        // explicit flush.
        new CRLFPrintWriter(new BufferedWriter(flushed), true).println("b");
        assertEquals("b\r\n", flushed.toString());
    }
}
