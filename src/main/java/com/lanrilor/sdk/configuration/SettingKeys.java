/*
 * Names the keys under which SDK settings are stored and looked up; as interface fields each is
 * implicitly public static final, so any implementer, such as SdkSettings, uses them unqualified.
 */
package com.lanrilor.sdk.configuration;

/**
 * In the shown lookups, names ending in V2 are groups passed first to getString2, getRawValue or
 * getFirstBundle, and the others are keys inside a group; each value must equal the stored key
 * exactly, case included.
 */
public interface SettingKeys {

    /**
     * keys
     */
    String USE_CERTIFICATE = "UseCertificate";

    /**
     * LOGGING SETTINGS
     */
    String LOGGING_SETTINGS_V2 = "LoggingSettingsV2";
    /**
     * Keys of the logging group whose name is just above.
     */
    String ENABLE_LOGGING = "EnableLogging";
    String SEND_LOGS_OVER_WIFI = "SendLogsOverWifi";
    String LOGGING_LEVEL = "LoggingLevel";

    /**
     * KERBEROS SETTINGS
     */
    String KERBEROS_REALM = "KerberosRealm";
    /**
     * KKDCP_SERVER's value is lowercase after its first letter, so it must stay "Kkdcpserver" to
     * match its entry.
     */
    String KDC_SERVER_IP = "KdcServerIp";
    String ENABLE_KERBEROS = "EnableKerberos";
    String KKDCP_SERVER = "Kkdcpserver";

    /**
     * The analytics group has a single enable key here.
     */
    String ANALYTICS_SETTINGS_V2 = "AnalyticsSettingsV2";
    String ENABLE_ANALYTICS = "EnableAnalytics";

    /**
     * Credential Settings
     */

    String CREDENTIALS_SETTINGS_V2 = "CredentialsSettingsV2";
    /**
     * INSTALLER_SOURCE_LIST and INSTALLER_SOURCE_TYPE start lowercase, unlike the rest of this
     * group.
     */
    String ENABLE_STANDARD_PROXY = "EnableStandardProxy";
    String ENABLE_INTEGRATED_AUTHENTICATION = "EnableIntegratedAuthentication";
    String CERTIFICATE_SOURCE = "CertificateSource";
    String USE_AUTHENTICATION = "UseAuthentication";
    String INSTALLER_SOURCE_LIST = "installerSourceList";
    String INSTALLER_SOURCE_TYPE = "installerSourceType";
    String PASSWORD = "Password";
    String CERTIFICATE_PASSWORD = "CertificatePassword";
    String PROXY_PORT = "ProxyPort";
    String PROXY_URL = "ProxyUrl";
    String USERNAME = "Username";
    String CERTIFICATE_ISSUER_VALUE = "CertificateIssuerValue";
    String CERTIFICATE_ISSUER = "CertificateIssuer";
    String CERTIFICATE_DATA = "CertificateData";
    String ALLOW_SIMPLE = "AllowSimple";
    String USE_ENROLLMENT_CREDENTIALS = "UseEnrollmentCredentials";
    String ISSUER_TOKEN = "IssuerToken";
    String CONFIGURATION_GROUP_ID = "ConfigurationGroupID";

    /**
     * BRANDING SETTINGS
     */
    String BRANDING_SETTINGS_V2 = "BrandingSettingsV2";
    /**
     * Branding keys; the group name is just above.
     */
    String COMPANY_LOGO_PHONE_HIGH_RES = "CompanyLogoPhoneHighRes";
    String COMPANY_LOGO_TABLET = "CompanyLogoTablet";
    String COMPANY_LOGO_TABLET_HIGH_RES = "CompanyLogoTabletHighRes";
    String PRIMARY_COLOR = "PrimaryColor";
    String SECONDARY_COLOR = "SecondaryColor";
    String PRIMARY_TEXT_COLOR = "PrimaryTextColor";
    String SECONDARY_TEXT_COLOR = "SecondaryTextColor";
    String TOOLBAR_COLOR = "ToolbarColor";
    String TOOLBAR_TEXT_COLOR = "ToolbarTextColor";
    /**
     * AllowedSites and AllowedSitesWithCertificate are plain strings; their place among the
     * branding keys has no effect on lookup.
     */
    String ALLOWED_SITES = "AllowedSites";
    String ALLOWED_SITES_WITH_CERTIFICATE = "AllowedSitesWithCertificate";
    String BACKGROUND_SMALL = "BackgroundSmall";
    String BACKGROUND_MEDIUM = "BackgroundMedium";
    String BACKGROUND_LARGE = "BackgroundLarge";
    String BACKGROUND_XLARGE = "BackgroundXLarge";
    String COMPANY_LOGO_PHONE = "CompanyLogoPhone";
    String ENABLE_BRANDING = "EnableBranding";

