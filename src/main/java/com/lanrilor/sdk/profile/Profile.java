/*
 * Profile read by Gson from JSON fields name, uuid and groups, exposing them through getters.
 */
package com.lanrilor.sdk.profile;

import com.google.gson.annotations.SerializedName;

import java.util.Arrays;
import java.util.List;

public class Profile
{
    @SerializedName("name")
    private String name;
    @SerializedName("uuid")
    private String uuid;
    @SerializedName("groups")
    private ProfileGroup[] groups;

    public String getName()
    {
        return name;
    }

    public List<ProfileGroup> getGroups()
    {
        // Returns a fixed-size list backed by the array, and throws NullPointerException when
        // groups was absent from the JSON.
        return Arrays.asList(groups);
    }

    public String getUuid()
    {
        return uuid;
    }

    @Override
    public String toString()
    {
        return "Profile{" + "Name='" + name + '\'' + ", Identifier='" + uuid + '\'' + ", Groups=" + Arrays.toString(groups) + '}';
    }
}
