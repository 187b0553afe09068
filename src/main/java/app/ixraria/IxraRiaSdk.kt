/*
 * Holds process-wide, late-initialized references to two auth clients, a communicator and shared
 * preferences, and each must be assigned before its first read or access throws.
 */
package app.ixraria

import android.content.SharedPreferences
import app.callback.GSuiteClient
import com.vmware.ws1sdkoauthapilib.framework.IxraRiaCommunicator
import com.vmware.ws1sdkoauthapilib.microsoft.SDKMSALClient

object IxraRiaSdk {
    lateinit var sdkMsalClient: SDKMSALClient
    lateinit var sharedPreferences: SharedPreferences
    lateinit var ixraRiaCommunicator: IxraRiaCommunicator
    lateinit var sdkGSuiteClient: GSuiteClient
}
