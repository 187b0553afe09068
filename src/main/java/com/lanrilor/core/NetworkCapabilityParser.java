/*
 * Reads a network capability configuration from an XML string through SAX callbacks, collecting
 * the version attribute of the networkCapability element and the text of the capability and
 * transport elements. Call parse before the getters. Parse logs every failure, including empty
 * input, instead of throwing, so after a failure the getters return empty strings. startElement
 * records the current element and clears the matching field, and characters appends text to it, so
 * when an element repeats, only the text of its last occurrence is kept.
 */
package com.lanrilor.core;

import android.text.TextUtils;
import android.util.Pair;
import android.util.Xml;

import com.lanrilor.util.LanriLorLog;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringReader;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class NetworkCapabilityParser extends DefaultHandler {

    private static final String TAG_NETWORK_CAPABILITY = "networkCapability";
    private static final String TAG_MDM = "MDM";
    private static final String TAG_CAPABILITY = "capability";
    private static final String TAG_TRANSPORT = "transport";
    private static final String TAG_VERSION = "version";

    private String xmlContent;
    private String version;
    /**
     * Name of the most recently started element; no end-element callback clears it, so later text
     * is still matched against the last element opened.
     */
    private String currentTag = null;
    private String capability;
    private String transport;

    public NetworkCapabilityParser(String xmlContent) {
        this.xmlContent = xmlContent;
    }

    public String getVersion() {
        // A missing or empty version attribute yields "" rather than null.
        return version == null || TextUtils.isEmpty(version) ? "" : version;
    }

    public Pair<String, String> getTransportAndCapability() {
        return new Pair<>(transport == null || TextUtils.isEmpty(transport) ? "" : transport, capability == null || TextUtils
                .isEmpty(capability) ? "" : capability);
    }

    public void parse() throws SAXException {
        StringReader reader = null;

        try {

            // Empty or null content is raised as FileNotFoundException only to route it to the
            // logging catch below; nothing reaches the caller.
            if (!TextUtils.isEmpty(xmlContent)) {
                reader = new StringReader(xmlContent);
            } else {
                throw new FileNotFoundException("The config xml file is null or does not exist.");
            }

            // Xml.parse drives the startElement and characters callbacks on this same object,
            // filling its fields.
            Xml.parse(reader, this);
        } catch (FileNotFoundException e) {
            LanriLorLog.error("FileNotFoundException occurred when parsing xml", e);
        } catch (IOException e) {
            LanriLorLog.error("IOException occurred when parsing xml", e);
        } catch (Exception e) {
            LanriLorLog.error(
                    String.format("Exception (%s) occurred when parsing xml", e.getClass().getName()),
                    e);
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (Exception e) {
                LanriLorLog.error("Exception occurred when closing config string reader", e);
            }
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        super.characters(ch, start, length);
        // Whitespace-only chunks such as indentation are skipped, but non-blank chunks are
        // appended untrimmed, so " wifi " keeps its spaces.
        if (!TextUtils.isEmpty(new String(ch, start, length).trim())) {
            if (currentTag.equalsIgnoreCase(TAG_CAPABILITY)) {
                // Chunks of a text node split across several callbacks are joined.
                capability = (capability == null ? "" : capability) + new String(ch, start, length);
            } else if (currentTag.equalsIgnoreCase(TAG_TRANSPORT)) {
                transport = (transport == null ? "" : transport) + new String(ch, start, length);
            }
        }
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes)
            throws SAXException {
        super.startElement(uri, localName, qName, attributes);
        currentTag = localName;
        // Matching uses localName and ignores case, so an element named Capability also counts.
        if (localName.equalsIgnoreCase(TAG_CAPABILITY)) {
            capability = null;
        } else if (localName.equalsIgnoreCase(TAG_TRANSPORT)) {
            transport = null;
        }
        if (localName.equalsIgnoreCase(TAG_NETWORK_CAPABILITY)) {
            // A missing attribute gives null, which getVersion turns into "".
            version = attributes.getValue(TAG_VERSION);
        }
    }
}
