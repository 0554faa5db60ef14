package casa.dodwan.xml;

import java.io.PrintStream;

/**
 * A part of an XML document: an element or a run of text.
 */
public interface XmlAtom {

  /**
   * Output in XML format, each line prefixed by indent.
   */
  public void toXml(PrintStream out, String indent);

  /**
   * Public so that atoms can be copied through this interface.
   */
  public Object clone();
}
