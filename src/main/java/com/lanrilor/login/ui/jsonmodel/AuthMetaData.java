/*
 * Holds a user's stored authentication state as a Gson model, with nested passcode history,
 * passcode metadata and passcode policy objects. convertToString turns an instance into JSON and
 * getAuthMetaDataFromString parses it back, so the two must stay symmetric. Each field carries a
 * SerializedName, which fixes its JSON key apart from the Java field name, so fields can be
 * renamed without breaking strings already stored.
 */
package com.lanrilor.login.ui.jsonmodel;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

public class AuthMetaData
{
    @SerializedName("PasscodeHistory")
    public PasscodeHistory passcodeHistory;
    @SerializedName("PasscodeMetadata")
    public PasscodeMetadata passcodeDetails;
    @SerializedName("PasscodeSettingMetadata")
    public PasscodeSettingMetadata passcodePolicy;
    @SerializedName("authType")
    public int authType;
    @SerializedName("isUserAuthenticated")
    public boolean isUserAuthenticated;
    @SerializedName("lastUserAuthTime")
    public long lastUserAuthTime;
    @SerializedName("currentOfflineAttempts")
    public int currentOfflineAttempts;
    @SerializedName("isPasscodeSet")
    public boolean isPasscodeSet;
    @SerializedName("createTimeStamp")
    public long createTimeStamp;
    @SerializedName("sourcePackage")
    public String sourcePackage;
    @SerializedName("appName")
    public String appName;
    @SerializedName("lastCredentialsEntryTime")
    public long lastCredentialsEntryTime;


    /**
     * Delegates to the full constructor with lastCredentialsEntryTime set to 0L, for callers that
     * have no credential-entry time.
     */
    public AuthMetaData(final PasscodeHistory passcodeHistory, final PasscodeMetadata passcodeDetails, final PasscodeSettingMetadata passcodePolicy, final int authType, final boolean isUserAuthenticated, final long lastUserAuthTime, final int currentOfflineAttempts, final boolean isPasscodeSet, final long createTimeStamp, final String sourcePackage, String appName){
        this(passcodeHistory, passcodeDetails, passcodePolicy, authType, isUserAuthenticated, lastUserAuthTime, currentOfflineAttempts, isPasscodeSet, createTimeStamp, sourcePackage, appName, 0L);
    }

    public AuthMetaData(final PasscodeHistory passcodeHistory, final PasscodeMetadata passcodeDetails, final PasscodeSettingMetadata passcodePolicy, final int authType, final boolean isUserAuthenticated, final long lastUserAuthTime, final int currentOfflineAttempts, final boolean isPasscodeSet, final long createTimeStamp, final String sourcePackage, String appName, final long lastCredentialsEntryTime)
    {
        this.passcodeHistory = passcodeHistory;
        this.passcodeDetails = passcodeDetails;
        this.passcodePolicy = passcodePolicy;
        this.authType = authType;
        this.isUserAuthenticated = isUserAuthenticated;
        this.lastUserAuthTime = lastUserAuthTime;
        this.currentOfflineAttempts = currentOfflineAttempts;
        this.isPasscodeSet = isPasscodeSet;
        this.createTimeStamp = createTimeStamp;
        this.sourcePackage = sourcePackage;
        this.appName = appName;
        this.lastCredentialsEntryTime = lastCredentialsEntryTime;
    }


    /**
     * Returns null for null or empty input and for JSON that Gson rejects with
     * JsonSyntaxException, so callers must null-check the result. The class has no no-argument
     * constructor, so Gson builds the object without running one, and keys absent from the JSON
     * leave their fields at 0, false or null.
     */
    public static AuthMetaData getAuthMetaDataFromString(String jsonString)
    {
        if (TextUtils.isEmpty(jsonString)) {
            return null;
        } else {
            Gson gson = new Gson();
            try {
                return gson.fromJson(jsonString, AuthMetaData.class);
            } catch (JsonSyntaxException ex) {
                return null;
            }
        }
    }

    /**
     * Writes each field under its SerializedName key; with Gson's default settings, null fields
     * such as an absent passcodeHistory are left out of the output.
     */
    public String convertToString()
    {
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    @Override
    public String toString()
    {
        // Nested objects appear through their own toString, so the passcode history entries are
        // printed as stored.
        return "AuthMetaData{" +
                "passcodeHistory=" + passcodeHistory +
                ", passcodeDetails=" + passcodeDetails +
                ", passcodePolicy=" + passcodePolicy +
                ", authType=" + authType +
                ", isUserAuthenticated=" + isUserAuthenticated +
                ", lastUserAuthTime=" + lastUserAuthTime +
                ", currentOfflineAttempts=" + currentOfflineAttempts +
                ", isPasscodeSet=" + isPasscodeSet +
                ", createTimeStamp=" + createTimeStamp +
                ", sourcePackage='" + sourcePackage + '\'' +
                ", appName='" + appName + '\'' +
                ", lastCredentialsEntryTime=" + lastCredentialsEntryTime +
                '}';
    }
}
