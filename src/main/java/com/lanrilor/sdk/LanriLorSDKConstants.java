/*
 * Holds the SDK's shared keys: anchor-app package names, intent actions, intent extra names, log
 * tags, log file names and suffixes appended to names. Intents and extras are matched by these
 * exact strings, so a value must not change on only one side of a sender and receiver. Two
 * parallel arrays pair each anchor-app package with a display name.
 */
package com.lanrilor.sdk;

/**
 * Constants for SDK.
 */
public class LanriLorSDKConstants {

    /**
     * These three packages, alone and combined with CONNECT_SUFFIX, make up PACKAGE_NAMES.
     */
    public static final String WORKSPACE_PACKAGE = "com.lanrilor.workspace";
    public static final String AGENT_PACKAGE = "com.lanrilor.androidagent";
    public static final String VMWORKSPACE_PACKAGE = "com.lanrilor.vmworkspace";
    public static final String ACTION_CREDENTIALS_UPDATED="com.lanrilor.sdk.INTENT_CREDENTIALS_UPDATED";
    public static final String ACTION_ANCHORAPP_UPGRADED = "com.lanrilor.sdk.INTENT_ANCHORAPP_UPGRADED";

    public static final String LOG_FILE_NAME = "awlog.txt";
    public static final String REQUEST_APP_LOGS_ACTION = "req_app_logs";

    /**
     * The string constant use for timed log
     */
    public static final String TIMED_LOG_FILE_NAME = "awlog_timed.txt";
    /**
     * Appended to a package name to form the "Connect" variant, e.g.
     * "com.lanrilor.androidagent.connect".
     */
    public static final String CONNECT_SUFFIX = ".connect"; //NOSONAR


    /**
     * The string constants use for profile Broadcast.
     */
    public static final String ACTION_PROFILE_BROADCAST = "com.lanrilor.sdk.PROFILE_BROADCAST_ACTION";
    /**
     * Holds the same string as ACTION_PROFILE_BROADCAST, so a filter on either name matches the
     * same intents.
     */
    public static final String ACTION_PROFILE_BROADCAST_LEGACY = ACTION_PROFILE_BROADCAST;

    public static final String ACTION_SDK_BROADCAST= "com.lanrilor.sdk.BROADCAST";

    public static final String PROFILE_BROADCAST_EXTRA = "profile_broadcast";
    public static final String SDK_PROFILE_BROADCAST_EXTRA = "sdk_profile_broadcast";
    public static final String EXTRA_PROFILE_GROUP_TYPE = "profileGroupType";
    public static final String EXTRA_PROFILE_GROUP_UUID = "profileGroupUUID";
    public static final String EXTRA_PROFILE_GROUP_STATUS = "profileGroupStatus";

    /**
     * The string constants use for Logging configuration
     */
    public static final String LOGGING_SETTINGS_KEY = "LoggingSettingsV2";

    /**
     * The string constants used for Tunnel broadcast
     */
    public static final String EXTRA_TUNNEL_APP_LIST = "profile_group_tunnel_appList";
    public static final String EXTRA_TUNNEL_APP_OPERATION_TYPE = "tunnel_app_list_operation_type";
    public static final String EXTRA_TUNNEL_APP_PACKAGE_NAME = "tunnel_app_package_name";
    public static final String EXTRA_TUNNEL_UUID = "tunnel_UUID";

    /**
     * Each of these starts with a dot, so appending one to a package name gives a dotted name; for
     * example, WORKSPACE_PACKAGE + HIDE_ICON_SUFFIX is "com.lanrilor.workspace.HIDE_ICON".
     */
    public static final String HIDE_ICON_SUFFIX = ".HIDE_ICON"; //NOSONAR
    public static final String UNHIDE_ICON_SUFFIX = ".UNHIDE_ICON"; //NOSONAR

    /**
     * CertificateRequester uses this tag when it logs a certificate request to the service.
     */
    public static final String LOG_TAG = "LanriLorSDK";



    public static final String KERBEROS_SITE_KEY = "KERBEROS_SITE";
    public static final String SDK_SERVICE_ACTION = "com.lanrilor.sdk.ILanriLorSDKService";

    public static final String KERBEROS_SITE_USERNAME_KEY = "KERBEROS_SITE_USERNAME";
    /**
     * Appended to the app's own package name to build the service class name, e.g.
     * "com.example.app.LanriLorSDKIntentService"; the app must declare a service under exactly
     * that name.
     */
    public static final String INTENT_SERVICE_SUFFIX = ".LanriLorSDKIntentService";
    public static final String KERBEROS_SITE_PASSWORD_KEY = "KERBEROS_SITE_PASSWORD";

    public static final String BROADCAST_SUFFIX = ".airwatchsdk.BROADCAST";

    public static final String CONFIGURATION_KEY = "configuration";
    public static final String ENROLLED_ANCHOR_APP_PKG_NAME_KEY = "awSdkEnrolledAnchorAppPkgName";
    public static final String NAME_KEY = "name";
    public static final String ENROLLED_ANCHOR_APP_VERSION_KEY = "awSdkEnrolledAnchorAppPkgNameVersion";
    public static final String VALUE_KEY = "value";
    /**
     * Like INTENT_SERVICE_SUFFIX, this starts with a dot; "com.example.app" plus this value gives
     * "com.example.app.LanriLorSDKContextService".
     */
    public static final String CONTEXT_SERVICE_SUFFIX = ".LanriLorSDKContextService";
    public static final String EXTRA_ALARM_VARIANT_ID = "extra_alarm_variant_id";
    public static final String ACTION_APPCONFIG_AVAILABLE = "com.lanrilor.sdk.INTENT_APPCONFIG_AVAILABLE";

