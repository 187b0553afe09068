/*
 * Keeps the shape of a bundle setting but replaces every value with a placeholder. The inherited
 * SAX callbacks still collect each parm and call the overridden addSetting. Nested bundles and
 * bundle arrays are parsed again with the placeholder parsers, so deeper levels also get defaults.
 */
package app.profile.settings;

import static app.profile.settings.ProfileSettingsBundle.TYPE_BOOLEAN;
import static app.profile.settings.ProfileSettingsBundle.TYPE_BUNDLE;
import static app.profile.settings.ProfileSettingsBundle.TYPE_BUNDLE_ARRAY;
import static app.profile.settings.ProfileSettingsBundle.TYPE_INTEGER;
import static app.profile.settings.ProfileSettingsBundle.TYPE_STRING;

import android.os.Bundle;
import android.os.Parcelable;
import android.util.Xml;

import java.util.ArrayList;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Similar to the group parser - this one however sets each setting to an empty string or the default value -
 * useful for generating a default settings bundle
 */
class NestedBundleParser extends GroupBundleSettingParser
{
    private static final String EMPTY_VALUE = "";

    public NestedBundleParser( String key, Bundle bundle, ProfileSettingsBundle owner )
    {
        super( key, bundle, owner );
    }

    public NestedBundleParser( String key, ArrayList<Parcelable> list, ProfileSettingsBundle owner )
    {
        super( key, list, owner );
    }

    @Override
    public void addSetting( String name, String value, String type ) throws SAXException
    {
        // Type checks ignore case; strings become "", booleans false and integers -1, whatever
        // value was given.
        if ( TYPE_STRING.equalsIgnoreCase( type ) )
        {
            resultBundle.putString( name, EMPTY_VALUE );
        }
        else if ( TYPE_BOOLEAN.equalsIgnoreCase( type ) )
        {
            resultBundle.putBoolean( name, false );
        }
        else if ( TYPE_INTEGER.equalsIgnoreCase( type ) )
        {
            resultBundle.putInt( name, -1 );
        }
        else if ( TYPE_BUNDLE.equalsIgnoreCase( type ) )
        {
            DefaultHandler p = new NestedBundleParser( name, resultBundle, owner );
            // value holds the nested XML captured by the inherited callbacks, and a new parser of
            // this class writes its placeholders into resultBundle under name.
            Xml.parse( value, p );
        }
        else if ( TYPE_BUNDLE_ARRAY.equalsIgnoreCase( type ) )
        {
            DefaultHandler p = new NestedBundleArrayParser( name, resultBundle, owner );
            Xml.parse( value, p );
        }
        else
        {
            // Other types keep their raw value as a string
            if ( name != null && value != null )
            {
                // Unlike the base class, other types, string arrays included, keep the raw value
                // and never reach owner.applyAttribute; a null name or value stores nothing.
                resultBundle.putString( name, value );
            }
        }

        pendingType = null;
        pendingName = null;
    }
}
