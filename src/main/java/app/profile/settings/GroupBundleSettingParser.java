package app.profile.settings;

import static app.profile.settings.ProfileSettingsBundle.TYPE_BOOLEAN;
import static app.profile.settings.ProfileSettingsBundle.TYPE_BUNDLE;
import static app.profile.settings.ProfileSettingsBundle.TYPE_BUNDLE_ARRAY;
import static app.profile.settings.ProfileSettingsBundle.TYPE_INTEGER;
import static app.profile.settings.ProfileSettingsBundle.TYPE_STRING;

import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Xml;

import com.lanrilor.util.LanriLorLog;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * This sax parser is used to parse out "bundle" type settings and populates a provided output bundle for the specific bundle
 * instance that it finds be it a top level bundle setting or a nested bundle setting
 */
public class GroupBundleSettingParser extends DefaultHandler
{
    /**
     * Tag used for log messages written through the h0 logger when a setting value cannot be
     * converted or decoded.
     */
    private static final String TAG_LOG = "ProfileGroupBundleSettingParser";

    private static final String TAG_BUNDLE = "bundle";
    private static final String TAG_BUNDLE_ARRAY = "bundle_array";

    private static final String TAG_PARM = "parm";

    private static final String ATTR_NAME = "name";
    private static final String ATTR_VALUE = "value";
    private static final String ATTR_TYPE = "type";

    /**
     * Key under which the finished result bundle is stored in the target bundle, or the name it
     * was parsed under when it goes into a list.
     */
    protected final String key;
    protected final Bundle targetBundle;
    protected final ArrayList<Parcelable> targetList;

    /**
     * Every parm parsed at the top level of this bundle element lands here; it is only published
     * to the target by commit().
     */
    protected final Bundle resultBundle;
    protected String pendingName;
    protected String pendingType;
    /**
     * Depth of bundle elements opened inside a parm that is being captured as text; while it is
     * above zero, closing bundle tags belong to that text and must not commit this parser.
     */
    private int bundleDepth = 0;
    private int bundleArrayDepth = 0;
    private boolean capturingText;
    private String currentText;
    /**
     * Number of elements open inside the captured parm; text inside them is markup content and is
     * escaped again.
     */
    private int capturedElementDepth = 0;

    protected final ProfileSettingsBundle owner;

    /**
     * This constructor is used for creating entries in bundles
     *
     * @param key    the key to associate the new bundle with
     * @param bundle the root bundle to put the current bundle in
     */
    public GroupBundleSettingParser( String key, Bundle bundle, ProfileSettingsBundle owner )
    {
        this.key = key;
        this.targetBundle = bundle;
        this.targetList = null;
        this.resultBundle = new Bundle();
        this.owner = owner;
    }

    /**
     * This constructor is used for creating entries in lists
     *
     * @param key  the key to associate the new bundle with
     * @param list the root list to put the current bundle in
     */
    public GroupBundleSettingParser( String key, ArrayList<Parcelable> list, ProfileSettingsBundle owner )
    {
        this.key = key;
        this.targetBundle = null;
        this.targetList = list;
        this.resultBundle = new Bundle();
        this.owner = owner;
    }


    /**
     * Runs when the enclosing bundle element closes at depth zero, so an element with several
     * top-level bundle closes would publish the result several times.
     */
    private void commit()
    {
        //Put the parsed bundle into the target bundle and/or the target list
        if ( targetBundle != null )
            targetBundle.putBundle( key, resultBundle );
        if ( targetList != null )
            targetList.add( resultBundle );
    }

    /**
     * Type matching is case-insensitive. A null type falls through to a plain string put, and only
     * when both name and value are non-null.
     */
    public void addSetting( String name, String value, String type ) throws SAXException
    {
        // Only string values are URL-decoded here; boolean, integer and the nested types use the
        // raw text.
        if ( !TYPE_STRING.equalsIgnoreCase( type ) )
        {
            if ( TYPE_BOOLEAN.equalsIgnoreCase( type ) )
                resultBundle.putBoolean( name, Boolean.valueOf( value.toLowerCase() ) );
            else if ( TYPE_INTEGER.equalsIgnoreCase( type ) )
            {
                try
                {
                    resultBundle.putInt( name, Integer.parseInt( value ) );
                }
                catch ( NumberFormatException e )
                {
                    LanriLorLog.error( TAG_LOG, "could not convert profile setting " + name + " with value \"" + value + "\" to integer" );
                }
            }
            else if ( TYPE_BUNDLE.equalsIgnoreCase( type ) )
            {
                // The value is itself an XML document, and it is parsed recursively into a
                // sub-bundle that commits under name inside this result.
                DefaultHandler p = new GroupBundleSettingParser( name, resultBundle, owner );
                Xml.parse( value, p );
            }
            else if ( TYPE_BUNDLE_ARRAY.equalsIgnoreCase( type ) )
            {
                DefaultHandler p = new BundleXmlParser( name, resultBundle, owner );
                Xml.parse( value, p );
            }
            else if ( ProfileSettingsBundle.TYPE_STRING_ARRAY.equalsIgnoreCase( type ) )
            {
                DefaultHandler p = new ArrayValueParser( name, resultBundle );
                Xml.parse( value, p );
            }
            else
            {
                if ( type != null )
                {
                    // Any unknown non-null type is delegated to the owner, which decides how to
                    // store it.
                    owner.applyAttribute( resultBundle, type, name, value );
                }
                else if ( name != null && value != null )
                    resultBundle.putString( name, value );
            }
        }
        else
        {
            value = ProfileSettingsBundle.urlDecode( value );
            resultBundle.putString( name, value );
        }
        // Clears the pending parm so that a later parm cannot reuse a stale name or type.
        pendingType = null;
        pendingName = null;
    }

