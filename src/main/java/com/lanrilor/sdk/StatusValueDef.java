package com.lanrilor.sdk;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Annotation for the integer status values 0, 1 and 2.
 */
@Retention(RetentionPolicy.SOURCE)
public @interface StatusValueDef {
    /**
     * Source-retention only; these constants exist for compile-time checks and are not visible at
     * runtime.
     */
    int VALUE_ZERO = 0;
    int VALUE_ONE = 1;
    int VALUE_TWO = 2;
}