    /**
     * OFFLINE ACCESS SETTINGS
     */
    @Deprecated
    String SDK_SETTINGS_KEY = "sdkSettings";
    /**
     * SDK_SETTINGS_KEY, just above, is not a group but the SharedPreferences key under which
     * SdkSettings saves and reads the whole settings JSON.
     */
    String OFFLINE_ACCESS_POLICIES_V2 = "OfflineAccessPoliciesV2";
    String ENABLE_OFFLINE_ACCESS = "EnableOfflineAccess";
    String MAXIMUM_PERIOD_ALLOWED_OFFLINE = "MaximumPeriodAllowedOffline";


    /**
     * SSO SETTINGS
     */
    String ENABLE_SINGLE_SIGN_ON = "EnableSingleSignOn";
    /**
     * These deprecated keys are lowercase camel case, unlike the settings keys around them.
     */
    @Deprecated
    String SERVER_URL = "serverUrl";
    @Deprecated
    String USER_AGENT = "userAgent";
    @Deprecated
    String HMAC_TOKEN = "hmacToken";
    @Deprecated
    String GROUP_ID = "groupId";

    /**
     * SECURITY SETTINGS
     */
    String MAXIMUM_FAILED_ATTEMPTS = "MaximumFailedAttempts";
    /**
     * Passcode limit keys; they sit under no group constant of their own here.
     */
    String MINIMUM_PASSCODE_LENGTH = "MinimumPasscodeLength";
    String PASSCODE_HISTORY = "PasscodeHistory";
    String MAXIMUM_PASSCODE_AGE = "MaximumPasscodeAge";
    String MINIMUM_NUMBER_COMPLEX_CHARACTERS = "MinimumNumberComplexCharacters";

    String MINIMUM_COMPLEX_CHARACTERS = "MinimumComplexCharacters";
    String PASSCODE_TIMEOUT = "PasscodeTimeout";
    String OVERLAY_TEXT = "OverlayText";

    /**
     * ON_DEVICE COMPLIANCE POLICIES
     */
    String ON_DEVICE_COMPLIANCE_POLICIES = "OnDeviceCompliancePolicies";
    /**
     * This compliance group name carries no V2 suffix, unlike most groups.
     */
    String ENABLE_COMPROMISED_PROTECTION = "EnableCompromisedProtection";
    String ACTION_ON_DEVICE_COMPROMISE = "ActionOnDeviceCompromise";
    String ENABLE_OS_VERSION = "EnableOSVersion";
    String ANDROID_OS_VERSION = "AndroidOSVersion";
    String ANDROID_OS_VERSION_OPERATOR = "AndroidOSVersionOperator";
    String OS_VERSION_ACTION = "OSVersionAction";
    String ENABLE_APP_VERSION = "EnableAppVersion";
    String APP_VERSION_VALUE = "AppVersionValue";
    String APP_VERSION_OPERATOR = "AppVersionOperator";
    String ENABLE_SECURITY_PATCH_DATE = "EnableSecurityPatchDate";
    String SECURITY_PATCH_DATE = "SecurityPatchDate";

    String SECURITY_PATCH_DATE_ACTION = "SecurityPatchDateAction";


    /**
     * DATALOSS PREVENTION SETTINGS
     */
    String DATA_LOSS_PREVENTION_V2 = "DataLossPreventionV2";
    /**
     * Keys inside DataLossPreventionV2.
     */
    String ENABLE_DATA_LOSS_PREVENTION = "EnableDataLossPrevention";
    String ENABLE_COPY_PASTE = "EnableCopyPaste";
    String ENABLE_COPY_PASTE_IN_TO = "EnableCopyPasteInTo";
    String ENABLE_SCREENSHOT = "EnableScreenshot";
    String ENABLE_WATERMARK = "EnableWatermark";
    String LIMIT_DOCUMENTS_TO_OPEN_ONLY_IN_APPROVED_APPS = "LimitDocumentstoOpenOnlyinApprovedApps";
    String ENABLE_COMPOSING_EMAIL = "EnableComposingEmail";
    String ENABLE_LOCATION_SERVICES = "EnableLocationServices";
    String ENABLE_CAMERA = "EnableCamera";
    String ENABLE_PRINTING = "EnablePrinting";
    /**
     * Holds the same string as ENABLE_PRINTING, so either constant finds the same entry.
     */
    String ENABLE_PRINTING_ALT = "EnablePrinting";
    String ENABLE_BLUETOOTH = "EnableBluetooth";

