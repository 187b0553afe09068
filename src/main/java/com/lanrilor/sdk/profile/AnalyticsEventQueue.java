/*
 * Keeps a list of analytics events, each a key plus Base64 data, along with a session UUID and
 * bundle id, version and name strings. The enqueue methods create the list lazily, and reset drops
 * it so getCount returns zero and getList returns null until the next enqueue.
 * formEventQueuefromJson rebuilds an instance from JSON, replacing the constructor's random
 * session UUID with the stored one and restoring each event with its date.
 */
package com.lanrilor.sdk.profile;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsEventQueue
{
    private static final String TAG = AnalyticsEventQueue.class.getSimpleName();

    private List<AnalyticsEvent> analyticsEventQueue = null;
    /**
     * Static, so all instances share it, and each construction overwrites it with a new random
     * value.
     */
    private static UUID uuid = null;
    private String sessionUUID = null;
    private String bundleId = null;
    private String bundleVersion = null;
    private String bundleName = null;


    public AnalyticsEventQueue()
    {
        // In a fresh instance sessionUUID is still null here, so this branch runs on every
        // construction and each queue starts with its own random session id.
        if (sessionUUID == null)
        {
            uuid = UUID.randomUUID();
        }
        sessionUUID = uuid.toString();
    }

    /**
     * Used by the JSON parser so that an event whose date is already set can be added as is.
     */
    private boolean queueAnalyticsEvent(AnalyticsEvent analyticsEvent)
    {
        if (analyticsEventQueue == null)
        {
            analyticsEventQueue = new ArrayList<AnalyticsEvent>();
        }

        boolean status = false;
        // If the list was null it was just created, so this branch always adds and the method
        // returns true.
        if (analyticsEventQueue != null)
        {
            analyticsEventQueue.add(analyticsEvent);
            status = true;
        }

        return status;
    }

    public boolean queueAnalyticsEvent(String key, String eventDataAsBase64)
    {
        if (analyticsEventQueue == null)
        {
            analyticsEventQueue = new ArrayList<AnalyticsEvent>();
        }

        boolean status = false;
        if (analyticsEventQueue != null)
        {
            analyticsEventQueue.add(new AnalyticsEvent(key, eventDataAsBase64));
            status = true;
        }

        return status;
    }

    /**
     * Returns zero on a new or reset queue, since the list is created only by the
     * first enqueue.
     */
    public int getCount()
    {
        return analyticsEventQueue == null ? 0 : analyticsEventQueue.size();
    }

    public List<AnalyticsEvent> getList()
    {
        // Returns the live backing list, so caller changes affect the queue; it is null before the
        // first enqueue or after a reset.
        return analyticsEventQueue;
    }

    public boolean resetAnalyticsEventQueue()
    {
        analyticsEventQueue = null;
        return true;
    }

    public String getSessionUUID()
    {
        return sessionUUID;
    }

    public void setSessionUUID(String uuidString)
    {
        sessionUUID = uuidString;
    }

    public String getBundleId()
    {
        return bundleId;
    }

    public void setBundleId(String bundleId)
    {
        this.bundleId = bundleId;
    }

    public String getBundleVersion()
    {
        return bundleVersion;
    }

    public void setBundleVersion(String bundleVersion)
    {
        this.bundleVersion = bundleVersion;
    }


    public String getBundleName()
    {
        return bundleName;
    }

    public void setBundleName(String bundleName)
    {
        this.bundleName = bundleName;
    }

    public static AnalyticsEventQueue formEventQueuefromJson(String jsonString)
    {
        AnalyticsEventQueue analyticsEventQueueObj = new AnalyticsEventQueue();
        try
        {
            JSONObject queueObject = new JSONObject(jsonString);
            // Replaces the random id assigned by the constructor; if the key is missing, the
            // exception leaves that random id in place.
            analyticsEventQueueObj.setSessionUUID(queueObject.getString("sessionUUID"));

            // An absent or empty array leaves the list null, so getCount returns zero on the
            // result.
            JSONArray eventsQueueArray = queueObject.optJSONArray("analyticsEventQueue");
            if (eventsQueueArray != null && eventsQueueArray.length() > 0)
            {
                for (int i = 0; i < eventsQueueArray.length(); i++)
                {
                    JSONObject event = eventsQueueArray.getJSONObject(i);
                    String key = event.getString("analyticsKey");
                    String dataAsBase64 = event.getString("analyticsValue");
                    long date = event.getLong("date");
                    AnalyticsEvent analyticsEvent = new AnalyticsEvent(key, dataAsBase64);
                    analyticsEvent.setDate(date);
                    analyticsEventQueueObj.queueAnalyticsEvent(analyticsEvent);
                }
            }
        }
        catch (JSONException e)
        {
            // Parsing stops at the first bad field, so the returned object keeps what was read
            // before it, e.g. the first two events when the third lacks "date". Bundle fields are
            // never read from the JSON.
            Log.e(TAG, "Error parsing the json string back to analyticsEventQueue object. " + e);
        }

        return analyticsEventQueueObj;
    }
}
