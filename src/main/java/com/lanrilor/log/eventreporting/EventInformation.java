/*
 * Groups the attribute changes, creation time and notes for one event entry, and turns them into
 * the JSON object stored in the EventInfo array.
 */
package com.lanrilor.log.eventreporting;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventInformation {
    @SerializedName("EventData")
    List<Attribute> eventData;
    @SerializedName("CreatedOn")
    String createdOn;
    @SerializedName("EventNotes")
    String eventNotes;

    public EventInformation(List<Attribute> eventData, String createdOn, String eventNotes) {
        this.eventData = eventData;
        this.createdOn = createdOn;
        this.eventNotes = eventNotes;
    }

    public JSONObject getJson() throws JSONException {
        JSONArray jsonData = new JSONArray();
        // A null or empty attribute list still writes an empty EventData array instead of leaving
        // the key out.
        if (eventData != null && !eventData.isEmpty()) {
            for (Attribute attribute : eventData) {
                jsonData.put(new JSONObject()
                        .put("Attribute", attribute.attribute)
                        .put("NewValue", attribute.value));
            }
        }

        // These keys match the SerializedName values on the fields, so Gson and this method give
        // objects of the same shape.
        return new JSONObject().put("EventData", jsonData)
                .put("CreatedOn", createdOn)
                .put("EventNotes", eventNotes);
    }
}
