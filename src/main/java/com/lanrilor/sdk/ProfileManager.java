package com.lanrilor.sdk;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;

import com.lanrilor.sdk.profile.Profile;
import com.lanrilor.sdk.profile.ProfileCallback;
import com.lanrilor.sdk.profile.ProfileGroup;
import com.lanrilor.sdk.profile.ProfileSetting;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Any app integrated with the SDK can use {@link ProfileManager#registerCallback(ProfileCallback)}
 * to be notified of any policy changes as and when they occur on the device .
 * Any changes affecting the group settings in the registered application profile will be available
 * in the {@link ProfileCallback#onProfileLoaded(Profile, Map)} callback.
 */
class ProfileManager implements com.lanrilor.sdk.profile.ProfileManager {
    private static ProfileManager instance;
    private final String tag = ProfileManager.class.getName();
    private static Map<ProfileCallback, Handler> listeners;
    private SDKManager sdkManager;
    private Profile profile;
    private Gson gson;
    private Handler handler;

    private ProfileManager(@NonNull SDKManager sdkManager) throws LanriLorSDKException {
        // Listeners are held weakly: a callback the app stops referencing drops out without being
        // unregistered. The map is static but is replaced by each new instance.
        listeners = new WeakHashMap<>();
        this.sdkManager = sdkManager;
        // Callbacks added through registerCallback are posted to the main thread.
        this.handler = new Handler(Looper.getMainLooper());
        gson = new Gson();
        // The profile is loaded before the update listener is registered, so notifyProfileChanged
        // always has an old profile to diff against.
        loadInitialProfile();
        registerProfileListener();
    }

    private void loadInitialProfile() throws LanriLorSDKException {
        if (sdkManager == null) {
            throw new LanriLorSDKException(SDKStatusCode.SDK_CONTEXT_MANAGER_MUST_INIT_FIRST);
        }

        profile = getProfile(sdkManager.getSDKProfileJSONString());
    }

    private Map<String, Set<String>> diffProfiles(Profile oldProfile, Profile newProfile) {
        Map<String, Set<String>> changes = new HashMap<>();
        // Both lists are copies, so the removals below never touch the profiles' own group lists.
        List<ProfileGroup> newProfileGroups = new LinkedList<>(newProfile.getGroups());
        List<ProfileGroup> oldProfileGroups = oldProfile == null ? new LinkedList<ProfileGroup>() : new LinkedList<>(oldProfile.getGroups());

        List<ProfileGroup> commonGroups = new LinkedList<>(newProfileGroups);
        // Groups equal in old and new profiles carry no change and are dropped from both lists, so
        // only removed, added or altered groups stay. Matching relies on ProfileGroup equality.
        commonGroups.retainAll(oldProfileGroups);
        newProfileGroups.removeAll(commonGroups);
        oldProfileGroups.removeAll(commonGroups);
        // Groups left in the old list were removed or altered; all their setting names count as
        // changed, keyed by group type.
        for (ProfileGroup group : oldProfileGroups) {
            changes.put(group.getType(), ProfileSetting.toNameSet(group.getSettings()));
        }
        // newProfileGroups will have new Group + old groups whose content have changed.
        for (ProfileGroup group : newProfileGroups) {
            String key = group.getType();
            List<ProfileSetting> settings = group.getSettings();

            // An altered group appears in both leftover lists under the same type, so its new
            // setting names are merged into the set already stored rather than replacing it.
            if (changes.get(group.getType()) != null) {
                changes.get(group.getType()).addAll(ProfileSetting.toNameSet(settings));
            } else {
                changes.put(key, ProfileSetting.toNameSet(settings));
            }
        }
        return changes;
    }

    /**
     * Only the first call's SDKManager is used; later arguments are ignored once the instance
     * exists.
     */
    static synchronized ProfileManager getInstance(@NonNull SDKManager sdkManager) throws LanriLorSDKException {
        if (instance == null) {
            instance = new ProfileManager(sdkManager);
        }

        return instance;
    }

    private void registerProfileListener() throws LanriLorSDKException {
        // A refused registration is only logged; the manager still works but will not hear of
        // updates.
        if (!sdkManager.registerSDKProfileUpdateListener()) {
            Log.e(tag, "App not authorized to register for SDK ProfileUpdateListener");
        }
    }

    private boolean hasProfileChanged(Profile oldProfile, Profile newProfile) {
        // With no listeners the diff is skipped, since nobody would be told. A null new profile
        // also counts as no change; a profile where there was none counts as a change.
        if (listeners.size() <= 0 || newProfile == null) {
            return false;
        } else {
            // Profiles are compared by their string form, so any difference in that output counts
            // as a change.
            return oldProfile == null || !oldProfile.toString().equals(newProfile.toString());
        }
    }

    /**
     * Returns group settings for provided UUID identifier from the active profile
     *
     * @param groupUUID UUID of the group to look up
     * @return List of ProfileSetting objects for the provided group reference, or null if no group matches
     */
    @Override
    public List<ProfileSetting> getGroupSettings(String groupUUID) {
        // Needs a loaded profile; a null active profile makes this throw.
        List<ProfileGroup> groups = profile.getGroups();
        List<ProfileSetting> groupSettings = null;

        for (ProfileGroup group : groups) {
            if (group.getUuid().equals(groupUUID)) {
                groupSettings = group.getSettings();
                break;
            }
        }

        return groupSettings;
    }

    @Override
    public synchronized void unregisterCallback(@NonNull ProfileCallback callback) {

        if (callback != null) {
            listeners.remove(callback);
        }
    }

    /**
     * Register for profile update via {@link ProfileCallback}. If the settings in the given profile
     * change/update, registered application will be notified via {@link ProfileCallback#onProfileLoaded(Profile, Map)}.
     *
     * @param profileCallback a call back to notify of profile updates
     */
    @Override
    public synchronized void registerCallback(@NonNull ProfileCallback profileCallback) throws LanriLorSDKException {
        if (profileCallback == null) {
            throw new LanriLorSDKException(SDKStatusCode.SDK_RES_INVALID_ARGUMENT);
        }
        listeners.put(profileCallback, handler);
    }

    /**
     * Parses the given profile JSON into a {@link Profile} object
     *
     * @param profileName profile JSON to be instantiated as {@link Profile}
     * @return {@link Profile} for the provided reference
     */
    @Override
    public Profile getProfile(String profileName) {
        // Gson returns null for null or empty input, so the active profile can end up null.
        return gson.fromJson(profileName, Profile.class);
    }

    /**
     * Returns the {@link Profile} the integrated application is enrolled with
     *
     * @return {@link Profile}
     */
    @Override
    public Profile getActiveProfile() {
        return profile;
    }

    /**
     * Returns settings defined under provided profile group from the active profile
     *
     * @param groupName group name
     * @return List of ProfileSetting objects for the provided group reference, or null if no group matches
     */
    @Override
    public List<ProfileSetting> getProfileSettings(String groupName) {
        List<ProfileGroup> groups = profile.getGroups();
        List<ProfileSetting> groupSettings = null;

        for (ProfileGroup group : groups) {
            if (group.getType().equals(groupName)) {
                groupSettings = group.getSettings();
                break;
            }
        }

        return groupSettings;
    }

    /**
     * Register for profile update via {@link ProfileCallback}. If the settings in the given profile
     * change/update, registered application will be notified via {@link ProfileCallback#onProfileLoaded(Profile, Map)}.
     *
     * @param profileCallback a call back to notify of profile updates
     * @param h Handler on which to post the response
     */
    @Override
    public synchronized void registerCallbackOnHandler(@NonNull ProfileCallback profileCallback, @NonNull Handler h) throws LanriLorSDKException{
        if (profileCallback == null || h == null) {
            throw new LanriLorSDKException(SDKStatusCode.SDK_RES_INVALID_ARGUMENT);
        }
        // Like registerCallback this method is synchronized, since the listener map itself
        // is not thread-safe.
        listeners.put(profileCallback, h);
    }

    synchronized void notifyProfileChanged() throws LanriLorSDKException {
        // The old profile is kept so the diff can run after the field is replaced with the freshly
        // fetched one.
        Profile oldProfile = this.profile;
        this.profile = getProfile(sdkManager.getSDKProfileJSONString());
        if (hasProfileChanged(oldProfile, this.profile)) {
            final Map<String, Set<String>> changes = diffProfiles(oldProfile, this.profile);
            final Profile newProfile = this.profile;
            // No callback is posted when the string forms differ but no group-level difference is
            // found.
            if (changes.size() > 0) {
                for (ProfileCallback profileCallback : listeners.keySet()) {
                    final ProfileCallback callback = profileCallback;
                    listeners.get(callback).post(new Runnable() {
                       @Override
                       public void run() {
                           // Uses the profile captured when the runnable was posted, so it
                           // matches the change set.
                           callback.onProfileLoaded(newProfile, changes);
                       }
                   });
                }
            }
        }
    }
}
