/*
 * Holds a shared-device status with EULA content and id, a message and a flag for clearing app
 * data on log-out, mapped to JSON by Gson through the capitalized key names.
 */
package com.lanrilor.sdk.shareddevice;

import com.google.gson.annotations.SerializedName;

public class SharedDeviceStatus
{
    @SerializedName("EulaContentId")
    private int eulaContentId = -1;

    @SerializedName("EulaContent")
    private String eulaContent = "";

    @SerializedName("Status")
    private int status = -1;

    @SerializedName("ClearAppDataOnLogOut")
    private boolean clearAppDataOnLogOut = false;

    @SerializedName("Message")
    private String message;

    /**
     * Gives Gson a no-argument constructor, so keys absent from the JSON keep the defaults of -1,
     * an empty string and false.
     */
    private SharedDeviceStatus()
    {
    }

    /**
     * clearAppDataOnLogOut is not a parameter, so objects built here always report false.
     */
    public SharedDeviceStatus(int eulaContentId, String eulaContent, int status, String message)
    {
        this.eulaContentId = eulaContentId;
        this.eulaContent = eulaContent;
        this.status = status;
        this.message = message;
    }

    public boolean isClearAppDataOnLogOut()
    {
        return clearAppDataOnLogOut;
    }

    public String getEulaContent()
    {
        return eulaContent;
    }

    public int getEulaContentId()
    {
        return eulaContentId;
    }

    public String getMessage()
    {
        return message;
    }

    public int getStatus()
    {
        return status;
    }

}