    /**
     * COMPROMISED SETTINGS
     */
    String COMPROMISED_PROTECTION = "CompromisedProtection";
    /**
     * Lowercase snake case, unlike the rest of this group.
     */
    String PLAYSERVICES_VERSION_CHECK_REQUIRED = "playservices_version_check_required";
    String COMPROMISED_POLICIES_V2 = "CompromisedPoliciesV2";

    /**
     * CONDITIONAL ACCESS CONFIG KEYS
     */
    String COMPLIANCE_CONDITIONAL_ACCESS_CONFIGURATION_URL = "ComplianceIxraRiaConfigurationUrl";
    String COMPLIANCE_CONDITIONAL_ACCESS_REPORTING_URL = "ComplianceIxraRiaReportingUrl";

    /**
     * CUSTOM SETTINGS
     */
    String CUSTOM_SETTINGS_V2 = "CustomSettingsV2";
    /**
     * Holds a JSON object as a string inside CustomSettingsV2; SdkSettings parses it with Gson
     * into the map read by getOrDefault.
     */
    String CUSTOM_SETTINGS = "CustomSettings";

    /**
     * GEOFENCING SETTINGS
     */
    String GEOFENCING_SETTINGS_V2 = "GeofencingSettingsV2";
    /**
     * GeofenceAreaCount is read whole; the five keys after it are prefixes to which SdkSettings
     * appends the area index from 1, so "Radius" with 2 becomes "Radius2".
     */
    String GEOFENCE_AREA_COUNT = "GeofenceAreaCount";
    String NAME = "Name";
    String RADIUS = "Radius";
    String UNIQUE_ID = "UniqueId";
    String CENTER_X = "CenterX";
    String CENTER_Y = "CenterY";
    /**
     * getEntries does not read EnableGeofencing; it builds areas whenever the count parses.
     */
    String ENABLE_GEOFENCING = "EnableGeofencing";

    String SCHEDULING_TIME = "schedulingTime";
    String ALLOWED_APPLICATIONS = "AllowedApplications";
    String PACKAGE_ID = "packageid";
    String FWPOLICY = "fwpolicy";
    String POLICY_ID = "policyId";
    /**
     * Holds the same string as POLICY_ID, so either constant finds the same entry.
     */
    String POLICY_ID_ALT = "policyId";
    String SDK_COMPLIANCE_DELIVERY_ENDPOINT = "SdkComplianceDeliveryEndpoint";
    String SDK_COMPLIANCE_REPORTING_ENDPOINT = "SdkComplianceReportingEndpoint";
    String APP_TUNNELING_POLICIES_V2 = "AppTunnelingPoliciesV2";

    /**
     * App Tunnel SETTINGS
     */
    String ENABLE_APP_TUNNEL = "EnableAppTunnel";
    /**
     * Keys inside AppTunnelingPoliciesV2, whose name is just above.
     */
    String APP_TUNNEL_DOMAINS = "AppTunnelDomains";
    String ALLOW_NON_FQDN_DOMAINS = "AllowNonFQDNDomains";
    String APP_TUNNEL_MODE = "AppTunnelMode";
    String BANNED_LIST = "BannedList";
    String ALLOWED_LIST = "AllowedList";

    /**
     * Revocation configuration keys, kept apart from the TLS and SMIME keys below.
     */
    String IS_REVOCATION_CONFIG_MIGRATION_DONE = "IsRevocationConfigMigrationDone";
    String REVOCATION_CONFIG = "RevocationConfig";

    String CONDITIONAL_ACCESS_SETTINGS = "IxraRiaSettings";

