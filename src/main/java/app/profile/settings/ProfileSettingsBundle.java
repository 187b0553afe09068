package app.profile.settings;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Xml;

import androidx.annotation.NonNull;

import com.lanrilor.util.LanriLorLog;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.LinkedList;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * This class represents a setting bundle for a particular group id. it is a flattened tree 1 --> {...} 2 --> {...} 3 -->
 * {...}
 */
public abstract class ProfileSettingsBundle
{

    /**
     * Type names compared case-insensitively against each parm's type attribute.
     */
    public static final String TYPE_STRING = "string";
    public static final String TYPE_BOOLEAN = "boolean";
    public static final String TYPE_INTEGER = "integer";
    public static final String TYPE_STRING_ARRAY = "string-array";
    public static final String TYPE_VPN_WHITELIST = "vpn-whitelist";
    public static final String TYPE_BUNDLE = "bundle";
    public static final String TYPE_BUNDLE_ARRAY = "bundle_array";

    public static final String KEY_GROUP_ID = "ConfigurationGroupID";
    public static final String KEY_GROUP_NAME = "ConfigurationGroupName";

    private static final String TAG = "ProfileSettingsBundle";

    private static final String EMPTY = "";

    private String groupId = EMPTY;
    private String groupName = EMPTY;
    private LinkedList<Setting> settings = new LinkedList<>();
    private LinkedList<ProfileSettingsBundle> children = new LinkedList<>();
    /**
     * Memoised result of toBundle until a change clears it.
     */
    private Bundle cachedBundle;
    /**
     * Memoised result of getDefaultBundle until a change clears it.
     */
    private Bundle cachedDefaultBundle;

    public ProfileSettingsBundle()
    {
    }

    public ProfileSettingsBundle( String groupId, String groupName )
    {
        this.groupId = groupId;
        this.groupName = groupName;
    }


    /**
     * UTF-8 is always supported, so the first catch is not expected to run. A value that is not
     * validly encoded, such as "100%", is kept un-decoded.
     */
    static String urlDecode( String s )
    {
        try
        {
            return URLDecoder.decode( s, "UTF-8" );
        }
        catch ( UnsupportedEncodingException ex )
        {
            throw new IllegalArgumentException( "ProfileSettingsBundle: could not url decode", ex );
        }
        catch ( IllegalArgumentException ex )
        {
            LanriLorLog.error( TAG, "Failed to decode string parameter, configuring with un-decoded String" );
            return s;
        }
    }

    /**
     * Adds a child that is derived from this parent.
     *
     * @param child The child to add. {@code null} values will be ignored.
     */
    public synchronized void addChild( ProfileSettingsBundle child )
    {
        if ( child != null )
        {
            children.add( child );

            // invalidate cached Bundle since children have been modified
            cachedBundle = null;
            cachedDefaultBundle = null;
        }
    }


    /**
     * Add a setting to the settings bundle, settings will never overwrite existing settings with the same id they just get
     * added as a new setting
     *
     * @param name  setting name
     * @param value pending setting value
     * @param type  type of setting
     */
    public synchronized void addSetting( String name, String value, String type )
    {
        // Duplicates are kept in order; when the bundle is built, the later one wins because it is
        // put last.
        settings.add( new Setting( name, value, type ) );
        cachedBundle = null;
        cachedDefaultBundle = null;
    }

    /**
     * Clears existing settings and resets the groupId. Children and the groupName are kept
     */
    public synchronized void clear()
    {
        settings.clear();
        cachedBundle = null;
        cachedDefaultBundle = null;
        groupId = EMPTY;
    }