    public static final String ACTION_APPLICATION_CONFIGURATION_CHANGED = "com.lanrilor.intent.action.APPLICATION_CONFIGURATION_CHANGED";
    /**
     * clearAppData stores EXTRA_CLEAR_APP_DATA under this key to mark what kind of message its
     * intent carries.
     */
    public static final String EXTRA_MESSAGE_TYPE = "message_type";
    public static final String ACTION_AUTO_ENROLLMENT_FINISHED = "com.lanrilor.intent.action.auto_enrollment_finished";
    public static final String EXTRA_MESSAGE_TOKEN = "message_token";

    /**
     * Same value as INT_VALUE_ONE_ALT; both are 1.
     */
    public static final int INT_VALUE_ONE = 1;

    /**
     * clearAppData sets this to true on its clear-data intent.
     */
    public static final String EXTRA_IS_LOCAL_BROADCAST = "is_local_broadcast";
    public static final String EXTRA_BROADCAST_FROM = "broadcast_from";
    public static final String EXTRA_APPLICATION_PROFILE = "application_profile";

    public static final String EXTRA_AUTO_ENROLLMENT_ERROR = "auto_enrollment_error";
    public static final String EXTRA_PROFILE_ID = "profile_id";


    /**
     * The string constants use for Clear app data
     */
    public static final String EXTRA_AUTO_ENROLLMENT_ERROR_REASON = "auto_enrollment_error_reason";
    /**
     * Used as a value rather than a key: clearAppData puts it under EXTRA_MESSAGE_TYPE.
     */
    public static final String EXTRA_CLEAR_APP_DATA = "clear_app_data";
    /**
     * clearAppData uses this tag for the warning it logs before sending its intent.
     */
    public static final String CLEAR_APP_LOG_TAG = "SDKClearApp";
    /**
     * clearAppData sets this to true alongside the message type and the local-broadcast flag.
     */
    public static final String EXTRA_NEED_CLEAR_APP_DATA = "need_clear_appdata";
    public static final String REASON_OTHER = "Other";
    public static final String EXTRA_CLEAR_APP_REQUEST_CODE = "clear_app_request_code";
    public static final String FRAMEWORK_SSO = "sdk_framework_sso";
    public static final String EXTRA_DEVICE_COMPROMISED = "device_compromised";
    public static final String FRAMEWORK_ADMIN = "sdk_framework_admin";
    public static final String EXTRA_ANCHOR_APP_STATUS = "anchor_app_status";
    public static final String FRAMEWORK_WIPE = "sdk_framework_wipe";
    public static final String EXTRA_OG_UPDATE_STATUS = "og_update_status";
    public static final String EXTRA_DEV_NOTIFICATION_ID = "dev_notification_id";
    public static final String EXTRA_ANCHOR_APP_UPGRADED = "anchor_app_upgraded";
    public static final String EXTRA_DEV_CHANNEL = "dev_channel";
    public static final String EXTRA_APP_CONFIG_CHANGED = "app_config_changed";
    /**
     * Request code for the clear-app flow; LanriLorSDKServiceIntentHelper passes the
     * ClearReasonCode under EXTRA_CLEAR_APP_REQUEST_CODE instead.
     */
    public static final int REQUEST_CODE_CLEAR_APP = 124;
    public static final String EXTRA_IS_ANCHORAPP_UPGRADE = "is_anchorapp_upgrade";

    public static final String EXTRA_ENROLLMENT_COMPLETE = "enrollment_complete";

    public static final String EXTRA_ANCHOR_APP_CHECK_IN = "anchor_app_check_in";
    public static final String EXTRA_ANCHOR_APP_CHECK_OUT = "anchor_app_check_out";

    public static final int INT_VALUE_ONE_ALT = 1;


    /**
     * Five entries whose order matches APP_DISPLAY_NAMES index for index. For example, index 2 is
     * AGENT_PACKAGE + CONNECT_SUFFIX, which is "com.lanrilor.androidagent.connect" and is shown as
     * "Agent(Connect)".
     */
    public static final String[] PACKAGE_NAMES = {AGENT_PACKAGE, VMWORKSPACE_PACKAGE, AGENT_PACKAGE + CONNECT_SUFFIX,
            WORKSPACE_PACKAGE, WORKSPACE_PACKAGE + CONNECT_SUFFIX};

    private LanriLorSDKConstants() {
        // prevent instantiation
    }

    /**
     * Must keep the same length and order as PACKAGE_NAMES; index 1 pairs VMWORKSPACE_PACKAGE with
     * "Workspace ONE", and index 3 pairs WORKSPACE_PACKAGE with "Workspace".
     */
    public static final String[] APP_DISPLAY_NAMES = {"Agent", "Workspace ONE", "Agent(Connect)",
            "Workspace", "Workspace(Connect)"};
}
