/*
 * Holds literals shared by the rest of the program: intent action names, preference and JSON keys,
 * lowercase manufacturer and model identifiers, data file names, millisecond durations and small
 * integer codes. Every member is static and the class has no behavior. Most members are final
 * constants. The .dat file names and SMS_CONTENT_URI are plain static fields, though, so any code
 * may reassign them and every later reader sees the new value.
 */
package com.lanrilor.core;

public class AppConstants {
    public static final String AGENT_SETTINGS_CHANGED_ACTION = "com.lanrilor.agentsettings.changed";
    /**
     * All manufacturer values are lowercase, and String.equals is case-sensitive, so a raw
     * manufacturer string must be lowercased or compared with equalsIgnoreCase to match them.
     */
    public static final String AMAZON_MANUFACTURER = "amazon";
    public static final String AOC_MANUFACTURER = "aoc";
    public static final String APPLY_BRANDING_ACTION = "com.lanrilor.workspace.action.APPLY_BRANDING";
    public static final String ARCHOS_MANUFACTURER = "archos";
    public static final String ASUS_MANUFACTURER = "asus";
    public static final String AWOEM_PREFIX = "awoem";
    /**
     * ConsoleVersion.onResponse reads the version under this key, so changing the text changes
     * which response field is expected.
     */
    public static final String LANRILOR_NAME = "LanriLor";
    public static final String BLUETOOTH_EVENT_ACTION = "BLUETOOTHEVENT";
    /**
     * Not final: a reassignment changes the file name for every later reader.
     */
    public static String BLACKLISTED_APPS_FILE = "blacklistedapplications.dat";
    public static final String BLUEBIRD_MANUFACTURER = "bluebird";
    public static final String BN_LLC_MANUFACTURER = "bn llc";
    public static final String BQ_MANUFACTURER = "bq";
    public static String CALL_CAPTURE_CACHE_FILE = "callcapturecache.dat";
    public static final String EMPTY_STRING = "";
    /**
     * 60 × 1000 ms.
     */
    public static final long MINUTE_MILLIS = 60000;
    /**
     * 90 × 1000 ms.
     */
    public static final long NINETY_SECONDS_MILLIS = 90000;
    /**
     * 7 days × 24 h × 60 min × 60 s × 1000 ms = 604,800,000. Because it is declared long, sums
     * with other long time stamps are computed in long.
     */
    public static final long WEEK_MILLIS = 604800000;
    public static final String FOXCONN_MANUFACTURER = "foxconn";
    public static final String GENERIC_MANUFACTURER = "generic";
    public static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";
    public static final String GIGABYTE_MANUFACTURER = "gigabyte";
    public static final String CUBE_MANUFACTURER = "cube";
    public static final String GLASS_MANUFACTURER = "glass";
    public static final String GOOGLE_MANUFACTURER = "google";
    public static final String GOOGLE_PACKAGE = "com.google";
    public static final String HONEYWELL_MANUFACTURER = "honeywell";
    public static final String HTC_MANUFACTURER = "htc";
    public static final String HP_MANUFACTURER = "hewlett-packard";
    public static final String HUAWEI_MANUFACTURER = "huawei";
    public static String INSTALLED_APPS_FILE = "installedapplications.dat";
    public static final String INSTALL_PENDING_APP_KEY = "install_pending_app";
    public static final String INTEL_MANUFACTURER = "intel";
    public static final String INTERMEC_MANUFACTURER = "intermec";
    public static final String KYOCERA_MANUFACTURER = "kyocera";
    public static final String LENOVO_MANUFACTURER = "lenovo";
    public static final String LG_MANUFACTURER = "lg";
    public static final String MESSAGE_KEY = "message";
    public static final String MINIX_MANUFACTURER = "minix";
    public static final String MOTOROLA_MANUFACTURER = "motorola";
    public static final String MOTOROLA_SOLUTIONS_MANUFACTURER = "motorola solutions inc";
    public static final String MSI_MANUFACTURER = "msi";
    public static final String MOTOROLA_MX_MODEL = "motorolamx";
    public static final String MOTOROLA_MXMC40_MODEL = "motorolamxmc40";
    public static final String MOTOROLA_MXET1_MODEL = "motorolamxet1";
    public static final String NAME_KEY = "name";
    /**
     * Begins with a dot so it can be appended directly to a host name.
     */
    public static final String NON_FQDN_SUFFIX = ".nonfqdn";
    /**
     * The four-character text "null", matched by content; it is not the null reference.
     */
    public static final String NULL_STRING = "null";
    public static String NON_MOBILE_DATA_CACHE_FILE = "nonmobiledatacapturecache.dat";
    public static String MOBILE_DATA_CACHE_FILE = "mobiledatacapturecache.dat";
    /**
     * Fifteen entries, each the same text as one *_MANUFACTURER constant but written as a separate
     * literal, so changing a constant's value leaves this array unchanged. Only the array
     * reference is final; any code can still overwrite its elements.
     */
    public static final String OEM_MANUFACTURER_BLOCKLIST[] = {"foxconn", "bluebird", "intermec", "motorola solutions inc", "pegatron", "honeywell", "sonimtech", "cube", "hewlett-packard", "rockchip", "archos", "minix", "bq", "xplore", "msi"};
    public static final String OPEN_SOURCE_FILE_NAME_KEY = "open_source_file_name";
    public static final String OPEN_SOURCE_URL_KEY = "open_source_url";
    public static final String PANASONIC_MANUFACTURER = "panasonic";
    public static final String PARAM_KEY = "param";
    public static String ENABLED_APPS_FILE = "enabledapplications.dat";
    public static String ENABLED_SYSTEM_APPS_FILE = "enabledsystemapps.dat";
    public static String DISABLED_APPS_FILE = "disabledapplications.dat";
    public static final String PEGATRON_MANUFACTURER = "pegatron";
    public static final String PREFERENCES_NAME = "awsdk_preferences";
    public static final String PRIVACY_POLICY_URL_KEY = "privacy_policy_url";
    public static final String REMOTE_CONTROL_START_ACTION = "com.lanrilor.remotecontrol.start";
    public static final String CLEAR_ALL_APPS_LIST_ACTION = "com.lanrilor.workspace.action.CLEAR_ALL_APPS_LIST";
    public static final String ROCKCHIP_MANUFACTURER = "rockchip";
    public static final String RUGGED_MANUFACTURER = "rugged";
    public static String REQUIRED_APPS_FILE = "requiredapplications.dat";
    public static String WHITELIST_BACKUP_FILE = "whitelistbackupapplications.dat";
    public static String WHITELISTED_APPS_FILE = "whitelistedapplications.dat";
    public static final String SAMSUNG_MANUFACTURER = "samsung";
    public static final String SAMSUNG_ELM_MANUFACTURER = "samsungelm";
    public static final int REQUEST_CODE_BASE = 65;
    /**
     * short, so it fits the short-typed fields such as those in LanriLorDate.
     */
    public static final short INVALID_VALUE = -1;
    /**
     * Not final, like the file names, so it can be reassigned at runtime.
     */
    public static String SMS_CONTENT_URI = "content://sms";
    public static final String SONIMTECH_MANUFACTURER = "sonimtech";
    public static final String SONY_MANUFACTURER = "sony";
    public static final String SPACE = " ";
    public static final String START_ACM_CONFIRMED_ACTION = "StartACMConfirmed";
    public static final String SUPPORT_EMAIL = "mobile.support@example.com";
    public static String SUSPENDED_APPS_FILE = "suspendedapplications.dat";
    public static final String SYMBOL_MANUFACTURER = "symbol";
    public static final int CODE_ONE = 1;
    public static final int CODE_TWO = 2;
    public static final int CODE_THREE = 3;
    public static final int CODE_FOUR = 4;
    public static final String THREELM_MANUFACTURER = "threelm";
    public static final String UNITECH_MANUFACTURER = "unitech";
    public static final String UNKNOWN_VALUE = "unknown";
    public static final String UTF8_CHARSET = "UTF-8";
    public static final String VALUE_KEY = "value";
    public static final String VNC_COMMAND_KEY = "vnccmd";
    public static final String WALLPAPER_KEY = "wallpaper";
    public static final String WORK_MANAGED_LABEL = "Work Managed";
    public static final String WORK_PROFILE_LABEL = "Work Profile";
    /**
     * Escaped so String.split treats it as a literal dot. An unescaped "." matches every
     * character, so "a.b".split(".") yields an empty array.
     */
    public static final String DOT_REGEX = "\\.";

    public static String CERT_NOTIFICATION_IDS_FILE = "certnotificationids.dat";
    public static final String COPE_LABEL = "Corporate Owned Personally Enabled";
    public static final String CONTENT_LOCKER_GCM_INSTALL_ACTION = "com.lanrilor.contentlocker.GCM_INSTALL_COMMAND";
    public static final String CONTENT_LOCKER_GCM_REMOVE_ACTION = "com.lanrilor.contentlocker.GCM_REMOVE_COMMAND";
    public static final String CONTENT_LOCKER_PACKAGE = "com.lanrilor.contentlocker";
    public static final String CONTENT_LOCKER_SEND_GCM_ACTION = "com.lanrilor.contentlocker.SEND_GCM_COMMAND";
    public static final String DEVICE_CAPABILITY_CHANGED_ACTION = "deviceCapabilityChanged";
    public static final String ELO_MANUFACTURER = "elo";
    public static final String XML_PARAMETERS_KEY = "xmlParameters";
    public static final String XPLORE_MANUFACTURER = "xplore";
    public static final String ZEBRA_MANUFACTURER = "zebra";
    public static final String ZERO_IP_ADDRESS = "0.0.0.0";
}
