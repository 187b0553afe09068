/*
 * Holds an immutable host and group id; hasValue reports true when either one is non-null and
 * non-empty.
 */
package com.lanrilor.sdk.context.awsdkcontext.identity;

import android.text.TextUtils;

public class ServerIdentity {

    public final String host;
    public final String groupId;

    public ServerIdentity(String host, String groupId) {
        this.host = host;
        this.groupId = groupId;
    }

    public boolean hasValue()
    {
        return !TextUtils.isEmpty(host) || !TextUtils.isEmpty(groupId);
    }
}
