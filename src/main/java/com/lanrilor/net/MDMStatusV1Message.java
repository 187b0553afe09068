/*
 * Sends a GET to a device's v1 status path and turns the reply into a Response. The constructor
 * fixes the path from the uid, and getServerAddress joins it to the host. onResponse starts a
 * fresh Response for each reply, parses a 200 body as a JSON array of setting/value pairs, and
 * sets statusText to the enrollment status name. Numeric codes in the reply map to the nested
 * enums; codes that match nothing fall back to Unknown and are logged.
 */
package com.lanrilor.net;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import com.lanrilor.core.R;
import com.lanrilor.util.LanriLorLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.HttpURLConnection;

/**
 * Query the status endpoint to get the enrollment status (and possibly managed by properties) of this device.
 *
 * <p>In the case of returning a 200, the caller can inspect the properties of this class to get a status value.
 */
@Deprecated
public class MDMStatusV1Message extends HttpGetMessage {

    private static final String TAG = "MDMStatusV1Message";

    /**
     * The API contact to use to query enrollment status
     */
    private static final String STATUS_PATH_FORMAT = "/deviceservices/awmdmsdk/v1/platform/5/uid/%s/status";
    /**
     * Setting names that parseStatusJson matches, ignoring case, against each item's DeviceSetting
     * value.
     */
    public static final String KEY_IS_MANAGED = "ismanaged";
    public static final String KEY_ENROLLMENT_STATUS = "enrollmentstatus";
    public static final String KEY_COMPLIANCE_STATUS = "compliancestatus";
    public static final String KEY_DEVICE_LOCATION_GROUP = "devicelocationgroup";
    public static final String KEY_GROUP_CODE = "groupcode";
    public static final String KEY_MANAGED_BY = "managedby";
    /**
     * JSON keys read from every array item; if either is missing, the whole parse fails.
     */
    public static final String KEY_DEVICE_SETTING = "DeviceSetting";
    public static final String KEY_SETTING_VALUE = "SettingValue";

    private final String serverHost;
    private final String statusPath;
    /**
     * Replaced by a new instance on every onResponse, so a reference returned earlier by
     * getResponse keeps the old values.
     */
    private Response response;

    /**
     * Empty until a reply is handled; after that it holds the enrollment status constant name,
     * such as "Enrolled".
     */
    String statusText = "";

    /**
     * Construct a basic message for acquiring UEM Server enrollment status
     *
     * @param host address of the server
     * @param uid      device identifier to be used in the parameterized request
     * @param postfix  base path of the message
     */
    public MDMStatusV1Message(String postfix, String uid, String host) {
        super(postfix);
        this.serverHost = host;
        // The uid replaces %s as given, with no encoding, so "abc" yields a path ending in
        // /uid/abc/status.
        this.statusPath = String.format(STATUS_PATH_FORMAT, uid);

        // Created here as well, so getResponse does not return null before a reply arrives.
        this.response = new Response();
    }

    private void parseStatusJson(String payload) {
        try {
            // Example: [{"DeviceSetting":"EnrollmentStatus","SettingValue":"4"}] sets
            // enrollmentStatus to Enrolled. Items with other setting names are skipped, and a
            // later item for the same setting overwrites an earlier one.
            JSONArray json = new JSONArray(payload);
            int jsonArraySize = json.length();
            for (int i = 0; i < jsonArraySize; i++) {
                JSONObject item = json.getJSONObject(i);
                String setting = item.getString(KEY_DEVICE_SETTING);
                String settingValue = item.getString(KEY_SETTING_VALUE);

                if (KEY_IS_MANAGED.equalsIgnoreCase(setting)) {
                    // Only "true", in any letter case, gives true; any other value gives false.
                    response.isManaged = Boolean.parseBoolean(settingValue.toLowerCase());
                } else if (KEY_ENROLLMENT_STATUS.equalsIgnoreCase(setting)) {
                    parseEnrollmentStatus(settingValue);
                } else if (KEY_COMPLIANCE_STATUS.equalsIgnoreCase(setting)) {
                    parseComplianceStatus(settingValue);
                } else if (KEY_DEVICE_LOCATION_GROUP.equalsIgnoreCase(setting)) {
                    response.deviceLocationGroup = settingValue;
                } else if (KEY_GROUP_CODE.equalsIgnoreCase(setting)) {
                    response.groupCode = settingValue;
                } else if (KEY_MANAGED_BY.equalsIgnoreCase(setting)) {
                    parseManagedBy(settingValue);
                }
            }
        } catch (JSONException e) {
            // A non-array payload, a non-object item or a missing key ends up here. The three
            // enums become Unknown, while isManaged, deviceLocationGroup and groupCode keep
            // whatever earlier items set.
            LanriLorLog.error("could not parse json payload from status endpoint", e);
            response.enrollmentStatus = Response.EnrollmentStatus.Unknown;
            response.complianceStatus = Response.ComplianceStatus.Unknown;
            response.managedBy = Response.ManagedBy.Unknown;
        }
    }

