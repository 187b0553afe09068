/*
 * Holds immutable support email and phone strings; hasValue is true when at least one is non-null
 * and non-empty, so a phone alone is enough.
 */
package com.lanrilor.sdk.context.awsdkcontext.identity;

import android.text.TextUtils;

public class ServerIdentity {

    public final String supportEmail;
    public final String supportPhone;

    public ServerIdentity(String supportEmail, String supportPhone) {
        this.supportEmail = supportEmail;
        this.supportPhone = supportPhone;
    }

    public boolean hasValue()
    {
        return !TextUtils.isEmpty(supportEmail) || !TextUtils.isEmpty(supportPhone);
    }
}
