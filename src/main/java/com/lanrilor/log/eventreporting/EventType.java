package com.lanrilor.log.eventreporting;

/**
 * The kind of an event; sent as its name in the "EventType" field.
 */
public enum EventType {
    Information,
    Interaction
}
