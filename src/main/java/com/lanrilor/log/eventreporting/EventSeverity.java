package com.lanrilor.log.eventreporting;

/**
 * Severity of a network (NIAP) event, in syslog order: a lower level is more severe. Events above
 * the logger's level (Information by default) are not kept.
 */
public enum EventSeverity {
    Notice(5),
    Information(6),
    Debug(7);

    private final int level;

    EventSeverity(int level) {
        this.level = level;
    }

    public int getLevel() {
        return level;
    }
}