    private void parseComplianceStatus (String settingValue) {
        Response.ComplianceStatus enumCompliance;
        // Values must equal the numeric code exactly, so "3" gives Compliant but " 3" falls
        // through to the final branch.
        if (Response.ComplianceStatus.Unknown.value.equals(settingValue)) {
            enumCompliance = Response.ComplianceStatus.Unknown;
        } else if (Response.ComplianceStatus.Allowed.value.equals(settingValue)) {
            enumCompliance = Response.ComplianceStatus.Allowed;
        } else if (Response.ComplianceStatus.Blocked.value.equals(settingValue)) {
            enumCompliance = Response.ComplianceStatus.Blocked;
        } else if (Response.ComplianceStatus.Compliant.value.equals(settingValue)) {
            enumCompliance = Response.ComplianceStatus.Compliant;
        } else if (Response.ComplianceStatus.NonCompliant.value.equals(settingValue)) {
            enumCompliance = Response.ComplianceStatus.NonCompliant;
        } else if (Response.ComplianceStatus.NotAvailable.value.equals(settingValue)) {
            enumCompliance = Response.ComplianceStatus.NotAvailable;
        } else if (Response.ComplianceStatus.NotApplicable.value.equals(settingValue)) {
            enumCompliance = Response.ComplianceStatus.NotApplicable;
        } else if (Response.ComplianceStatus.PendingComplianceCheck.value.equals(settingValue)) {
            enumCompliance = Response.ComplianceStatus.PendingComplianceCheck;
        } else if (Response.ComplianceStatus.PendingComplianceCheckForAPolicy.value.equals(settingValue)) {
            enumCompliance = Response.ComplianceStatus.PendingComplianceCheckForAPolicy;
        } else if (Response.ComplianceStatus.RegistrationActive.value.equals(settingValue)) {
            enumCompliance = Response.ComplianceStatus.RegistrationActive;
        } else if (Response.ComplianceStatus.RegistrationExpired.value.equals(settingValue)) {
            enumCompliance = Response.ComplianceStatus.RegistrationExpired;
        } else if (Response.ComplianceStatus.Quarantined.value.equals(settingValue)) {
            enumCompliance = Response.ComplianceStatus.Quarantined;
        } else {
            // A code that matches nothing still produces a value, Unknown, and is logged rather
            // than thrown.
            enumCompliance = Response.ComplianceStatus.Unknown;
            LanriLorLog.error(TAG,"unknown compliance status from server: " + settingValue);
        }
        response.complianceStatus = enumCompliance;
    }

