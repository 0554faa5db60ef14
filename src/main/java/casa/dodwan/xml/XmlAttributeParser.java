/*
 * Turns the string attributes of an XmlElement into typed values and back through static helpers.
 * Each named getter and setter pairs one attribute name with a private codec for text, integers,
 * ISO-8601 instants, hh:mm:ss durations or comma-separated lists. Bad text surfaces as the
 * unchecked exception of the parser it reaches.
 */
package casa.dodwan.xml;

import java.time.Instant;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

/**
 * Reads and writes typed attributes of an XmlElement. Lists are comma-separated; dates are
 * ISO-8601 instants such as 2026-12-12T15:00:00Z; periods and lifetimes are milliseconds here and
 * hh:mm:ss in the attribute. An absent number reads -1, an absent text or date reads null, an absent
 * list reads empty; setting null removes the attribute.
 */
public class XmlAttributeParser {

  /**
   * Milliseconds as hours:minutes:seconds, each at least two digits; the milliseconds below a second
   * are dropped. For example 3723000 gives 01:02:03 and -5000 gives -00:00:05.
   */
  public static String to_hh_mm_ss(long ms) {
    // The sign is taken before dividing so that it survives values under a second: for -1500,
    // division toward zero gives -1, abs gives 1, and the result is -00:00:01.
    String sign = ms < 0 ? "-" : "";
    // Dividing first keeps Math.abs away from Long.MIN_VALUE, whose absolute value overflows.
    long s = Math.abs(ms / 1000);
    // The format sets only a minimum width, so hours past 99 widen the field: 360000000 ms prints
    // 100:00:00.
    return String.format("%s%02d:%02d:%02d", sign, s / 3600, (s / 60) % 60, s % 60);
  }

  /**
   * The inverse of to_hh_mm_ss; "ss" and "mm:ss" are read too.
   */
  public static long from_hh_mm_ss(String s) {
    boolean negative = s.startsWith("-");
    String[] parts = (negative ? s.substring(1) : s).split(":");
    if (parts.length > 3) {
      throw new IllegalArgumentException("not hh:mm:ss: " + s);
    }
    long seconds = 0;
    // Each field shifts the total by sixty and is not capped at 59: 1:02:03 gives ((1*60)+2)*60+3
    // = 3723 seconds, and 1:90 reads as 150 seconds. An empty field makes Long.parseLong throw
    // NumberFormatException.
    for (String part : parts) {
      seconds = seconds * 60 + Long.parseLong(part);
    }
    return (negative ? -seconds : seconds) * 1000;
  }

  public static String toString(Collection<String> values, String separator) {
    return String.join(separator, values);
  }

  public static Set<String> getList(XmlElement elt, String att) {
    // Duplicates collapse and order is lost, so a,b,a reads as {a, b}.
    return new HashSet<String>(getLinkedList(elt, att));
  }

  public static void setList(XmlElement elt, String att, Set<String> values) {
    elt.setAttribute(att, toString(values, ","));
  }

  public static LinkedList<String> getLinkedList(XmlElement elt, String att) {
    LinkedList<String> result = new LinkedList<String>();
    String value = elt.getAttribute(att);
    // Without this check, splitting an empty string would give one empty item. With it, an empty
    // attribute reads as an empty list, which is also what setList writes for an empty set.
    if (value != null && !value.isEmpty()) {
      // String.split keeps inner empty items but drops trailing ones: a,,b gives [a, , b], while
      // a,b, gives [a, b].
      for (String item : value.split(",")) {
        result.add(item);
      }
    }
    return result;
  }

  public static void setLinkedList(XmlElement elt, String att, LinkedList<String> values) {
    elt.setAttribute(att, toString(values, ","));
  }

  private static void setText(XmlElement elt, String att, String value) {
    if (value == null) {
      elt.removeAttribute(att);
    } else {
      elt.setAttribute(att, value);
    }
  }

  private static int getInt(XmlElement elt, String att) {
    String value = elt.getAttribute(att);
    // A stored -1 reads the same as an absent attribute. Text that is not a whole number throws
    // NumberFormatException.
    return value == null ? -1 : Integer.parseInt(value);
  }

  private static Date getInstant(XmlElement elt, String att) {
    String value = elt.getAttribute(att);
    // Text that Instant.parse rejects throws DateTimeParseException.
    return value == null ? null : Date.from(Instant.parse(value));
  }

