/*
 * Bundle-array parser whose entries get placeholder values: each value handed to parseInto is
 * parsed by a NestedBundleParser built from the inherited parcelables and callback.
 */
package app.profile.settings;

import android.os.Bundle;
import android.util.Xml;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

class NestedBundleArrayParser extends BundleXmlParser
{
    public NestedBundleArrayParser( String key, Bundle bundle, ProfileSettingsBundle owner )
    {
        super( key, bundle, owner );
    }

    @Override
    public void parseInto( String name, String value ) throws
            SAXException
    {
        DefaultHandler p = new NestedBundleParser( name, parcelables, callback );
        Xml.parse( value, p );
    }
}
