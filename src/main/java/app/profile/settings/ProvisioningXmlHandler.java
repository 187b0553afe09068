/*
 * A SAX handler that walks a wap-provisioningdoc and reports what it finds to subclass callbacks:
 * the document itself, each characteristic, each parm and each area id. A stack of characteristic
 * uuids tracks nesting, so a parm is reported against the innermost open characteristic and a
 * characteristic learns its parent. A parm with a value attribute is reported at once. A parm
 * without one switches the handler into capture mode: the nested markup and text are rebuilt as an
 * XML string and reported when the parm closes. Construct the handler with the XML, then call
 * parse(), which runs every callback synchronously.
 */
package app.profile.settings;

import android.text.TextUtils;
import android.util.Xml;

import androidx.annotation.Nullable;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Objects;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.helpers.DefaultHandler;

public abstract class ProvisioningXmlHandler extends DefaultHandler {

    /**
     * Set from the id attribute of the most recent wap-provisioningdoc start tag, and passed to
     * onCharacteristic for every characteristic after it.
     */
    protected String provisioningId;

    // The XML for this setting
    private final String xmlSource;
    // true when we are capturing the content of a string within a parm
    private boolean capturing;
    // How much <bundle_array> we are nested in in
    private int bundleArrayDepth = 0;
    // How much <bundle> we are nested in
    private int bundleDepth = 0;
    // The string captured so far in the parm
    private String accumulatedText;
    // How many other elements are open inside the captured parm, e.g. <array> or <string>
    private int capturedElementDepth = 0;
    // true when we are in a <areaIds> block
    private boolean inAreaIds = false;
    // true when we are in a <wap-provisioningdoc> block
    private boolean inProvisioningDoc = false;
    // Stack of parent characteristic uuids
    private Deque<String> characteristicStack = new ArrayDeque<String>();
    // Current parm name for capture mode
    private String parmName;
    // Current parm type for capture mode
    private String parmType;

    public ProvisioningXmlHandler(String xml) {
        this.xmlSource = xml;
    }

    @Override
    public void characters (char ch[], int start, int length) {
        // Text is kept only in capture mode. Plain text directly inside the parm is stored raw, so
        // "a&b" is delivered as "a&b". Inside <string>, <bundle> or similar it becomes "a&amp;b",
        // so the captured markup stays parseable.
        if (capturing == true) {
            String text = new String(ch, start, length);
            // Text inside captured markup is kept as XML, so it is re-escaped.
            if (bundleDepth != 0 || bundleArrayDepth != 0 || capturedElementDepth != 0) {
                text = TextUtils.htmlEncode(text);
            }
            accumulatedText += text;
        }
    }
    
    public void parse() throws SAXException{
        // Throws NullPointerException with this message when the handler was built with null XML.
        Objects.requireNonNull(xmlSource, "The class xml message is null.");
        Xml.parse(xmlSource, this);
    }

