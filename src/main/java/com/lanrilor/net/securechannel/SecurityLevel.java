package com.lanrilor.net.securechannel;

/**
 * How the messages of a secure channel are protected, as negotiated at check-in and stored by
 * SecureChannelConfig under "security_level".
 */
public enum SecurityLevel
{
    UNKNOWN(0),
    NONE(1),
    ENCRYPTED(2);

    private final int value;

    SecurityLevel(int value)
    {
        this.value = value;
    }

    public static SecurityLevel fromValue(int value)
    {
        for (SecurityLevel level : values())
        {
            if (level.value == value)
            {
                return level;
            }
        }
        return UNKNOWN;
    }

    public static int toValue(SecurityLevel level)
    {
        return level == null ? UNKNOWN.value : level.value;
    }
}
