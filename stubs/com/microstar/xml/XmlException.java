/*
 * STAND-IN: part of the replacement of an XML parser that no package registry serves (see
 * XmlHandler).
 */
package com.microstar.xml;

/**
 * A document that could not be parsed, with where the fault is.
 */
public class XmlException extends Exception {
  public XmlException(String message, String systemId, int line, int column) {
    // Line and column go into the message only. The library's class also keeps them apart, with
    // their own getters.
    super(message + " (" + (systemId == null ? "" : systemId + ", ") + "line " + line + ", column "
        + column + ")");
  }
}
