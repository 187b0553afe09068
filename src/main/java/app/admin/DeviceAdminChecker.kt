package app.admin

import android.app.admin.DevicePolicyManager
import android.content.Context
import android.os.Build
import com.lanrilor.signaturevalidation.PackageSignatureCheckUtility

object DeviceAdminChecker {
    /**
     * True only when some active admin is both a valid anchor app and the profile owner. Below API
     * 21 the answer is always false.
     */
    fun hasProfileOwner(ctx: Context): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return false
        }

        return (ctx.getSystemService(Context.DEVICE_POLICY_SERVICE) as? DevicePolicyManager)?.let {
            // Check apps that have Device Admin permissions for a valid anchor app that is also the profile owner
            it.activeAdmins?.any { deviceAdmin ->
                PackageSignatureCheckUtility.isAnchorAppValid(deviceAdmin.packageName, ctx) &&
                        it.isProfileOwnerApp(deviceAdmin.packageName)
            } ?: false
        } ?: false  // If manager is not available
    }

}