  private static void setInstant(XmlElement elt, String att, Date date) {
    // Instant.toString writes UTC with a trailing Z and prints fractional seconds when they are
    // nonzero, so milliseconds survive a write and a read.
    setText(elt, att, date == null ? null : date.toInstant().toString());
  }

  private static long getDuration(XmlElement elt, String att) {
    String value = elt.getAttribute(att);
    return value == null ? -1 : from_hh_mm_ss(value);
  }

  public static String getKey(XmlElement elt) { return elt.getAttribute("documentId"); }

  public static void setKey(XmlElement elt, String key) { setText(elt, "documentId", key); }

  public static String getSource(XmlElement elt) { return elt.getAttribute("source"); }

  public static void setSource(XmlElement elt, String source) { setText(elt, "source", source); }

  public static String getDestination(XmlElement elt) { return elt.getAttribute("destination"); }

  public static void setDestination(XmlElement elt, String destination) {
    setText(elt, "destination", destination);
  }

  public static String getServiceType(XmlElement elt) { return elt.getAttribute("serviceType"); }

  public static void setServiceType(XmlElement elt, String type) { setText(elt, "serviceType", type); }

  public static String getRequestType(XmlElement elt) { return elt.getAttribute("requestType"); }

  public static void setRequestType(XmlElement elt, String type) { setText(elt, "requestType", type); }

  public static String getForwarderType(XmlElement elt) { return elt.getAttribute("forwarderType"); }

  public static void setForwarderType(XmlElement elt, String type) {
    setText(elt, "forwarderType", type);
  }

  public static String getLastRelay(XmlElement elt) { return elt.getAttribute("lastRelay"); }

  public static void setLastRelay(XmlElement elt, String relay) { setText(elt, "lastRelay", relay); }

  public static String getAckId(XmlElement elt) { return elt.getAttribute("ackId"); }

  public static void setAckId(XmlElement elt, String ackId) { setText(elt, "ackId", ackId); }

  public static Set<String> getAckRequests(XmlElement elt) { return getList(elt, "ackRequests"); }

  public static void setAckRequests(XmlElement elt, Set<String> requests) {
    setList(elt, "ackRequests", requests);
  }

  public static Date getDate(XmlElement elt) { return getInstant(elt, "date"); }

  public static void setDate(XmlElement elt, Date date) { setInstant(elt, "date", date); }

  public static Date getDeadline(XmlElement elt) { return getInstant(elt, "deadline"); }

  public static void setDeadline(XmlElement elt, Date deadline) { setInstant(elt, "deadline", deadline); }

  public static int getHopsToLive(XmlElement elt) { return getInt(elt, "hopsToLive"); }

  /**
   * The integer setters always write the attribute; none of them can remove it.
   */
  public static void setHopsToLive(XmlElement elt, int hops) {
    elt.setAttribute("hopsToLive", String.valueOf(hops));
  }

  public static int getFragmentId(XmlElement elt) { return getInt(elt, "fragmentId"); }

  public static void setFragmentId(XmlElement elt, int id) {
    elt.setAttribute("fragmentId", String.valueOf(id));
  }

  public static int getNbFragments(XmlElement elt) { return getInt(elt, "nbFragments"); }

  public static void setNbFragments(XmlElement elt, int nb) {
    elt.setAttribute("nbFragments", String.valueOf(nb));
  }

  public static String getOriginalDocumentId(XmlElement elt) {
    return elt.getAttribute("originalDocumentId");
  }

  public static void setOriginalDocumentId(XmlElement elt, String id) {
    setText(elt, "originalDocumentId", id);
  }

  public static long getLifetime(XmlElement elt) { return getDuration(elt, "lifetime"); }

  public static void setLifetime(XmlElement elt, long lifetime) {
    // Milliseconds below a second are lost: a lifetime of 1500 writes 00:00:01 and reads back as
    // 1000.
    elt.setAttribute("lifetime", to_hh_mm_ss(lifetime));
  }

  public static long getPeriod(XmlElement elt) { return getDuration(elt, "period"); }

  public static void setPeriod(XmlElement elt, long period) {
    elt.setAttribute("period", to_hh_mm_ss(period));
  }
}
