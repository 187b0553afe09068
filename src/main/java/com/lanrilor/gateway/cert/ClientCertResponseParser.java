/*
 * A SAX handler that pulls the status, description, certificate and user id text out of a response
 * XML string. parse hands the string to Android's Xml.parse. startElement switches the tag state
 * by case-insensitive local name, characters appends text to the matching field, and endElement
 * resets the state to PARENT, so text after a closing element is ignored. Fields stay null when
 * their element is absent, and fatal parse errors propagate from parse as SAXException.
 */
package com.lanrilor.gateway.cert;

import android.util.Xml;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class ClientCertResponseParser extends DefaultHandler {
    public static final String STATUS_ELEMENT = "Status";
    public static final String DESCRIPTION_ELEMENT = "Description";
    public static final String CERT_ELEMENT = "AWAuthenticationCertificate";
    public static final String USER_ID_ELEMENT = "UserId";
	private final String responseXml;
	private String certificate, status, description, userId;

    public enum TAG {
		STATUS, DESC, CERT, USERID, PARENT
	};
	private TAG tag = TAG.PARENT;

	public ClientCertResponseParser(String responseXml) {
		super();
		this.responseXml = responseXml;
	}
	
	public String getCertificate() {
		return certificate;
	}

	public String getDescription() {
		return description;
	}
	
	public String getStatus() {
		return status;
	}

	/**
	 * Text arriving before any known element is ignored, since tag starts as PARENT.
	 */
	public void characters(char[] ch, int start, int length) {
		switch (tag) {
		case DESC:
			// Like the certificate, these fields and the user id join the text if it arrives in pieces.
			description = (description == null ? "" : description) + new String(ch, start, length);
			break;
		case STATUS:
			status = (status == null ? "" : status) + new String(ch, start, length);
			break;
		case CERT:
			// in case the xml is big, characters() can be called multiple times
			// for the same content, for example:
			// "xxxx" -> "xx"+"xx"
			if (certificate == null) {
				certificate = "";
			}
			certificate += new String(ch, start, length);
			break;
		case USERID:
			userId = (userId == null ? "" : userId) + new String(ch, start, length);
			break;
		default:
		}
	}

    public String getUserId() {
        return userId;
    }


    public void parse() throws SAXException {
		if (responseXml == null) {
			// A null string raises NullPointerException here, not SAXException.
			throw new NullPointerException("The class xml message is null.");
		}
		Xml.parse(responseXml, this);
	}

	public void endDocument() {
	}

	public void endElement(String uri, String localName, String name) {
		// Any closing element, known or not, resets the state.
		tag = TAG.PARENT;
	}

	public void endPrefixMapping(String prefix) {
	}

	public void fatalError(SAXParseException exception) throws SAXException {
		// Rethrowing stops Xml.parse and surfaces the error to the caller of parse.
		throw exception;
	}

	public void ignorableWhitespace(char[] ch, int start, int length) {
	}

	public void startDocument() {
	}

	public void startElement(String uri, String localName, String name,
			Attributes attributes) {
		// Unmatched names leave tag unchanged, so text in a child element inside a known element
		// still goes to that element's field.
		if (localName.equalsIgnoreCase(CERT_ELEMENT)) {
			tag = TAG.CERT;
		} else if (localName.equalsIgnoreCase(USER_ID_ELEMENT)) {
			tag = TAG.USERID;
		} else if (localName.equalsIgnoreCase(STATUS_ELEMENT)) {
			tag = TAG.STATUS;
		} else if (localName.equalsIgnoreCase(DESCRIPTION_ELEMENT)) {
			tag = TAG.DESC;
		}
	}

	public void startPrefixMapping(String prefix, String uri) {
	}

	public void warning(SAXParseException exception) {
	}
	
	@Override
    public String toString() {
        return "ClientCertResponseParser [mAuthCert=" + certificate + ", mStatus=" + status
                + ", mDescription=" + description + ", mUserId=" + userId
                + ", mTag=" + tag + "]";
    }

}
