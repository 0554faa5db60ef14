/*
 * STAND-IN: part of the replacement of an XML parser that no package registry serves (see
 * XmlHandler). It hands the work to the JDK's own SAX parser.
 */
package com.microstar.xml;

import java.io.InputStream;
import java.io.Reader;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parses a document and reports it to the handler. Text between two tags is reported as one
 * charData call. The handler is kept per thread, as one parser may serve several threads, each
 * setting its handler and then parsing.
 */
public class XmlParser {
  private ThreadLocal<XmlHandler> handler_ = new ThreadLocal<XmlHandler>();

  public void setHandler(XmlHandler handler) {
    handler_.set(handler);
  }

  public void parse(String systemId, String publicId, Reader reader) throws Exception {
    InputSource source = new InputSource(reader);
    source.setSystemId(systemId);
    source.setPublicId(publicId);
    parse(source);
  }

  public void parse(String systemId, String publicId, InputStream stream, String encoding)
      throws Exception {
    InputSource source = new InputSource(stream);
    source.setSystemId(systemId);
    source.setPublicId(publicId);
    source.setEncoding(encoding);
    parse(source);
  }

  private void parse(InputSource source) throws Exception {
    try {
      SAXParserFactory.newInstance().newSAXParser().parse(source, new Adapter(handler_.get()));
    } catch (SAXParseException e) {
      handler_.get().error(e.getMessage(), e.getSystemId(), e.getLineNumber(), e.getColumnNumber());
      throw new XmlException(e.getMessage(), e.getSystemId(), e.getLineNumber(), e.getColumnNumber());
    } catch (SAXException e) {
      throw e.getException() != null ? e.getException() : e;
    }
  }

  /**
   * Turns SAX events into handler calls; a handler's exception ends the parse and is rethrown.
   */
  private static class Adapter extends DefaultHandler {
    private XmlHandler handler_;
    private StringBuilder text_ = new StringBuilder();

    Adapter(XmlHandler handler) {
      handler_ = handler;
    }

    private void flush() throws Exception {
      if (text_.length() > 0) {
        char[] chars = text_.toString().toCharArray();
        text_.setLength(0);
        handler_.charData(chars, 0, chars.length);
      }
    }

    public void startDocument() throws SAXException {
      try { handler_.startDocument(); } catch (Exception e) { throw new SAXException(e); }
    }

    public void endDocument() throws SAXException {
      try { handler_.endDocument(); } catch (Exception e) { throw new SAXException(e); }
    }

    public void startElement(String uri, String localName, String qName, Attributes atts)
        throws SAXException {
      try {
        flush();
        for (int i = 0; i < atts.getLength(); i++) {
          // Every attribute is reported as specified here, even one defaulted from a DTD, which
          // the library reports as not specified.
          handler_.attribute(atts.getQName(i), atts.getValue(i), true);
        }
        handler_.startElement(qName);
      } catch (Exception e) {
        throw new SAXException(e);
      }
    }

    public void endElement(String uri, String localName, String qName) throws SAXException {
      try {
        flush();
        handler_.endElement(qName);
      } catch (Exception e) {
        throw new SAXException(e);
      }
    }

    public void characters(char[] ch, int start, int length) {
      text_.append(ch, start, length);
    }

    public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
      try { handler_.ignorableWhitespace(ch, start, length); } catch (Exception e) { throw new SAXException(e); }
    }

    public void processingInstruction(String target, String data) throws SAXException {
      try { handler_.processingInstruction(target, data); } catch (Exception e) { throw new SAXException(e); }
    }

    public InputSource resolveEntity(String publicId, String systemId) throws SAXException {
      try {
        Object entity = handler_.resolveEntity(publicId, systemId);
        return entity instanceof Reader ? new InputSource((Reader) entity) : null;
      } catch (Exception e) {
        throw new SAXException(e);
      }
    }
  }
}
