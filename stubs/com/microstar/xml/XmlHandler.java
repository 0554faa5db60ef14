/*
 * STAND-IN: the XML parser that this project was written against is served by no package
 * registry. This folder holds a small replacement of its own, over the JDK's SAX parser, with only
 * the members that the project calls.
 */
package com.microstar.xml;

/**
 * Receives the events of a parse. The attributes of an element come before its startElement.
 */
public interface XmlHandler {
  void startDocument() throws Exception;
  void endDocument() throws Exception;
  Object resolveEntity(String publicId, String systemId) throws Exception;
  /**
   * This stub's parser never calls this, endExternalEntity or doctypeDecl; the library does.
   */
  void startExternalEntity(String systemId) throws Exception;
  void endExternalEntity(String systemId) throws Exception;
  void doctypeDecl(String name, String publicId, String systemId) throws Exception;
  void attribute(String aname, String value, boolean isSpecified) throws Exception;
  void startElement(String elname) throws Exception;
  void endElement(String elname) throws Exception;
  void charData(char[] ch, int start, int length) throws Exception;
  void ignorableWhitespace(char[] ch, int start, int length) throws Exception;
  void processingInstruction(String target, String data) throws Exception;
  void error(String message, String systemId, int line, int column) throws Exception;
}
