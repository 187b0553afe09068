package app.profile.settings;

import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Xml;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Collects each top-level bundle inside a bundle array as raw XML, parses it separately into
 * parcelables, and stores them in the target Bundle under arrayKey.
 */
class BundleXmlParser extends DefaultHandler {
    
    // the name of the bundle
    private String bundleName;
    // Depth of how deep we are nested in arrays
    private int arrayDepth = 0;
    // Depth of how deep we are nested in bundles
    private int bundleDepth = 0;

    // All the parcelables we are defining
    protected ArrayList<Parcelable>parcelables;
    // Name of the key we will populate
    private String arrayKey;
    // Bundle to populate our array into
    private Bundle bundle;
    // String of the xml for the current bundle we are in
    private String currentXml;
    // Callback for the xml parser for a single bundle
    protected ProfileSettingsBundle callback;

    private static final String TAG_PARM = "parm";
    private static final String TAG_NAME = "name";
    private static final String TAG_TYPE = "type";

    public BundleXmlParser(String arrayKey, Bundle bundle, ProfileSettingsBundle currentCallback) {
        super();
        this.arrayKey = arrayKey;
        this.bundle = bundle;
        this.parcelables = new ArrayList<Parcelable>();
        this.callback = currentCallback;
        this.currentXml = "";
    }

    /**
     * Each bundle is parsed with a fresh GroupBundleSettingParser that appends to the shared
     * parcelables list.
     */
    public void parseInto(String name, String data) throws SAXException {
        GroupBundleSettingParser tempCallback = new GroupBundleSettingParser(name, this.parcelables, this.callback);
        Xml.parse(data, tempCallback);
    }

    @Override
    public void characters(char[] buffer, int offset, int count)
            throws SAXException {
        // Text is appended at every depth, escaped again as it is markup content; currentXml is
        // reset when each top-level bundle starts.
        currentXml += TextUtils.htmlEncode(new String(buffer, offset, count));
    }

    @Override
    public void endElement(String uri, String localName,
            String qname) throws SAXException {
        // Closing tags are recorded only inside a bundle, so the outer array tag is not part of
        // any bundle's XML.
        if (bundleDepth > 0) {
            currentXml += new StringBuilder().append("</").append(localName).append(">").toString();
        }
        if ("bundle_array".equalsIgnoreCase(localName)) {
            // Depth 0 means the outermost array is closing, so all collected parcelables are
            // stored at once.
            if (arrayDepth == 0) {
                Parcelable[] parcelables = new Parcelable[this.parcelables.size()];
                this.parcelables.toArray(parcelables);
                bundle.putParcelableArray(arrayKey, parcelables);
            }
            --arrayDepth;
        } else if ("bundle".equalsIgnoreCase(localName)) {
             // We are at the top level of our structure now, the real callback can parse this
            if (bundleDepth == 1) {
                parseInto(bundleName, currentXml);
            }
            --bundleDepth;
        }
    }

    @Override
    public void startElement(String uri, String localName, String name,
            Attributes attributes) throws SAXException {
        super.startElement(uri, localName, name, attributes);
        if (bundleDepth > 0) {
            int length = attributes.getLength();
            // Need to write out the entities ourselves
            if (length == 0) {
                // Both branches open the tag the same way; the closing > is added after the loop
                // for either.
                currentXml += new StringBuilder().append("<").append(localName).toString();
            } else {
                currentXml += new StringBuilder().append("<").append(localName).toString();
                for (int idx = 0; idx < length; idx++) {
                    currentXml += new StringBuilder().append(" ").append(attributes.getLocalName(idx)).append("=\"").append(TextUtils.htmlEncode(attributes.getValue(idx))).append("\"").toString();
                }
            }
            currentXml += new StringBuilder().append(">").toString();
            if ("bundle_array".equalsIgnoreCase(localName)) {
                ++arrayDepth;
            }
        }
        if ("bundle".equalsIgnoreCase(localName)) {
            // At the top level of our structure, set up variables for the real callback to parcelize
            if (bundleDepth == 0) {
                bundleName = attributes.getValue(TAG_NAME);
                currentXml = new StringBuilder().append("<").append(localName).append(">").toString();
            }
            ++bundleDepth;
        }
    }


}
