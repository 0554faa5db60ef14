/*
 * Checks XmlAttributeParser's conversions between attribute strings and values. Times go both ways
 * as hh:mm:ss, lists are kept as comma-joined strings, and typed getters and setters read and
 * write periods, lifetimes, deadlines, keys and sources, along with what each getter gives when
 * the attribute is absent.
 */
package casa.dodwan.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;

import org.junit.Test;

public class XmlAttributeParserTest {

    @Test
    public void hoursMinutesSecondsBothWays() {
        // 3723999 ms is 3723 whole seconds, 1 h 2 min 3 s; the leftover 999 ms are dropped.
        assertEquals("01:02:03", XmlAttributeParser.to_hh_mm_ss(3723999));
        assertEquals("-00:00:05", XmlAttributeParser.to_hh_mm_ss(-5000));
        // Hours do not wrap at 24: 360000000 ms is 100 h.
        assertEquals("100:00:00", XmlAttributeParser.to_hh_mm_ss(360000000L));
        assertEquals(3723000, XmlAttributeParser.from_hh_mm_ss("01:02:03"));
        // Two fields read as minutes and seconds: 1:30 is 90 s.
        assertEquals(90000, XmlAttributeParser.from_hh_mm_ss("1:30"));
        assertEquals(-5000, XmlAttributeParser.from_hh_mm_ss("-00:00:05"));
    }

    @Test(expected = NumberFormatException.class)
    public void aWordIsNotATime() {
        XmlAttributeParser.from_hh_mm_ss("soon");
    }

    @Test
    public void listsKeepTheirItemsAndOrder() {
        XmlElement elt = new XmlElement("descriptor");
        LinkedList<String> relays = new LinkedList<String>(Arrays.asList("c", "a", "b"));
        // Items are joined with commas in list order.
        XmlAttributeParser.setLinkedList(elt, "relays", relays);
        XmlAttributeParser.setList(elt, "keys", new HashSet<String>(relays));
        assertEquals("c,a,b", elt.getAttribute("relays"));
        assertEquals(relays, XmlAttributeParser.getLinkedList(elt, "relays"));
        assertEquals(new HashSet<String>(relays), XmlAttributeParser.getList(elt, "keys"));

        XmlAttributeParser.setList(elt, "keys", new HashSet<String>());
        assertTrue(XmlAttributeParser.getList(elt, "keys").isEmpty());
    }

    @Test
    public void typedValuesAndAbsentOnes() {
        XmlElement elt = new XmlElement("descriptor");
        // Absent attributes give -1 for numbers, null for deadline and source, and an empty list.
        assertEquals(-1, XmlAttributeParser.getPeriod(elt));
        assertEquals(-1, XmlAttributeParser.getHopsToLive(elt));
        assertNull(XmlAttributeParser.getDeadline(elt));
        assertNull(XmlAttributeParser.getSource(elt));
        assertTrue(XmlAttributeParser.getList(elt, "forwarders").isEmpty());

        XmlAttributeParser.setPeriod(elt, 90000);
        XmlAttributeParser.setLifetime(elt, 1500);
        XmlAttributeParser.setDeadline(elt, new Date(1797000000000L));
        XmlAttributeParser.setKey(elt, "k1");
        // 90000 ms is written as one minute thirty.
        assertEquals("00:01:30", elt.getAttribute("period"));
        // 1500 ms reads back as 1000, losing the half second.
        assertEquals(1000, XmlAttributeParser.getLifetime(elt));
        assertEquals(new Date(1797000000000L), XmlAttributeParser.getDeadline(elt));
        // setKey writes the documentId attribute.
        assertEquals("k1", elt.getAttribute("documentId"));

        XmlAttributeParser.setSource(elt, "n1");
        // Setting null removes the attribute set just before.
        XmlAttributeParser.setSource(elt, null);
        assertNull(elt.getAttribute("source"));
    }
}
