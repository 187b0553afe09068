package com.lanrilor.log.eventreporting;

/**
 * The area an event belongs to; sent as its name in the "Category" field.
 */
public enum Category {
    ActiveSync,
    Authentication,
    EULA
}
