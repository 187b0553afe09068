/*
 * Contract for registering ProfileCallback listeners, either directly or on a given Handler, and
 * for looking up the active profile, a profile by group UUID, and setting lists by group type or
 * by setting name. Both registration methods may throw LanriLorSDKException.
 */
package com.lanrilor.sdk.profile;

import android.os.Handler;

import androidx.annotation.NonNull;

import com.lanrilor.sdk.LanriLorSDKException;

import java.util.List;

public interface ProfileManager
{
    void registerCallback(@NonNull ProfileCallback callback) throws LanriLorSDKException;

    void registerCallbackOnHandler(@NonNull ProfileCallback callback, @NonNull Handler handler) throws LanriLorSDKException;

    void unregisterCallback(ProfileCallback callback);

    Profile getActiveProfile();

    Profile getProfile(String groupUUID);

    List<ProfileSetting> getProfileSettings(String groupType);

    List<ProfileSetting> getGroupSettings(String settingName);
}
