/*
 * Package-private interface with no members, annotated with b.
 */
package com.valletor.yubikit.core.otp;

import com.valletor.yubikit.core.b;

@b
interface e {
}
