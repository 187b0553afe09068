/*
 * Integer role identifiers 0 to 2, plus a source-only IntDef annotation that restricts role
 * parameters to them.
 */
package com.lanrilor.revocationcheck

import androidx.annotation.IntDef

class RevocationRoles {
    companion object {
        const val ROLE_ZERO = 0
        const val ROLE_ONE = 1
        const val ROLE_TWO = 2
    }

    @IntDef(ROLE_ZERO, ROLE_ONE, ROLE_TWO)
    @Retention(AnnotationRetention.SOURCE)
    annotation class RoleAnnotation
}
