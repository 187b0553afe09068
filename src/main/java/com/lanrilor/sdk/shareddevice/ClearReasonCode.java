package com.lanrilor.sdk.shareddevice;

/**
 * Reason codes for clearing data, each bound to a numeric code.
 */
public enum ClearReasonCode
{
    /**
     * Codes are fixed by number; 7 is never assigned, so fromCode(7) gives UNKNOWN.
     */
    ANCHOR_APP(1),
    ANCHOR_APP_UN_INSTALLED(2),
    MAX_ATTEMPT_VIOLATION(3),
    USER_DELETE_ACCOUNT_AND_SERVICE(4),
    APP_STATUS_ENDPOINT(5),
    BREAK_MDM_COMMAND(6),
    COMPROMISE_DETECTED_AW(8),
    COMPROMISE_DETECTED_ENSURE_IT(9),
    COMPROMISE_DETECTED_GUARD_IT(10),
    REQUESTED_BY_APP(11),
    CTS_INCOMPATIBLE(12),
    UNKNOWN(13),
    NON_COMPLIANT(14),
    APP_NOT_SUPPORTED(15),
    APP_INACTIVITY(16),
    APP_INITIALIZATION_FAILED(17);


    private int code;

    ClearReasonCode(int code)
    {
        this.code = code;
    }


    /**
     * Finds the Enum value of the reason code.
     *
     * @param value numeric reason code
     * @return Enum value of the reason code.
     * returns UNKNOWN type if unknown error code is sent.
     */
    public static ClearReasonCode fromCode(int value)
    {
        // Linear search over all values; any code with no match falls back to UNKNOWN.
        for (ClearReasonCode clearReasonCode : values())
        {
            if (value == clearReasonCode.code)
            {
                return clearReasonCode;
            }
        }

        return UNKNOWN;
    }

    public int getCode()
    {
        return code;
    }
}
