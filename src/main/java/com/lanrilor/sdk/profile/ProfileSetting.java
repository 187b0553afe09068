/*
 * Name and value pair read by Gson from JSON fields name and value, with a helper that collects
 * the names from a list.
 */
package com.lanrilor.sdk.profile;

import com.google.gson.annotations.SerializedName;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ProfileSetting
{
    @SerializedName("name")
    private String name;
    @SerializedName("value")
    private String value;

    /**
     * Duplicate names collapse in the set, so names a, a and b give the set {a, b}. A null list
     * throws NullPointerException.
     */
    public static Set<String> toNameSet(List<ProfileSetting> settings)
    {

        Set<String> nameSet = new HashSet<>();
        for (ProfileSetting setting: settings) {
            nameSet.add(setting.getName());
        }
        return nameSet;
    }

    public String getName()
    {
        return name;
    }

    public String getValue()
    {
        return value;
    }

    @Override
    public boolean equals(Object obj)
    {
        // obj must be a non-null ProfileSetting, and both this name and this value must be
        // non-null; equality requires both fields to match.
        ProfileSetting compareTo = ((ProfileSetting) obj);
        return ((name.equals(compareTo.getName())) && (value.equals(compareTo.getValue())));
    }

    @Override
    public String toString()
    {
        return "ProfileGroupSettings{" + "value='" + value + '\'' + ", name='" + name + '\'' + '}';
    }

}
