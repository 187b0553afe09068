/*
 * Group of settings read by Gson from JSON fields settings, type and uuid.
 */
package com.lanrilor.sdk.profile;

import com.google.gson.annotations.SerializedName;

import java.util.Arrays;
import java.util.List;

public class ProfileGroup
{
    @SerializedName("settings")
    private ProfileSetting[] settings;
    @SerializedName("type")
    private String type;
    @SerializedName("uuid")
    private String uuid;

    public List<ProfileSetting> getSettings()
    {
        // Throws NullPointerException when settings was absent from the JSON.
        return Arrays.asList(settings);
    }

    public String getType()
    {
        return type;
    }

    public String getUuid()
    {
        return uuid;
    }

    @Override
    public boolean equals(Object obj)
    {
        // obj must be a non-null ProfileGroup with settings present. Settings are compared in
        // order with ProfileSetting.equals, and type must match too; uuid is ignored, so groups
        // that differ only in uuid count as equal.
        ProfileGroup compareTo = ((ProfileGroup) obj);
        return (Arrays.equals(settings, compareTo.getSettings().toArray()) && (type.equals(compareTo.getType())));
    }

    @Override
    public String toString()
    {
        return "ProfileGroup{" + "Id=" + uuid + ", Type='" + type + '\'' + ", Settings={" +
                Arrays.toString(settings) + '}' + '}';
    }
}