    // --------------------------------  Sax Parser Methods -----------------------------


    @Override
    public void characters( char[] ch, int start, int length ) throws SAXException
    {
        // Text is only collected between the start and end of a parm that had no value attribute.
        if ( capturingText )
        {
            String chars = new String( ch, start, length );
            currentText += capturedElementDepth > 0 ? TextUtils.htmlEncode( chars ) : chars;
        }
    }

    /**
     * Nested bundle markup inside a captured parm is re-serialised into currentText so it can be
     * parsed again later as its own document.
     */
    @Override
    public void endElement( String uri, String localName, String qName ) throws SAXException
    {
        //If we are in a bundle array we have to ignore bundle closes unless they are the enclosing bundle node.
        if ( bundleArrayDepth == 0 )
        {
            //If we aren't currently in nested bundle
            if ( bundleDepth == 0 )
            {
                //If we are in a param and just ended it, add a setting either way
                if ( localName.equalsIgnoreCase( TAG_PARM ) )
                {
                    // Reached only at depth zero, so the parm that began the capture is the one
                    // being closed. An inner parm close is only appended to the text.
                    addSetting( pendingName, currentText, pendingType );
                    capturingText = false;
                }
                //If we just ended a nested bundle, commit it
                else if ( localName.equalsIgnoreCase( TAG_BUNDLE ) )
                    commit();
            }
            //If we are currently inside a nested bundle and we see that bundle end it decrement our depth
            else if ( localName.equalsIgnoreCase( TAG_BUNDLE ) )
                bundleDepth--;
        }
        else
        {
            //If we are in a bundle array and we see a bundle array end, decrement the bundle array depth
            if ( localName.equalsIgnoreCase( TAG_BUNDLE_ARRAY ) )
                bundleArrayDepth--;
            //If we are in a array and we see an other bundle end, we just need to decrement our depth
            else if ( localName.equalsIgnoreCase( TAG_BUNDLE ) )
                bundleDepth--;
        }

        // Every end tag reached while capturing is written back into the text, including ones that
        // changed the depths.
        if ( capturingText )
        {
            capturedElementDepth--;
            currentText += "</" + localName + ">";
        }
    }

    /**
     * A parm with a value attribute is applied at once. A parm without one switches to capture
     * mode, and its body, text or markup, becomes the value.
     */
    @Override
    public void startElement( String uri, String localName, String qName, Attributes attributes ) throws SAXException
    {
        super.startElement( uri, localName, qName, attributes );

        //If we find a param tag and we aren't already capturing text, parse the param
        if ( localName.equalsIgnoreCase( TAG_PARM ) && !capturingText )
        {
            String value = attributes.getValue( ATTR_VALUE );
            String name = attributes.getValue( ATTR_NAME );
            String type = attributes.getValue( ATTR_TYPE );

            if ( value != null )
                addSetting( name, value, type );
            else
            {
                capturingText = true;
                pendingName = name;
                pendingType = type;
                currentText = "";
                capturedElementDepth = 0;
            }
        }
        //We must be parsing out the bundle, capture it
        else if ( capturingText )
        {
            capturedElementDepth++;
            if ( localName.equalsIgnoreCase( TAG_BUNDLE ) )
                bundleDepth++;
            else if ( localName.equalsIgnoreCase( TAG_BUNDLE_ARRAY ) )
                bundleArrayDepth++;
            int attrLength = attributes.getLength();
            if ( attrLength == 0 )
                currentText += "<" + localName;
            else
            {
                currentText += "<" + localName;
                for ( int i = 0; i < attrLength; i++ )
                {
                    // Attribute values are escaped again when written back, so the recursive parse
                    // sees the same values.
                    currentText += " " + attributes.getLocalName( i ) + "=\"" + TextUtils.htmlEncode( attributes.getValue( i ) ) + "\"";
                }
            }
            currentText += ">";
        }
    }
}
