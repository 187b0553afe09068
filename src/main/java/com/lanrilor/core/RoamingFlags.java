/*
 * Voice and data roaming states with int codes 0 to 5, alternating voice then data.
 */
package com.lanrilor.core;

public enum RoamingFlags {
    VOICE_ROAMING_UNKNOWN(0),
    DATA_ROAMING_UNKNOWN(1),
    VOICE_ROAMING_OFF(2),
    DATA_ROAMING_OFF(3),
    VOICE_ROAMING_ON(4),
    DATA_ROAMING_ON(5);
    
    public final int code;

    private RoamingFlags(int code) {
        this.code = code;
    }
}
