package com.mideria.device;

/**
 * The device serial number the MyID server knows a device by for a job.
 */
public final class SerialNumberHelper {

    private SerialNumberHelper() {
    }

    /** The serial number followed by the job number when there is a job, e.g. "ABC123-42". */
    public static String applyJob(String serialNumber, String job) {
        if (serialNumber == null || job == null || job.isEmpty()) {
            return serialNumber;
        }
        return serialNumber + "-" + job;
    }
}
