package casa.dodwan.xml;

import java.io.PrintStream;

/**
 * Text inside an element. It is written with &amp;, &lt; and &gt; escaped, so that it parses back
 * to the same text.
 */
public class XmlCharData implements XmlAtom {

  private String data_;

  public XmlCharData() {
    data_ = "";
  }

  public XmlCharData(char[] ch, int start, int length) {
    data_ = new String(ch, start, length);
  }

  public Object clone() {
    XmlCharData result = new XmlCharData();
    result.data_ = data_;
    return result;
  }

  public String getData() {
    return data_;
  }

  public void setData(String data) {
    data_ = data;
  }

  public String toString() {
    // Shows the raw text, not escaped.
    return "XmlCharData('" + data_ + "')";
  }

  public void toXml(PrintStream out, String indent) {
    // indent is not used: spaces added before the text would become part of the data.
    out.print(escape(data_));
  }

  /**
   * The text with &amp;, &lt; and &gt; escaped.
   */
  static String escape(String text) {
    // '&' goes first; otherwise the '&' of "&lt;" would be escaped again into "&amp;lt;".
    return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
  }
}
