/*
 * Reports device ID payloads per partner, whose type defaults to MICROSOFT's value 1, and looks up
 * partner pairs by type name.
 */
package com.vmware.ws1sdkoauthapilib.framework

interface IxraRiaCommunicator {

    enum class PartnerType(val value : Int) {
        MICROSOFT(1),
        GOOGLE(2)
    }

    fun isAvailable() : Boolean

    fun getPartnerPairForType(partnerType : String) : Pair<Int, String>?

    fun reportDeviceID(payload: String, partnerType : Int = PartnerType.MICROSOFT.value) : Boolean

}