    private void parseEnrollmentStatus(String settingValue) {
        Response.EnrollmentStatus enumEnrollment;
        // DeviceNotFound's code is not checked in this chain, so "1000000" from the server maps to
        // Unknown and is logged.
        if (Response.EnrollmentStatus.Unknown.value.equals(settingValue)) {
            enumEnrollment = Response.EnrollmentStatus.Unknown;
        } else if (Response.EnrollmentStatus.Discovered.value.equals(settingValue)) {
            enumEnrollment = Response.EnrollmentStatus.Discovered;
        } else if (Response.EnrollmentStatus.Registered.value.equals(settingValue)) {
            enumEnrollment = Response.EnrollmentStatus.Registered;
        } else if (Response.EnrollmentStatus.EnrollmentInProgress.value.equals(settingValue)) {
            enumEnrollment = Response.EnrollmentStatus.EnrollmentInProgress;
        } else if (Response.EnrollmentStatus.Enrolled.value.equals(settingValue)) {
            enumEnrollment = Response.EnrollmentStatus.Enrolled;
        } else if (Response.EnrollmentStatus.EnterpriseWipePending.value.equals(settingValue)) {
            enumEnrollment = Response.EnrollmentStatus.EnterpriseWipePending;
        } else if (Response.EnrollmentStatus.DeviceWipePending.value.equals(settingValue)) {
            enumEnrollment = Response.EnrollmentStatus.DeviceWipePending;
        } else if (Response.EnrollmentStatus.Retired.value.equals(settingValue)) {
            enumEnrollment = Response.EnrollmentStatus.Retired;
        } else if (Response.EnrollmentStatus.UnEnrolled.value.equals(settingValue)) {
            enumEnrollment = Response.EnrollmentStatus.UnEnrolled;
        } else if (Response.EnrollmentStatus.StandaloneCatalog.value.equals(settingValue)) {
            enumEnrollment = Response.EnrollmentStatus.StandaloneCatalog;
        } else if (Response.EnrollmentStatus.Blacklisted.value.equals(settingValue)) {
            enumEnrollment = Response.EnrollmentStatus.Blacklisted;
        } else if (Response.EnrollmentStatus.PendingAgent.value.equals(settingValue)) {
            enumEnrollment = Response.EnrollmentStatus.PendingAgent;
        } else if (Response.EnrollmentStatus.PendingEnrollment.value.equals(settingValue)) {
            enumEnrollment = Response.EnrollmentStatus.PendingEnrollment;
        } else if (Response.EnrollmentStatus.UnEnrolledByFeedbackService.value.equals(settingValue)) {
            enumEnrollment = Response.EnrollmentStatus.UnEnrolledByFeedbackService;
        } else {
            enumEnrollment = Response.EnrollmentStatus.Unknown;
            LanriLorLog.error(TAG,"unknown enrollment status from server: " + settingValue);
        }
        response.enrollmentStatus = enumEnrollment;
    }

    private void parseManagedBy(String settingValue) {
        boolean found = false;
        // Walks the constants in declaration order and takes the first whose code equals the
        // value; "0" matches Unknown without logging.
        for (Response.ManagedBy managedBy: Response.ManagedBy.values()) {
            if (managedBy.value.equals(settingValue)) {
                response.managedBy = managedBy;
                found = true;
                break;
            }
        }
        if (!found) {
            response.managedBy = Response.ManagedBy.Unknown;
            LanriLorLog.error(TAG,"unknown managed by status " + settingValue);
        }
    }

    /**
     * Returns the live instance, which later parsing fills in or replaces.
     */
    public Response getResponse() {
        return response;
    }

    /**
     * Get a nicer representation of the response in the form of a string
     */
    public String getStatusText() {
        return statusText;
    }

    protected boolean hasVersionHeader() {
        // True only when the reply carries a non-empty x-aw-version header value.
        return !getHeaderValue("x-aw-version").isEmpty();
    }

    @Override
    public ServerAddress getServerAddress() {
        // Each call builds a fresh address and sets on it the path built in the constructor.
        ServerAddress address = ServerAddress.create(serverHost, true);
        address.setPath(statusPath);
        return address;
    }