    @Override
    public void endElement(String uri, String localName, String name)  {
        // The parm check comes first but only applies at bundle depth 0. A </parm> nested inside a
        // bundle falls through to the capture branch and is written out as markup instead of
        // ending the capture.
        if (localName.equalsIgnoreCase(TAG_PARM) &&
                bundleDepth == 0 &&
                bundleArrayDepth == 0) {
            if (capturing == true) {
                // The value goes to the uuid on top of the stack when the parm closes, which is
                // the same characteristic that was open when it started.
                onParm(characteristicStack.peek(), parmName, accumulatedText, parmType);
            }
            // Reset for parms with a value attribute too, where capture was never on.
            capturing = false;
            return;
        } else if (localName.equalsIgnoreCase(TAG_BUNDLE_ARRAY)) {
            --bundleArrayDepth;
            accumulatedText += new StringBuilder().append("</").append(localName).append(">").toString();
            return;
        } else if (localName.equalsIgnoreCase(TAG_BUNDLE)) {
            --bundleDepth;
            accumulatedText += new StringBuilder().append("</").append(localName).append(">").toString();
            return;
        } else if (capturing == true) {
            --capturedElementDepth;
            accumulatedText += new StringBuilder().append("</").append(localName).append(">").toString();
            return;
        } else if (bundleArrayDepth != 0 || bundleDepth != 0) {
            return;
        }
        
        if (localName.equalsIgnoreCase(TAG_PROVISIONING_DOC)) {
            inProvisioningDoc = false;            
        } else if (inProvisioningDoc) {
            if (localName.equalsIgnoreCase(TAG_CHARACTERISTIC)) {
                // Matches the push in startElement, which also happens only inside a provisioning
                // doc, so the stack stays balanced for well-formed input.
                characteristicStack.pop();
            } else if (localName.equalsIgnoreCase(TAG_AREA_IDS)) {
                inAreaIds = false;
            }
        }
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        super.startElement(uri, localName, qName, attributes);
        if (localName.equalsIgnoreCase(TAG_PROVISIONING_DOC)) {
            String id = attributes.getValue(ATTR_ID);
            provisioningId = id;

            // start looking in XML for children of this provisoing doc
            inProvisioningDoc = true;

            String provisioningName = attributes.getValue(ATTR_NAME);
            String removable = attributes.getValue(ATTR_ALLOW_REMOVAL);
            String removalPassword = attributes.getValue(ATTR_REMOVAL_PASSWORD);
            String persistent = attributes.getValue(ATTR_ALLOW_PERSIST);
            onProvisioningDoc(id, provisioningName, removable, removalPassword, persistent);
        } else if (localName.equalsIgnoreCase(TAG_CHARACTERISTIC) &&
                inProvisioningDoc) {
            String uuid = attributes.getValue(ATTR_UUID);
            String parentUuid = characteristicStack.peek();
            // The uuid is pushed before the validity check below, so the pop in endElement stays
            // paired even when onCharacteristic is skipped.
            characteristicStack.push(uuid);
            String type = attributes.getValue(ATTR_TYPE);
            // onCharacteristic fires only when uuid and type are both non-blank. For a top-level
            // characteristic the stack was empty, so parentUuid is null.
            if (uuid != null &&
                    uuid.trim().length() != 0 &&
                    type != null &&
                    type.trim().length() != 0) {
                String target = attributes.getValue(ATTR_TARGET);
                onCharacteristic(uuid, type, provisioningId, target, parentUuid);
            }
        } else if (localName.equalsIgnoreCase(TAG_BUNDLE_ARRAY)) {
            ++bundleArrayDepth;
            accumulatedText += new StringBuilder().append("<").append(localName).append(">").toString();
        } else if (localName.equalsIgnoreCase(TAG_BUNDLE)) {
            ++bundleDepth;
            accumulatedText += new StringBuilder().append("<").append(localName).append(">").toString();
        } else if (localName.equalsIgnoreCase(TAG_PARM) &&
                characteristicStack.isEmpty() == false &&
                bundleDepth == 0 &&
                bundleArrayDepth == 0) {
            // <parm>
            String value = attributes.getValue(ATTR_VALUE);
            // Parms need an enclosing characteristic. The condition above drops a parm outside any
            // characteristic, and one inside a bundle is captured as plain markup.
            String name = attributes.getValue(ATTR_NAME);
            String type = attributes.getValue(ATTR_TYPE);
            if (value != null) {
                onParm(characteristicStack.peek(), name, value, type);
            } else {
                // Possibly a string array. This allows the XML parser to concatenate all the little
                // entities inside this parm into one big string.
                capturing = true;
                // Starting from an empty string and depth 0 means each captured parm is
                // independent of the previous one.
                accumulatedText = "";
                capturedElementDepth = 0;
                parmName = name;
                parmType = type;
            }
        } else if (localName.equalsIgnoreCase(TAG_AREA_IDS) &&
                inProvisioningDoc) {
            inAreaIds = true;
        } else if (localName.equalsIgnoreCase(ATTR_UUID_VALUE) &&
                inAreaIds) {
            // A uuid element counts only inside areaIds, and its id comes from its value attribute
            // rather than its text.
            onAreaId(attributes.getValue(ATTR_VALUE));
        } else if(localName.equalsIgnoreCase(TAG_INVALID_CUSTOM_PAYLOAD)) {
            // Throwing here aborts Xml.parse, so nothing after this element is reported.
            throw new SAXNotSupportedException("Received an invalid custom payload.");
        } else if(capturing == true) {
            // The capture branch is reached only after the bundle tags and the other known tags
            // have been ruled out. Attribute values are escaped, so <string lang="a&b"> is stored
            // as <string lang="a&amp;b">.
            ++capturedElementDepth;
            int length = attributes.getLength();
            // Need to write out the entities ourselves
            if (length != 0) {
                accumulatedText += new StringBuilder().append("<").append(localName).toString();
                for (int idx = 0; idx < length; idx++) {
                    accumulatedText += new StringBuilder().append(" ").append(attributes.getLocalName(idx)).append("=\"").append(TextUtils.htmlEncode(attributes.getValue(idx))).append("\"").toString();
                }
                accumulatedText += new StringBuilder().append(">").toString();
            } else {
                accumulatedText += new StringBuilder().append("<").append(localName).append(">").toString();
            }
        }
    }

    /**
     * Called once per wap-provisioningdoc start, with the raw attribute strings. Any of them may
     * be null when the attribute is absent.
     */
    protected abstract void onProvisioningDoc(String id, String name, String removable, String removalPassword, String allowpersist);

    protected abstract void onAreaId(String value);

    /**
     * parent is the uuid of the enclosing characteristic, or null at top level.
     */
    protected abstract void onCharacteristic(String uuid, String type, String provisioningId, @Nullable String target, @Nullable String parent);

    /**
     * value is either the value attribute or the captured text and markup. uuid is the innermost
     * open characteristic.
     */
    protected abstract void onParm(String uuid, String name, String value, String type);

    private static final String TAG_BUNDLE_ARRAY = "bundle_array";
    private static final String TAG_BUNDLE = "bundle";
    private static final String TAG_INVALID_CUSTOM_PAYLOAD = "InvalidCustomPayload";
    private static final String TAG_CLASS_NAME = "AbstractProfileParser";
    private static final String TAG_PROVISIONING_DOC = "wap-provisioningdoc";
    private static final String TAG_CHARACTERISTIC = "characteristic";
    private static final String ATTR_TYPE = "type";
    private static final String ATTR_UUID = "uuid";
    private static final String ATTR_ID = "id";
    private static final String TAG_PARM = "parm";
    private static final String ATTR_NAME = "name";
    private static final String ATTR_VALUE = "value";
    private static final String ATTR_ALLOW_REMOVAL = "allowRemoval";
    /**
     * This constant is public, unlike the other tag and attribute names, so other classes can
     * refer to the attribute name.
     */
    public static final String ATTR_ALLOW_PERSIST = "allowPersist";
    private static final String ATTR_TARGET = "target";
    private static final String ATTR_REMOVAL_PASSWORD = "removalPassword";
    private static final String TAG_AREA_IDS = "areaIds";
    private static final String ATTR_UUID_VALUE = "uuid";
}