    /**
     * Tunneling Sdk Urls
     */
    String TUNNEL_SDK_URLS = "TunnelSdkUrls";
    /**
     * Tunnel SDK URL keys.
     */
    String TUNNEL_SDK_SETTINGS_ENDPOINT = "TunnelSdkSettingsEndpoint";

    /**
     * Network Access Settings
     */

    String NETWORK_ACCESS_V2 = "NetworkAccessV2";
    /**
     * Keys inside NetworkAccessV2.
     */
    String ENABLE_NETWORK_ACCESS = "EnableNetworkAccess";
    String ALLOWED_SSIDS = "AllowedSSIDs";
    String ALLOW_CELLULAR_CONNECTION = "AllowCellularConnection";
    String ALLOW_WIFI_CONNECTION = "AllowWiFiConnection";

    /**
     * Certificates group and its key-usage key.
     */
    String CERTIFICATES_V2 = "CertificatesV2";
    String KEY_USAGE = "KeyUsage";

    /**
     * Mutual Auth Gateway
     */

    String MAG_HTTP_PORT = "MAGHttpPort";
    String MAG_HTTPS_PORT = "MAGHttpsPort";
    String MAG_SSL_CERTIFICATE = "MAGSslCertificate";
    String MAG_USE_PUBLIC_SSL = "MAGUsePublicSSL";
    /**
     * The two retry keys are lowercase snake case, unlike the other MAG keys.
     */
    String MAG_RETRY_COMMAND = "mag_retry_command";
    String MAG_RETRY_CP = "mag_retry_cp";
    String MAG_PROXY_SERVER = "MAGProxyServer";
    String AUTO_CONFIG = "AutoConfig";
    String URL_SOURCE = "UrlSource";

    /**
     * Network Access Settings - Revocation Check
     */

    String REVOCATION_CHECK = "RevocationCheck";

    /**
     * constants
     */
    String BIOMETRIC_MODE = "BiometricMode";
    /**
     * BiometricMode and AuthenticationType are read from PasscodePoliciesV2; PasscodeMode is read
     * there only to convert the authentication type for older console versions.
     */
    String AUTHENTICATION_TYPE = "AuthenticationType";
    String PASSCODE_MODE = "PasscodeMode";
    String PASSCODE_POLICIES_V2 = "PasscodePoliciesV2";



    /***************REVOCATION CHECK SETTINGS*************/

    String TLS_REVOCATION_CHECK_TYPE = "tls_revocation_check_type";

    /**
     * TLS keys are lowercase snake case, and each has an SMIME twin with the same suffix further
     * down.
     */
    String TLS_OCSP_ENABLED = "tls_ocsp_enabled";

    String TLS_REVOCATION_CHECK_URL  = "tls_revocation_check_url";

    String TLS_REVOCATION_STATUS_TTL = "tls_revocation_status_ttl";

    String TLS_REVOCATION_CHECK_USE_AIA = "tls_revocation_check_use_aia";

    String TLS_REVOCATION_CHECK_PREFERRED_TRUST_STORE = "tls_revocation_check_preferred_trust_store";

    String TLS_REVOCATION_CHECK_ENFORCE_NONCE = "tls_revocation_check_enforce_nonce";

    String TLS_REVOCATION_CHECK_STRICTNESS_SETTING = "tls_revocation_check_strictness_setting";

    /**
     * SMIME revocation keys mirror the TLS set above, each with the prefix smime_ instead of tls_.
     */
    String SMIME_REVOCATION_CHECK_TYPE = "smime_revocation_check_type";

    String SMIME_REVOCATION_CHECK_URL = "smime_revocation_check_url";

    String SMIME_REVOCATION_STATUS_TTL = "smime_revocation_status_ttl";

    String SMIME_REVOCATION_CHECK_USE_AIA = "smime_revocation_check_use_aia";

    String SMIME_REVOCATION_CHECK_PREFERRED_TRUST_STORE = "smime_revocation_check_preferred_trust_store";

    String SMIME_REVOCATION_CHECK_ENFORCE_NONCE = "smime_revocation_check_enforce_nonce";

    String SMIME_REVOCATION_CHECK_STRICTNESS_SETTING = "smime_revocation_check_strictness_setting";

    /**
     * The SMIME OCSP key mirrors TLS_OCSP_ENABLED.
     */
    String SMIME_OCSP_ENABLED = "smime_ocsp_enabled";
}