    @Override
    public void onResponse(byte[] data) {
        String responseData = new String(data);
        // Because of this reset, a non-200 reply leaves the defaults: enrollment Unknown,
        // isManaged false, and compliance and managedBy null.
        response = new Response();
        int statusCode = getResponseStatusCode();
        if (statusCode == HttpURLConnection.HTTP_OK) {
            if (TextUtils.isEmpty(responseData)) {
                // An empty 200 body maps to DeviceNotFound only when the version header is
                // present; otherwise enrollment stays Unknown, and compliance and managedBy become
                // Unknown either way.
                if (hasVersionHeader()) {
                    statusText = "200-empty-received";
                    response.enrollmentStatus = Response.EnrollmentStatus.DeviceNotFound;
                }
                response.complianceStatus = Response.ComplianceStatus.Unknown;
                response.managedBy = Response.ManagedBy.Unknown;
            } else {
                parseStatusJson(responseData);
            }
        } else {
            LanriLorLog.error(TAG, "server returned http status " + statusCode);
        }
        // Runs for every reply, so statusText becomes the constant name, for example
        // "DeviceNotFound" for an empty 200 reply that has the version header.
        statusText = response.enrollmentStatus.name();
    }

    /**
     * Data class representing the state of the response
     */
    public static class Response {
        /**
         * Null until a reply sets it, unlike enrollmentStatus, which starts as Unknown.
         */
        public ComplianceStatus complianceStatus;
        public boolean isManaged = false;
        public EnrollmentStatus enrollmentStatus = EnrollmentStatus.Unknown;
        public String deviceLocationGroup;
        public String groupCode;
        /**
         * Also null until a reply sets it, so toString can print "null" for it.
         */
        public ManagedBy managedBy;

        @NonNull
        @Override
        public String toString() {
            // Prints the numeric code of the enrollment status rather than its name, for example
            // "4" for Enrolled.
            return "MDMStatusV1Message " + enrollmentStatus.value + " mangedBy:" + managedBy ;
        }

        public enum EnrollmentStatus {
            Unknown("0"),
            Discovered("1"),
            Registered("2"),
            EnrollmentInProgress("3"),
            Enrolled("4"),
            EnterpriseWipePending("5"),
            DeviceWipePending("6"),
            Retired("7"),
            UnEnrolled("8"),
            StandaloneCatalog("9"),
            Blacklisted("10"),
            PendingAgent("11"),
            PendingEnrollment("12"),
            UnEnrolledByFeedbackService("13"),
            /**
             * parseEnrollmentStatus never produces this value; only onResponse assigns it, for an
             * empty 200 reply that has a version header.
             */
            DeviceNotFound("1000000");

            /**
             * The numeric code as the server sends it, compared with equals in the parse methods.
             */
            private String value;
            EnrollmentStatus(String value) {
                this.value = value;
            }

            /**
             * Helper to check for enrolled statuses
             */
            public boolean isActive() {
                switch (this) {
                    case Enrolled:
                    case EnrollmentInProgress:
                    case PendingAgent:
                        return true;
                    default:
                        return false;
                }
            }
        }

        public enum ComplianceStatus {
            Unknown("0"),
            Allowed("1"),
            Blocked("2"),
            Compliant("3"),
            NonCompliant("4"),
            NotAvailable("5"),
            NotApplicable("6"),
            PendingComplianceCheck("7"),
            PendingComplianceCheckForAPolicy("8"),
            RegistrationActive("9"),
            RegistrationExpired("10"),
            Quarantined("11");

            private String value;
            ComplianceStatus(String value) {
                this.value = value;
            }
        }

        public enum ManagedBy {
            /**
             * Every constant passes a string resource id, so no constant is left with the
             * one-argument constructor's default of 0.
             */
            Unknown("0", R.string.awsdk_unknown),
            MDM("1", R.string.awsdk_mdm),
            Workspace("2", R.string.awsdk_workspace),
            AppCatalog("3", R.string.awsdk_app_catalog),
            AppLevel("4", R.string.awsdk_app_level),
            VmWorkspace("5", R.string.awsdk_vmworkspace),
            Offline("6",  R.string.awsdk_offline);

            private String value;
            private int resourceId;

            /**
             * Leaves resourceId at 0 unless the two-argument constructor sets it.
             */
            ManagedBy(String value) {
                this.value = value;
            }

            ManagedBy(String value, @StringRes int resourceId) {
                this(value);
                this.resourceId = resourceId;
            }

            @StringRes
            public int getResourceId() {
                return resourceId;
            }

            public String getValue() {
                return value;
            }
        }
    }
}
