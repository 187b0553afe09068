package com.lanrilor.bizlib.command.handler;

import android.util.Xml;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Class defining push notifications
 */
public class PushMessageXmlParser extends DefaultHandler {
  private static final String APP_ID_TAG = "appId";
  private static final String MESSAGE_TAG = "message";
  private static final String VALUE_ATTR = "value";

  private final String xml;
  /**
   * appId defaults to empty, but message defaults to null when no message element appears.
   */
  private String appId = "";
  private String message;

  /**
   * Constructor
   *
   * @param xml of the message
   */
  public PushMessageXmlParser(String xml) {
    this.xml = xml;
  }

  /**
   * Get the application ID
   *
   * @return the application ID
   */
  public String getAppId() {
    return appId;
  }

  /**
   * Get the message
   *
   * @return the message
   */
  public String getMessage() {
    return message;
  }

  /**
   * Parse the XML context
   *
   * @throws org.xml.sax.SAXException
   * @throws java.lang.NullPointerException
   */
  public void parse() throws SAXException, NullPointerException  {
    // Checked before parsing so null input fails with a clear message instead of inside the
    // parser.
    if(xml == null)
      throw new NullPointerException("The class xml is null.");
    Xml.parse(xml, this);
  }

  /**
   * Begin the element space and start event
   * @param uri element namespace
   * @param localName local name
   * @param name element name
   * @param attributes attributes
   * @throws SAXException
   */
  @Override
  public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
    super.startElement(uri, localName, name, attributes);
    // Tags match by local name, case-insensitively. A repeated element overwrites the earlier
    // value, so the last one wins. A missing value attribute gives null.
    if (localName.equalsIgnoreCase(APP_ID_TAG)){
        appId  = attributes.getValue(VALUE_ATTR);
    }
    if (localName.equalsIgnoreCase(MESSAGE_TAG)){
      message = attributes.getValue(VALUE_ATTR);
    }
  }
}
