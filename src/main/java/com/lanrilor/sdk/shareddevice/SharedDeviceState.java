package com.lanrilor.sdk.shareddevice;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Int constants for shared device modes.
 */
@Retention(RetentionPolicy.SOURCE)
public @interface SharedDeviceState
{

    /**
     * Source-only annotation, so these constants give no runtime type checking.
     */
    int MODE_NONE = 0;

    int MODE_ACTIVE = 1;
}
