/*
 * Describes a logged event's type, category, action and numeric severity, and renders them as the
 * JSON object stored under Event.
 */
package com.lanrilor.log.eventreporting;

import com.google.gson.annotations.SerializedName;

import org.json.JSONException;
import org.json.JSONObject;

public class Event {
    @SerializedName("EventType")
    String eventType;
    @SerializedName("Category")
    String category;
    @SerializedName("Action")
    String action;
    @SerializedName("Severity")
    int severity;

    public Event(EventType eventType, Category category, String action, EventSeverity severity) {
        // A null type or category becomes an empty string, and a null severity falls back to the
        // Debug level, so severity always holds a number.
        this.eventType = eventType == null ? "" : eventType.toString();
        this.category = category == null ? "" : category.toString();
        this.action = action;
        this.severity = severity == null ? EventSeverity.Debug.getLevel() : severity.getLevel();
    }

    public JSONObject getJson() throws JSONException {
        JSONObject eventJson = new JSONObject();
        return eventJson.put("EventType", eventType)
                .put("Category", category)
                .put("Action", action)
                .put("Severity", severity);
    }
}
