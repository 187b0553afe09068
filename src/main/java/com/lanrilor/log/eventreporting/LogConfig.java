package com.lanrilor.log.eventreporting;

import java.io.File;

/**
 * Where the event log is kept and when it must be sent: past its size or its age.
 */
public interface LogConfig {
    int getMaxFileSizeInB();

    long getFileCreationDate();

    long getMaxPersistPeriodInMs();

    File getStorage();
}
