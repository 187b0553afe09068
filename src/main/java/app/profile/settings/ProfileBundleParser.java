package app.profile.settings;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.xml.sax.SAXException;

/**
 * This class parses profile provisioning XML into Bundles
 */
public abstract class ProfileBundleParser extends ProvisioningXmlHandler
{

    /**
     * Log tag for this parser.
     */
    private static final String TAG = "ProfileBundleParser";

    /**
     * The creating context, held as a weak reference
     */
    private final WeakReference<Context> context;

    // Map of setting group id -> bundles of that group
    private Map<String, List<ProfileSettingsBundle>> groupedSettings;
    // Map of characteristic id -> its settings bundle
    private Map<String, ProfileSettingsBundle> settingsById;
    // Set only after a parse has completed successfully
    private volatile boolean parsed;

    /**
     * The context is held weakly so that a cached parser does not keep an Activity alive.
     */
    public ProfileBundleParser( Context context, String payload )
    {
        super( payload );
        this.context = new WeakReference<>( context );
    }


    @Override
    protected void onProvisioningDoc( String documentUuid, String productType, String productName, String
            productVersion, String documentType )
    {
    }

    @Override
    protected void onCharacteristic( String characteristicId, String type, String parentId, @Nullable String
            characteristicUUID, @Nullable String parentUUID )
    {
        ChildProfile bundle = new ChildProfile( characteristicId, type );
        // A later characteristic with the same id replaces the earlier one in this map, but both
        // stay in their group lists.
        settingsById.put( characteristicId, bundle );

        if ( !TextUtils.isEmpty( parentUUID ) )
            settingsById.get( parentUUID ).addChild( bundle );

        // Groups are keyed by characteristic type, and LinkedHashMap keeps them in document order.
        if ( !groupedSettings.containsKey( type ) )
        {
            List<ProfileSettingsBundle> list = new LinkedList<ProfileSettingsBundle>();
            list.add( bundle );
            groupedSettings.put( type, list );
        }
        else
            groupedSettings.get( type ).add( bundle );

    }

    @Override
    protected void onAreaId( String characteristicId )
    {

    }

    @Override
    protected void onParm( String characteristicId, String name, String value, String type )
    {
        ProfileSettingsBundle profileSettingsBundle = settingsById.get( characteristicId );
        // Parms for a characteristic that has not been registered are silently dropped.
        if ( profileSettingsBundle != null )
            profileSettingsBundle.addSetting( name, value, type );
    }

    /**
     * Double-checked lock, so the document is parsed at most once. Both maps are created before
     * super.parse() because the callbacks fill them.
     */
    @Override
    public void parse() throws SAXException
    {
        if ( !parsed )
        {
            synchronized ( this )
            {
                // parsed is set only after parsing finishes, so other threads never see partly
                // filled maps, and a failed parse is retried on the next call.
                if ( !parsed )
                {
                    groupedSettings = new LinkedHashMap<String, List<ProfileSettingsBundle>>();
                    settingsById = new LinkedHashMap<String, ProfileSettingsBundle>();
                    super.parse();
                    parsed = true;
                }
            }
        }
    }

    /**
     * If the current payload defines declares one or more config groups and populates then with other configuration groups -
     * this retrieves all the groups and creates a bundle for each of them and returns them in a map Each bundle for each group
     * is a bundle of bundles( one top level bundle is always created for a group and is what is mapped to the groupid key,
     * then sub bundles for each item maps to that top level key - so if Group 1 has 1 top level and 3 sub bundles bundle() ->
     * { "1" -> bundle } { "1" -> { 2 -> bundle, 3 -> bundle, 4 -> bundle } }
     *
     * @return Map of group id -> group bundle
     * @throws SAXException If the xml can't be parsed
     */
    public Map<String, Bundle> getAllBundles() throws SAXException
    {
        parse();
        Set<String> keys = groupedSettings.keySet();
        Map<String, Bundle> returnMap = new LinkedHashMap<String, Bundle>( keys.size() );
        for ( String group : keys )
        {
            returnMap.put( group, getGroupBundle( group ) );
        }
        return returnMap;
    }

    public Set<String> getGroupIds() throws SAXException
    {
        parse();
        return groupedSettings.keySet();
    }

    /**
     * Get a bundle of default-valued bundles for the given group id
     */
    public Bundle getCombinedBundle( String groupId ) throws SAXException
    {
        parse();
        if ( !groupedSettings.containsKey( groupId ) )
        {
            // Unknown groups yield the shared empty bundle, which callers must not modify.
            return Bundle.EMPTY;
        }
        else
        {
            List<ProfileSettingsBundle> groupList = groupedSettings.get( groupId );
            Bundle bundle = new Bundle( groupList.size() );
            for ( ProfileSettingsBundle b : groupList )
            {
                // Entries are keyed by group id, so two bundles with the same id in one group
                // overwrite each other.
                bundle.putBundle( b.getGroupId(), b.getDefaultBundle() );
            }
            return bundle;
        }
    }

    /**
     * Get a bundle for all settings pertaining to the given group id
     *
     * @param groupId the setting group to parse out
     * @return bundle of bundle of settings
     * @throws SAXException if the xml can't be parsed
     */
    public Bundle getGroupBundle( String groupId ) throws SAXException
    {
        parse();
        if ( !groupedSettings.containsKey( groupId ) )
            return Bundle.EMPTY;
        else
        {
            List<ProfileSettingsBundle> groupList = groupedSettings.get( groupId );
            Bundle bundle = new Bundle( groupList.size() );
            for ( ProfileSettingsBundle b : groupList )
            {
                bundle.putBundle( b.getGroupId(), b.toBundle() );
            }
            return bundle;
        }
    }

    /**
     * Get the list of bundles that correspond to the given group id
     *
     * @param groupId the setting group to parse out
     * @return A list of bundles for the given group id, or null if the group is unknown
     * @throws SAXException if the xml can't be parsed
     */
    public List<Bundle> getGroupBundleList( String groupId ) throws SAXException
    {
        parse();
        if ( !groupedSettings.containsKey( groupId ) )
            return null;
        else
        {
            List<ProfileSettingsBundle> groupList = groupedSettings.get( groupId );
            List<Bundle> list = new ArrayList<Bundle>( groupList.size() );
            for ( ProfileSettingsBundle b : groupList )
            {
                list.add( b.toBundle() );
            }
            return list;
        }
    }


    /**
     * Get a bundle for a given characteristic id's settings
     *
     * @param characteristicId the entry to parse out
     * @return the parsed entry as a bundle.
     * @throws SAXException if the entry can't be parsed
     */
    public Bundle getEntryBundle( String characteristicId ) throws SAXException
    {
        parse();

        ProfileSettingsBundle bundle = settingsById.get( characteristicId );
        return bundle != null ? bundle.toBundle() : Bundle.EMPTY;
    }

    /**
     * Decides how settings of extra types are stored; ChildProfile routes every call to this
     * method.
     */
    protected abstract void applyAttribute( Bundle b, String type, String name, String value );


    /**
     * Settings bundle that delegates attribute handling to the enclosing parser
     */
    class ChildProfile extends ProfileSettingsBundle
    {
        ChildProfile( String id, String name )
        {
            super( id, name );
        }

        @Override
        protected void applyAttribute( Bundle b, String type, String name, String value )
        {
            ProfileBundleParser.this.applyAttribute( b, type, name, value );
        }
    }
}
