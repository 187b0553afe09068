/*
 * Holds the OCSP checker's settings as an immutable value that is created through the nested
 * Builder. The Builder starts from defaults. Each setter overwrites one field and returns the same
 * Builder, so calls chain. build() hands the Builder to the private constructor, which copies
 * every value into a read-only property. One shared Gson instance converts objects to and from
 * JSON, and equals and hashCode use the same nine properties.
 */
package com.lanrilor.revocationcheck

import com.lanrilor.util.ObjectUtils
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention

class OcspConfig private constructor(builder: Builder) {

    /**
     * Integer codes for the settings. Several groups reuse the values 0 and 1, so a field compared
     * against one group's constant also matches the same number from another group.
     */
    companion object {
        internal const val FLAG_OFF = 0
        internal const val FLAG_ON = 1
        internal const val DEFAULT_TYPE = 0
        internal const val DEFAULT_ENABLED = 0
        internal const val DEFAULT_STRICTNESS = 0
        internal const val DEFAULT_PREFERENCE = 0
        internal const val DEFAULT_URL = ""
        internal const val DEFAULT_TTL = 7
        internal const val REASON_0 = 0
        internal const val REASON_1 = 1
        internal const val PROTOCOL_0 = 0
        internal const val PROTOCOL_1 = 1
        internal const val STRICTNESS_0 = 0
        internal const val STRICTNESS_1 = 1
        internal const val CHECK_MODE_0 = 0
        internal const val CHECK_MODE_1 = 1
        internal const val CHECK_MODE_2 = 2
        internal const val SETTING_0 = 0
        internal const val SETTING_1 = 1
        internal const val PREFERENCE_0 = 0
        internal const val PREFERENCE_1 = 1
        internal const val USAGE_0 = 0
        internal const val USAGE_1 = 1
        internal const val USAGE_2 = 2
        internal const val USAGE_3 = 0

        //json serialization
        private val GSON: Gson = GsonBuilder().serializeNulls().create()

        /**
         * Null input returns null without touching Gson; otherwise Gson parses the text, so
         * malformed JSON surfaces as a Gson exception.
         */
        fun fromJson(jsonStr: String?): OcspConfig? {
            jsonStr?.let {
               return GSON.fromJson(jsonStr, OcspConfig::class.java)
            }

            return null
        }
    }

    /**
     * These annotations have source retention, so they are dropped at compile time and nothing
     * checks at runtime which Int a field holds.
     */
    @Retention(AnnotationRetention.SOURCE)
    internal annotation class UsageFlag

    @Retention(AnnotationRetention.SOURCE)
    internal annotation class SettingFlag

    @Retention(AnnotationRetention.SOURCE)
    internal annotation class CheckMode

    @Retention(AnnotationRetention.SOURCE)
    internal annotation class ProtocolFlag

    @Retention(AnnotationRetention.SOURCE)
    internal annotation class ReasonFlag

    @Retention(AnnotationRetention.SOURCE)
    internal annotation class StrictnessLevel

    @Retention(AnnotationRetention.SOURCE)
    internal annotation class PreferenceLevel

    //main flags
    val enabled: Int = builder.getEnabled()
    val enforceNonce: Int = builder.getEnforceNonce()
    /**
     * The checker reads this in three ways: 0 together with an empty url stops the check during
     * setup, any value but 0 sets the AIA bit passed to the native call, and 2 suppresses sending
     * the url.
     */
    val useAia: Int = builder.getUseAia()
    val type: Int = builder.getType()
    val url: String = builder.getUrl()
    val setting: Int = builder.getSetting()

    //secondary flags
    val ttl: Int = builder.getTtl()
    /**
     * Any value other than 0 makes the checker deny usage once an error is recorded; 1 also lets a
     * previous response stand in after error 128.
     */
    val strictness: Int = builder.getStrictness()
    val preference: Int = builder.getPreference()

    /**
     * Serializes the nine read-only properties with the shared Gson, which writes nulls
     * explicitly; toString returns this same text.
     */
    fun toJson(): String {
        return GSON.toJson(this)
    }

    override fun toString(): String {
        return toJson()
    }

    /**
     * Null or non-OcspConfig arguments yield false. The nine properties compared here are the same
     * nine that hashCode hashes, so equal configs get equal hashes.
     */
    override fun equals(other: Any?): Boolean {
        other?.let {
            if (other is OcspConfig) {
                val base = other
                // URLs are compared as is, matching how hashCode hashes url.
                return base.enabled == enabled &&
                        base.type == type &&
                        base.useAia == useAia &&
                        base.enforceNonce == enforceNonce &&
                        base.url == url &&
                        base.ttl == ttl &&
                        base.preference == preference &&
                        base.strictness == strictness &&
                        base.setting == setting
            }
        }

        return false
    }

    override fun hashCode(): Int {
        return ObjectUtils.hash(enabled, strictness, url,
            useAia, type, enforceNonce, ttl, preference, setting)
    }

    /**
     * Any field whose setter is never called keeps its default here. For example,
     * Builder().build() has enabled USAGE_0 (0), useAia PROTOCOL_1 (1) and ttl DEFAULT_TTL (7).
     * The getters let the OcspConfig constructor read these private fields.
     */
    class Builder {
        private var enabled: Int = USAGE_0
        private var strictness: Int = STRICTNESS_0
        private var url: String = DEFAULT_URL
        private var useAia: Int = PROTOCOL_1
        private var type: Int = DEFAULT_TYPE
        private var enforceNonce: Int = FLAG_OFF
        private var ttl: Int = DEFAULT_TTL
        private var preference: Int = PREFERENCE_0
        private var setting: Int = SETTING_0

        /**
         * Setters store values without checking them and return this; calling the same setter
         * again overwrites the earlier value.
         */
        fun setEnabled(enabled: Int): Builder {
            this.enabled = enabled
            return this
        }

        fun setEnforceNonce(enforceNonce: Int): Builder {
            this.enforceNonce = enforceNonce
            return this
        }

        fun setUrl(url: String): Builder {
            this.url = url
            return this
        }

        fun setType(type: Int): Builder {
            this.type = type
            return this
        }

        fun setUseAia(useAia: Int): Builder {
            this.useAia = useAia
            return this
        }

        fun setSetting(setting: Int): Builder {
            this.setting = setting
            return this
        }

        fun setTtl(ttl: Int): Builder {
            this.ttl = ttl
            return this
        }

        fun setStrictness(strictness: Int): Builder {
            this.strictness = strictness
            return this
        }

        fun setPreference(preference: Int): Builder {
            this.preference = preference
            return this
        }

        fun getEnabled(): Int = enabled
        fun getEnforceNonce(): Int = enforceNonce
        fun getUrl(): String = url
        fun getSetting(): Int = setting
        fun getType(): Int = type
        fun getUseAia(): Int = useAia
        fun getTtl(): Int = ttl
        fun getStrictness(): Int = strictness
        fun getPreference(): Int = preference

        /**
         * Each call makes a new OcspConfig from the current values, so later setter calls do not
         * change configs that were already built.
         */
        fun build(): OcspConfig {
            return OcspConfig(this)
        }
    }
}
