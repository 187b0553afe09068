/*
 * Pairs one Event with a list of EventInformation entries and serializes them to a single-line
 * JSON string, which PersistTask writes as one line of the log file. EventBuilder collects the
 * event fields, and EventInfoBuilder objects collect each entry's attributes, notes and timestamp;
 * an entry joins the event only when append is called. The shortcut methods on EventBuilder write
 * into the last appended entry, and create and append one if none exists yet.
 */
package com.lanrilor.log.eventreporting;

import android.text.TextUtils;

import com.lanrilor.util.LanriLorLog;
import com.google.gson.annotations.SerializedName;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LogEvent {
    private static final String TAG = "EventLog";
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    private static final String EVENT = "Event";
    private static final String EVENT_INFO = "EventInfo";

    @SerializedName(EVENT)
    Event event;

    @SerializedName(EVENT_INFO)
    ArrayList<EventInformation> eventInfo;

    public LogEvent(Event event, ArrayList<EventInformation> eventInfo) {
        this.event = event;
        this.eventInfo = eventInfo;
    }

    public static EventBuilder builder() {
        return new EventBuilder();
    }

    /**
     * Returns the level that Event has already resolved, which EventLogDelegate compares with its
     * threshold.
     */
    public int getLogLevel() {
        return event.severity;
    }

    @Override
    public String toString() {
        try {
            JSONObject json = new JSONObject();
            json.put(EVENT, event.getJson());

            JSONArray infoJson = new JSONArray();
            for (EventInformation info : eventInfo) {
                infoJson.put(info.getJson());
            }
            json.put(EVENT_INFO, infoJson);

            return json.toString();
        } catch (JSONException e) {
            LanriLorLog.error(TAG, "error while parsing the json", e);
        }

        // PersistTask checks for this empty result on a JSONException and stops its write loop.
        return "";
    }

    public static class EventBuilder {
        private EventType eventType;
        private Category category;
        private String action = "";
        /**
         * Unless the caller sets them, the action is empty and the severity is Debug.
         */
        private EventSeverity severity = EventSeverity.Debug;
        /**
         * Holds only appended entries; a builder from eventInfoBuilder is not counted until its
         * append call.
         */
        ArrayList<EventInfoBuilder> events = new ArrayList<EventInfoBuilder>(4);

        private EventInfoBuilder getLastEventInfoBuilder() {
            // With no entry yet, a new one is created and appended at once, which stamps it with
            // the current time, so a later createdOn call replaces that default.
            if (events.isEmpty()) {
                EventInfoBuilder infoBuilder = eventInfoBuilder();
                infoBuilder.append();
                return infoBuilder;
            } else {
                return events.get(events.size() - 1);
            }
        }

        public EventBuilder eventType(EventType eventType) {
            this.eventType = eventType;
            return this;
        }

        public EventBuilder category(Category category) {
            this.category = category;
            return this;
        }

        public EventBuilder action(String action) {
            this.action = action;
            return this;
        }

        public EventBuilder severity(EventSeverity severity) {
            this.severity = severity;
            return this;
        }

        public EventBuilder attribute(String name, String value) {
            getLastEventInfoBuilder().attribute(name, value);
            return this;
        }

        public EventBuilder eventNotes(String notes) {
            getLastEventInfoBuilder().eventNotes(notes);
            return this;
        }

        public EventBuilder createdOn(long timestamp) {
            getLastEventInfoBuilder().createdOn(timestamp);
            return this;
        }

        public LogEvent build() {
            // Each appended entry becomes one EventInformation, in append order; with no entries
            // the list is empty.
            ArrayList<EventInformation> infos = new ArrayList(events.size());
            for (EventInfoBuilder builder : events) {
                infos.add(builder.build());
            }

            Event event = new Event(eventType, category, action, severity);

            return new LogEvent(event, infos);
        }

        public EventInfoBuilder eventInfoBuilder() {
            return new EventInfoBuilder(this);
        }

        /**
         * Being an inner class lets each entry builder add itself to the list of the EventBuilder
         * that created it.
         */
        public class EventInfoBuilder {
            private final EventBuilder eventBuilder;
            private final List<Attribute> eventData = new ArrayList<>(4);
            private String eventNotes;
            private String createdOn;

            private EventInfoBuilder(EventBuilder parent) {
                this.eventBuilder = parent;
            }

            /**
             * Duplicate names are kept as separate attributes, in insertion order.
             */
            public EventInfoBuilder attribute(String name, String value) {
                Attribute attr = new Attribute(name, value);
                this.eventData.add(attr);

                return this;
            }

            /**
             * A null map adds nothing; entries are added in the map's iteration order.
             */
            public EventInfoBuilder attributes(Map<String, String> attributes) {
                if (attributes != null) {
                    for (Map.Entry<String, String> entry : attributes.entrySet()) {
                        Attribute attr = new Attribute(entry.getKey(), entry.getValue());
                        this.eventData.add(attr);
                    }
                }

                return this;
            }

            public EventInfoBuilder createdOn(long timestamp) {
                //createdOn is formatted in the UTC time zone

                SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
                // For example, timestamp 0 formats as 1970-01-01 00:00:00 whatever the device time
                // zone is.
                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                this.createdOn = sdf.format(timestamp);
                return this;
            }

            public EventInfoBuilder eventNotes(String notes) {
                this.eventNotes = notes;
                return this;
            }

            /**
             * Sets the current time only when no timestamp was given, then adds this entry to the
             * parent and returns the parent for chaining; calling it twice adds the same entry
             * twice.
             */
            public EventBuilder append() {
                if (TextUtils.isEmpty(createdOn)) {
                    //if caller did not specify a timestamp
                    //use the current system time
                    createdOn(System.currentTimeMillis());
                }

                eventBuilder.events.add(this);
                return eventBuilder;
            }

            private EventInformation build() {
                return new EventInformation(eventData, createdOn, eventNotes);
            }
        }
    }

}
