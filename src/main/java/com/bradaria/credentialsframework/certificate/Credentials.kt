/*
 * Holds one certificate's descriptive fields as a Parcelable record, so it can be passed between
 * Android components in a Parcel. The public constructor fills every field. The private
 * no-argument constructor is used only by CredentialsCreator, which reads the fields back in
 * exactly the order writeToParcel writes them. The companion's CREATOR field exposes that creator
 * under the name the Parcelable machinery looks for.
 */
package com.bradaria.credentialsframework.certificate

import android.os.Parcel
import android.os.Parcelable

class Credentials : Parcelable {

    @JvmField
    var expiry: Long = 0
    @JvmField
    var enhancedKeyUsage: String? = null
    @JvmField
    var issuer: String? = null
    @JvmField
    var keyUsage: String? = null
    @JvmField
    var name: String? = null
    @JvmField
    var provider: String? = null
    @JvmField
    var thumbprint: String? = null
    @JvmField
    var alias: String? = null
    @JvmField
    var type: String? = null
    @JvmField
    var subjectAlternativeNames: String? = null
    @JvmField
    var data: String? = null

    /**
     * Name, provider and thumbprint are required here, but the fields stay nullable because a
     * Parcel can return null for any string it reads.
     */
    constructor(
        certificateName: String,
        certificateProvider: String,
        certificateIssuer: String?,
        thumbprint: String,
        certificateKeyUsage: String?,
        certificateEnhancedKeyUsage: String?,
        certificateExpiry: Long,
        alias: String?,
        certificateType: String?,
        certificateSAN: String?,
        certificateData: String?
    ) {
        this.enhancedKeyUsage = certificateEnhancedKeyUsage
        this.expiry = certificateExpiry
        this.issuer = certificateIssuer
        this.keyUsage = certificateKeyUsage
        this.name = certificateName
        this.provider = certificateProvider
        this.thumbprint = thumbprint
        this.alias = alias
        this.type = certificateType
        this.subjectAlternativeNames = certificateSAN
        this.data = certificateData
    }

    private constructor(){

    }

    /**
     * Writes enhancedKeyUsage first and expiry second, not in declaration order. createFromParcel
     * must read the same sequence, so reordering either side shifts every later field.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(enhancedKeyUsage)
        dest.writeLong(expiry)
        dest.writeString(issuer)
        dest.writeString(keyUsage)
        dest.writeString(name)
        dest.writeString(provider)
        dest.writeString(thumbprint)
        dest.writeString(alias)
        dest.writeString(type)
        dest.writeString(subjectAlternativeNames)
        dest.writeString(data)
    }


    /**
     * Zero means the parcel carries no file descriptors.
     */
    override fun describeContents() = 0

    companion object {
        /**
         * JvmField makes CREATOR a static field on Credentials, which is how the platform finds
         * the creator.
         */
        @JvmField
        val CREATOR = CredentialsCreator()
    }

    class CredentialsCreator: Parcelable.Creator<Credentials>{
        override fun createFromParcel(source: Parcel): Credentials {
            return Credentials().also {
                it.enhancedKeyUsage = source.readString()
                it.expiry = source.readLong()
                it.issuer = source.readString()
                it.keyUsage = source.readString()
                it.name = source.readString()
                it.provider = source.readString()
                it.thumbprint = source.readString()
                it.alias = source.readString()
                it.type = source.readString()
                it.subjectAlternativeNames = source.readString()
                it.data = source.readString()
            }
        }

        override fun newArray(size: Int): Array<Credentials?> = arrayOfNulls(size)

    }
}
