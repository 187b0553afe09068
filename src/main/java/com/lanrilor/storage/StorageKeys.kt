/*
 * Gathers into one object the string names used to read and write persisted values, so the code
 * that stores an entry and the code that later reads it can refer to one shared constant instead
 * of retyping the text. The object holds no state and no behaviour beyond these compile-time
 * constants. What identifies each entry is the constant's exact text, including case, spaces and
 * separators, not the constant's name.
 */
package com.lanrilor.storage

/**
 * Constants for keys of stored preference values.
 */
object StorageKeys {
    /**
     * Each of these is a const val, so Kotlin copies the string into every compiled call site, and
     * a changed value only takes effect in code rebuilt against it. Changing a value also means
     * that data saved under the old text can no longer be reached through this constant.
     */
    const val PASSCODE_VALUE = "PasscodeValue"
    const val BEACON_OPERATION_NAME = "beaconOperationName"
    /**
     * This differs from FEATURES_CONFIG_PAYLOAD_HASH only by the word app, so the two name
     * separate entries and are not interchangeable.
     */
    const val FEATURES_APP_CONFIG_PAYLOAD_HASH = "features_app_config_payload_hash"
    const val IS_USER_LOGGED_IN = "IsUserLoggedIn"
    const val REGISTRATION_RETRY = "registrationRetry"
    const val FIRST_TIME_INITIALIZED = "FirstTimeInitialized"
    const val OLD_USER_INPUT_FOR_INIT = "old_user_input_for_init"
    const val PASSCODE_HISTORY_DETAILS = "PasscodeHistoryDetails"
    const val SDK_SETTINGS_FETCH_TIME = "sdk_settings_fetch_time"
    const val REMEMBER_ME = "remember_me"
    const val COMPLIANCE_SETTINGS_FETCH_TIME = "compliance_settings_fetch_time"
    /**
     * Its text differs from OFFLINE_LOGIN_ATTEMPTS, whose value is currentOfflineLoginAttempts.
     * The two strings are distinct, so a count written under one is not seen when reading the
     * other.
     */
    const val CURRENT_OFFLINE_LOGIN_ATTEMPTS = "current_offline_login_attempts"
    const val COMPLIANCE_REPORT_TIME = "compliance_report_time"
    const val MAX_PASSCODE_FAIL_ATTEMPTS = "max_passcode_fail_attempts"
    const val LAST_APP_INTERACTION_TIME = "last_app_interaction_time"
    const val PASSCODE_STATUS = "PasscodeStatus"
    const val CURRENT_SSO_STATUS = "current_sso_status"
    const val IS_USER_AUTHENTICATED = "IsUserAuthenticated"
    const val INIT_ESCROW_KEY = "init_escrow_key"
    /**
     * The leading capital C is part of the key text, here and in CURRENT_FRAMEWORK_VERSION. String
     * keys compare case-sensitively, so a lowercase spelling would name a different entry.
     */
    const val CURRENT_PASSCODE_DETAILS = "Current_passcode_details"
    const val SRV_DETAILS_INPUT_SOURCE = "srv_details_input_source"
    const val CURRENT_FRAMEWORK_VERSION = "Current_framework_version"
    const val FETCH_BOOKMARK_PROFILE = "fetch_bookmark_profile"
    const val UPGRADE_PASSCODE_VALIDATION_REQUIRED = "upgrade_passcode_validation_required"
    const val COPY_PASTE_DATA = "copy_paste_data"
    const val BIOMETRIC_MODE = "biometric_mode"
    const val COPY_PASTE_TIMESTAMP = "copy_paste_timestamp"
    const val SERVER_CERT = "server_cert"
    const val COPY_PASTE_CLIPBOARD_MODE = "copy_paste_clipboard_mode"
    const val SECURE_CHANNEL_URL = "secure_channel_url"
    /**
     * Unlike most values here, this one contains spaces and capitals, and it is still used
     * verbatim as the key text.
     */
    const val ANALYTICS_COMMON_IDENTITY = "Analytics Common Identity"
    const val SECURITY_LEVEL = "security_level"
    const val SCEP_CA_CERT_CHAIN_SIZE = "scep_ca_cert_chain_size"
    const val PREVIOUS_SERVER_URL = "prevServerURL"
    /**
     * The trailing underscore is part of the value. This is the only constant in the object whose
     * text ends in a separator.
     */
    const val SCEP_CA_CERT_PREFIX = "scep_ca_cert_"
    const val IDENTITY_CERT = "identity_cert"
    const val SCEP_PRIVATE_KEY = "scep_private_key"
    const val IDENTITY_PK = "identity_pk"
    const val SCEP_ENROLLMENT_URL = "scep_enrollment_url"
    const val MAG_CERT_DATA = "mag_cert_data"
    const val SCEP_CHALLENGE = "scep_challenge"
    const val PAC_SCRIPT_DATA = "pac_script_data"
    const val SCEP_SUBJECT_NAME = "scep_subject_name"
    const val AW_IA_CERT_AUTH_ALIAS = "awIACertAuthAlias"
    const val SCEP_ALTERNATIVE_NAME = "scep_alternative_name"
    const val SMIME_SIGNING_CERT_ALIAS = "smimeSigningCertAlias"
    const val SCEP_KEYUSAGE_FLAGS = "scep_keyusage_flags"
    const val SMIME_ENCRYPTION_CERT_ALIAS = "smimeEncryptionCertAlias"
    const val SCEP_KEYSIZE = "scep_keysize"
    const val CERTIFICATE_PINNING_ETAG = "certificate_pinning_etag"
    const val SCEP_KEY_TYPE = "scep_key_type"
    const val NETWORK_DISCONNECT_TIME = "network_disconnect_time"
    const val SCEP_CERT_ALIAS = "scepCertAlias"
    const val P2P_FILE = "p2pfile"
    const val LAST_AUTHENTICATION_TIME = "last_authentication_time"
    const val SCEP_PENDING_LAST_ATTEMPT_TIMESTAMP = "scep_pending_last_attempt_timestamp"
    const val AD_PINNED_CERT = "ad_pinned_cert"
    const val EULA_RESPONSE_JSON = "eulaResponseJson"
    const val SCEP_PENDING_ATTEMPT_COUNT = "scep_pending_attempt_count"
    const val HMAC_TOKEN = "hmacToken"
    const val IS_EULA_REQUIRED = "isEulaRequired"
    const val SCEP_PENDING_MAX_ATTEMPT_COUNT = "scep_pending_max_attempt_count"
    const val MASTER_HMAC_TOKEN = "masterHmacToken"
    const val LAST_CHECK_EULA_TIME = "last_check_eula_time"
    const val IS_APTELIGENT_TOKEN_FETCHED = "is_apteligent_token_fetched"
    const val HMAC_TOKEN_TIMESTAMP = "hmacTokenTimeStamp"
    const val DELTA_BETWEEN_REALTIME_ELAPSED_TIME = "delta_between_realtime_elapsedtime"
    const val TUNNEL_SDK_CONFIG = "tunnel_sdk_config"
    /**
     * This value has the dotted form of a package name, unlike the short word-style keys around
     * it.
     */
    const val SSO_PACKAGE_NAME = "com.lanrilor.sso"
    const val IA_USER_HOST_MAP = "iaUserHostMap"
    const val TUNNEL_SDK_LAST_FETCH_TIME = "tunnel_sdk_last_fetch_time"
    const val USER_AGENT = "userAgent"
    const val NONIA_USER_HOST_MAP = "noniaUserHostMap"
    const val TUNNEL_SDK_CONFIG_STRING = "tunnel_sdk_config_string"
    const val GROUP_ID = "groupId"
    const val SAMPLING_FREQ_MIN = "sampling_freq_min"
    const val MDM_ENROLLMENT_INTERNAL_SERVER_ERROR = "MDMEnrollmentInternalServerError"
    const val SDK_SETTINGS = "sdkSettings"
    const val CERT_PINNING_FAILED = "certPinningFailed"
    const val SDK_CERT_IDENTIFIERS = "sdkCertIdentifiers"
    const val COMPLIANCE_SETTINGS = "complianceSettings"
    const val SUPPORT_EMAIL = "support_email"
    const val MIGRATE_SDK_CERT_DATA = "migrateSDKCertData"
    /**
     * It shares the complianceSettings prefix with COMPLIANCE_SETTINGS, but the suffix makes it a
     * separate entry, so the two values are stored and read independently.
     */
    const val COMPLIANCE_SETTINGS_UNSECURED = "complianceSettings_Unsecured"
    const val SUPPORT_PHONE = "support_phone"
    const val MIGRATE_CREDENTIAL_SECURE_DATA = "migrateCredentialSecureData"
    const val APP_SETTINGS = "appSettings"
    const val ASDK_APP_PRIMARY_COLOR = "asdk_app_primary_color"
    const val IA_P2P_PREFS_KEY = "ia_p2p_prefs_key"
    const val WEB_CLIP_PROFILE = "webclipprofile"
    const val ASDK_BRANDING_ENABLED = "asdk_branding_enabled"
    const val OPDATA_UUID = "opdata_uuid"
    /**
     * Short, generic values such as host, username and email share one namespace with every other
     * key in this object. A new constant must not reuse any of these exact strings, or both would
     * address the same entry.
     */
    const val HOST = "host"
    const val POLICY_SIGNING_ENABLED = "policy_signing_enabled"
    const val PENDING_EVENTS = "pendingEvents"
    const val USERNAME = "username"
    const val POLICY_SIGNING_CERTIFICATE = "policy_signing_certificate"
    const val LAST_CRED_ENTRY_TIME_CURRENT_APP = "lastCredEntryTimeCurrentApp"
    const val EMAIL = "email"
    const val POLICY_SIGNING_CERT_TYPE = "policy_signing_cert_type"
    const val IS_VIDM_ENABLED = "isVidmEnabled"
    const val GROUP_USER_ID = "groupuserid"
    const val POLICY_SIGNING_CERT_ENCODING = "policy_signing_cert_encoding"
    const val VIDM_SERVER_URL = "vidmServerUrl"
    const val USER_ID = "userId"
    const val POLICY_SIGNING_CERT_CHAIN = "policy_signing_cert_chain"
    const val ENROLLMENT_STATUS_FOR_VIDM = "enrollmentStatusForVidm"
    const val AWSD_KEY_1 = "awsd_key_1"
    const val POLICY_SIGNING_CERT_CHAIN_LENGTH = "policy_signing_cert_chain_length"
    const val IS_GREEN_BOX_ENABLED = "isGreenBoxEnabled"
    /**
     * The constant's name lacks the CURRENT prefix, yet its text begins with current. Callers must
     * pick this constant or CURRENT_OFFLINE_LOGIN_ATTEMPTS deliberately, because they point at
     * different stored values.
     */
    const val OFFLINE_LOGIN_ATTEMPTS = "currentOfflineLoginAttempts"
    const val DEVICE_UID = "device_uid"
    const val GREEN_BOX_SERVER_URL = "greenBoxServerUrl"
    const val AUTHENTICATION_MODE = "authentication_mode"
    const val PACKAGE_NAME = "package_name"
    const val REFRESH_TIME = "refreshTime"
    const val IS_SECURE_CHANNEL_SETUP = "isSecureChannelSetup"
    const val AWSDK_REFRESH_TIME_STAMP = "awsdk_refresh_time_stamp"
    const val WORK_HOUR_ACCESS_PROFILE = "workHourAccessProfile"
    const val FIPS_ENABLED_ROTATION = "fipsEnabledRotation"
    const val CMD_APP_PATH = "cmdAppPath"
    const val FEATURES_CONFIG_FETCH_TIME = "features_config_fetch_time"
    const val MANAGED_BY = "managedBy"
    const val PENDING_COMMANDS_KEY = "pending_commands_key"
    const val FEATURES_CONFIG_PAYLOAD = "features_config_payload"
    const val AUTH_TYPE_DISABLED = "authTypeDisabled"
    const val BEACON_RECEIVED_ON = "beaconReceivedOn"
    /**
     * This is paired with FEATURES_CONFIG_PAYLOAD in the same way that
     * FEATURES_APP_CONFIG_PAYLOAD_HASH is paired with FEATURES_APP_CONFIG_PAYLOAD. The four
     * strings are all distinct.
     */
    const val FEATURES_CONFIG_PAYLOAD_HASH = "features_config_payload_hash"
    const val CONSOLE_VERSION = "console_version"
    const val BEACON_APP_PATH = "beaconAppPath"
    /**
     * This is the last constant in the object, so any new key is added as another const val inside
     * these braces, with text that no existing value already uses.
     */
    const val FEATURES_APP_CONFIG_PAYLOAD = "features_app_config_payload"
}