    /**
     * Converts the settings and children into a bundle
     *
     * @return the setting bundle
     * @throws SAXException if the setting fails to iterate over itself (some types of settings will dispatch xml processing)
     */
    public synchronized Bundle toBundle() throws SAXException
    {
        if ( cachedBundle == null )
        {
            //Create a settings bundle
            Bundle bundle = new Bundle( settings.size() );

            bundle.putString( KEY_GROUP_ID, getGroupId() );
            bundle.putString( KEY_GROUP_NAME, getGroupName() );

            for ( Setting setting : settings )
            {
                String name = setting.name;
                String value = setting.value;
                String type = setting.type;

                // Each setting is stored according to its type and then also passed to
                // applyAttribute, with an empty type treated as string.
                if ( TYPE_STRING.equalsIgnoreCase( type ) )
                    bundle.putString( name, urlDecode( value ) );
                else if ( TYPE_BOOLEAN.equalsIgnoreCase( type ) )
                    bundle.putBoolean( name, Boolean.valueOf( value.toLowerCase() ) );
                else if ( TYPE_INTEGER.equalsIgnoreCase( type ) )
                {
                    try
                    {
                        bundle.putInt( name, Integer.parseInt( value ) );
                    }
                    catch ( NumberFormatException e )
                    {
                        LanriLorLog.error( TAG, "could not convert profile setting " + name + " with value " +
                                "\"" + value + "\"" + " to integer" );
                    }
                }
                else if ( ProfileSettingsBundle.TYPE_STRING_ARRAY.equalsIgnoreCase( type ) )
                {
                    DefaultHandler p = new ArrayValueParser( name, bundle );
                    Xml.parse( value, p );
                }
                else if ( TYPE_VPN_WHITELIST.equalsIgnoreCase( type ) )
                {
                    bundle.putString( name, value );
                }
                else if ( TYPE_BUNDLE.equalsIgnoreCase( type ) )
                {
                    DefaultHandler p = new GroupBundleSettingParser( name, bundle, this );
                    Xml.parse( value, p );
                }
                else if ( TYPE_BUNDLE_ARRAY.equalsIgnoreCase( type ) )
                {
                    DefaultHandler p = new BundleXmlParser( name, bundle, this );
                    Xml.parse( value, p );
                }
                else
                    bundle.putString( name, value );

                if ( TextUtils.isEmpty( type ) )
                    type = TYPE_STRING;

                applyAttribute( bundle, type, name, value );
            }

            for ( ProfileSettingsBundle child : this.children )
            {
                String childKey = child.groupName;
                // A child whose group name clashes with an existing key is stored as name_id, for
                // example "Mail" with id "3" becomes "Mail_3".
                if ( bundle.containsKey( child.groupName ) )
                    childKey = child.groupName + '_' + child.groupId;
                // The child bundles are not re-checked for later clashes, so two children with the
                // same name and id overwrite each other.
                bundle.putBundle( childKey, child.toBundle() );
            }

            cachedBundle = bundle;
        }
        return cachedBundle;
    }

    public String getGroupId()
    {
        return this.groupId;
    }

    public String getGroupName()
    {
        return this.groupName;
    }

    public synchronized
    @NonNull
    Bundle getDefaultBundle()
    {
        if ( cachedDefaultBundle == null )
        {
            //Create a settings bundle
            cachedDefaultBundle = new Bundle( settings.size() );

            Bundle bundle = cachedDefaultBundle;

            for ( Setting setting : settings )
            {
                String name = setting.name;
                if ( TYPE_STRING.equalsIgnoreCase( setting.type ) )
                {
                    // update string references with empty string
                    bundle.putString( name, EMPTY );
                }
                else if ( TYPE_BOOLEAN.equalsIgnoreCase( setting.type ) )
                {
                    bundle.putBoolean( name, false );
                }
                else if ( TYPE_INTEGER.equalsIgnoreCase( setting.type ) )
                {
                    // -1 marks an unset integer in default bundles.
                    bundle.putInt( name, -1 );
                }
                else if ( TYPE_STRING_ARRAY.equalsIgnoreCase( setting.type ) )
                {
                    bundle.putStringArray( name, new String[0] );
                }
                else if ( TYPE_BUNDLE.equalsIgnoreCase( setting.type ) )
                {
                    try
                    {
                        // Nested bundles are parsed for their structure only, with every leaf
                        // replaced by its default value. A parse failure skips the entry.
                        Xml.parse( setting.value, new NestedBundleParser( setting.name, bundle, this ) );
                    }
                    catch ( SAXException e )
                    {
                        String message = "Unable to configure sub bundle " + setting.name + ". Skipping";
                        LanriLorLog.error( TAG, message );
                    }
                }
                else if ( TYPE_BUNDLE_ARRAY.equalsIgnoreCase( setting.type ) )
                {
                    try
                    {
                        Xml.parse( setting.value, new NestedBundleArrayParser( setting.name, bundle, this ) );
                    }
                    catch ( SAXException e )
                    {
                        String message = "Unable to configure sub bundle array " + setting.name + ". Skipping";
                        LanriLorLog.error( TAG, message );
                    }
                }
                else
                {
                    // Parse the setting as string by default.
                    bundle.putString( name, EMPTY );
                }
            }

            // Add all the children
            for ( ProfileSettingsBundle child : children )
            {
                String childKey = child.groupName;
                if ( bundle.containsKey( child.groupName ) )
                {
                    // Unlike toBundle, no underscore is used here, so "Mail" with id "3" becomes
                    // "Mail3".
                    childKey = child.groupName + child.groupId;
                }
                bundle.putBundle( childKey, child.getDefaultBundle() );
            }
        }
        return cachedDefaultBundle;
    }

    public synchronized void setGroupId( String groupId )
    {
        this.groupId = groupId;
        cachedBundle = null;
    }

    public synchronized void setGroupName( String groupName )
    {
        this.groupName = groupName;
        cachedBundle = null;
    }

    protected abstract void applyAttribute( Bundle b, String type, String name, String value );

    static class Setting
    {
        final String name;
        final String value;
        final String type;

        public Setting( String name, String value, String type )
        {
            this.name = name;
            this.value = value;
            this.type = type;
        }
    }

}
