/*
 * Trust strategies a request can name; CertFailureReportMessage asks for DEFAULT.
 */
package com.lanrilor.certpinning;

import androidx.annotation.Keep;

@Keep
public enum TrustType {
    DEFAULT,
    TRUST_WITH_AW_ROOT,
    AUTO_DISCOVERY,
    PINNED_HOST_KEYS
}
