/*
 * Assembles the JSON body of a beacon check-in, which is device name, model, OS version, device
 * id, a fresh transaction id, compromised status, IP, app version, optional serial number and GPS
 * data. Subclasses fill in app, network, device, user and extra details through hook methods.
 * buildPayload calls the hooks in a fixed order and wraps the result under the "payLoad" key. The
 * constructors capture the per-instance state once, which covers app config, root-check codes,
 * serial number and IP. Only the cached IP can be re-resolved later, through requestIpRefresh.
 */
package com.lanrilor.bizlib.beacon;

import android.content.Context;
import android.location.Location;
import android.os.Build;

import androidx.annotation.WorkerThread;

import app.base.beacon.api.BeaconAppConfig;
import app.base.beacon.api.DeviceInfoProvider;
import app.debug.RuntimeEnvironment;

import com.lanrilor.core.LanriLorDevice;
import com.lanrilor.util.LanriLorLog;
import com.lanrilor.util.NetworkUtils;

import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BeaconPayloadBuilder {

    static final String KEY_PAYLOAD = "payLoad";
    static final String KEY_FRIENDLY_NAME = "FriendlyName";
    public static final String KEY_BUNDLE_ID = "BundleId";
    static final String KEY_NAME = "Name";
    static final String KEY_DEVICE_TYPE = "DeviceType";
    static final String KEY_DEVICE_IDENTIFIER = "DeviceIdentifier";
    static final String KEY_TRANSACTION_IDENTIFIER = "TransactionIdentifier";
    static final String KEY_MODEL = "Model";
    static final String KEY_OS_VERSION = "OsVersion";
    static final String KEY_AW_VERSION = "AWVersion";
    static final String KEY_SERIAL_NUMBER = "SerialNumber";
    static final String KEY_IP_ADDRESS = "IpAddress";
    static final String KEY_GPS_DATA = "GPSData";
    static final String KEY_LATITUDE = "Latitude";
    static final String KEY_LONGITUDE = "Longitude";
    static final String KEY_SAMPLE_TIME = "SampleTime";
    static final String KEY_ALTITUDE = "Altitude";
    static final String KEY_SPEED = "Speed";
    static final String KEY_HEADING = "Heading";
    static final String KEY_MAGNETIC_VARIATION = "MagneticVariation";
    static final String KEY_FIX_QUALITY = "FixQuality";
    static final String KEY_FIX_TYPE = "FixType";
    static final String KEY_SELECTION_TYPE = "SelectionType";

    static final String KEY_IS_COMPROMISED = "IsCompromised";

    static final String KEY_COMPROMISED_STATUS_CODES = "CompromisedStatusCodes";
    private static final String LOG_TAG = "b";
    /**
     * Set by requestIpRefresh. It is cleared only after a payload builds without a JSONException,
     * so a failed build keeps the refresh pending for the next attempt.
     */
    private boolean ipRefreshPending;

    protected final String appId;
    protected final String appKey;
    protected final String hostName;
    private final String appVersion;
    private final boolean locationEnabled;
    private final String serialNumber;
    private String ipAddress;
    /**
     * Assigned only in checkRootStatus. The constructor that takes a DeviceInfoProvider never
     * calls checkRootStatus, so this field stays unassigned there while isCompromised comes from
     * the provider.
     */
    private List<Integer> rootCheckCodes;

    protected final Context context;

    protected String isCompromised;

    /**
     * Sent as FriendlyName. No code shown here changes it from the empty string. The subclass's
     * getFriendlyName result goes to appVersion, and that is sent as AWVersion.
     */
    protected String friendlyName = "";


    @WorkerThread
    protected BeaconPayloadBuilder(Context context) {
        this.context = context;
        appId = null;
        appKey = null;
        hostName = null;
        appVersion = this.getFriendlyName();
        locationEnabled = false;
        checkRootStatus();
        serialNumber = null;
        ipAddress = resolveIpAddress(context);
    }

    @WorkerThread
    protected BeaconPayloadBuilder(Context context, BeaconAppConfig appConfig) {
        this.context = context;
        appId = appConfig.getAppId();
        appKey = null;
        hostName = null;
        appVersion = this.getFriendlyName();
        locationEnabled = false;
        checkRootStatus();
        serialNumber = null;
        ipAddress = resolveIpAddress(context);
    }

    @WorkerThread
    protected BeaconPayloadBuilder(Context context, BeaconAppConfig appConfig, DeviceInfoProvider infoProvider) {
        this.context = context;
        appId = appConfig.getAppId();
        appKey = appConfig.getAppKey();
        hostName = appConfig.getHostName();
        appVersion = this.getFriendlyName();
        locationEnabled = appConfig.isLocationEnabled();
        isCompromised = (infoProvider.isCompromised() ? "true" : "false");
        serialNumber = infoProvider.getSerialNumber();
        ipAddress = resolveIpAddress(context);
    }

    /**
     * Returns null when a subclass turns off IP fetching through shouldFetchIp. In that case
     * buildPayload omits IpAddress altogether.
     */
    private String resolveIpAddress(Context context) {
        if (shouldFetchIp()) {
            return NetworkUtils.getLocalIpAddress(context);
        }
        return null;
    }

    @WorkerThread
    private void checkRootStatus() {
        rootCheckCodes = LanriLorDevice.rootCheckErrorCodes();
        // An empty list of root-check error codes means "false". Any code present, for example
        // [3], gives "true" and is also sent in CompromisedStatusCodes.
        isCompromised = rootCheckCodes.isEmpty() ? "false" : "true";
    }

    protected abstract void addDeviceDetails(JSONObject payload) throws JSONException;

    protected void addCompromisedStatus(JSONObject payLoad) throws JSONException {
        payLoad.put(KEY_IS_COMPROMISED, isCompromised);
        payLoad.put(KEY_COMPROMISED_STATUS_CODES, new JSONArray(rootCheckCodes));
    }

    protected abstract void addAppDetails(JSONObject payload) throws JSONException;

    protected abstract void addUserDetails(JSONObject payload) throws JSONException;

    protected abstract void addNetworkDetails(JSONObject payload) throws JSONException;

    protected void addExtraFields(JSONObject payload) throws JSONException {
        //overridden by subclasses
    }

    protected boolean shouldFetchIp() {
        return true;
    }

    protected void addLocationData(Location location, JSONObject payLoad) {
        // GPS data is skipped when location is disabled or no fix is available. A JSONException
        // inside this method is logged here, and GPSData is then left out of the payload.
        if (locationEnabled && location != null) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put(KEY_LATITUDE, location.getLatitude());
                jsonObject.put(KEY_LONGITUDE, location.getLongitude());
                jsonObject.put(KEY_SAMPLE_TIME, location.getTime());
                jsonObject.put(KEY_ALTITUDE, location.getAltitude());
                jsonObject.put(KEY_SPEED, location.getSpeed());
                jsonObject.put(KEY_HEADING, location.getBearing());
                jsonObject.put(KEY_MAGNETIC_VARIATION, 0);
                jsonObject.put(KEY_FIX_QUALITY, location.getAccuracy());
                jsonObject.put(KEY_FIX_TYPE, 1);
                jsonObject.put(KEY_SELECTION_TYPE, 1);
                payLoad.put(KEY_GPS_DATA, jsonObject);
            } catch (JSONException e) {
                LanriLorLog.error("Exception", e);
            }
        }
    }

    protected abstract String getFriendlyName();

    /**
     * Runs the subclass hooks in this order: app details, network, device, user, extra fields. A
     * key written later replaces one written earlier. For example, an extra named "Model" put by
     * addUserDetails is overwritten by the device model a few steps on, while addExtraFields can
     * override any key set before it. Returns the wrapped JSON string, or null when any step
     * throws JSONException.
     */
    @WorkerThread
    public String buildPayload() {
        String msg = null;
        try {
            JSONObject jsonPayload = new JSONObject();
            addAppDetails(jsonPayload);

            jsonPayload.put(KEY_FRIENDLY_NAME, friendlyName);

            String brandName = Build.BRAND;
            String modelName = Build.MODEL;
            jsonPayload.put(KEY_NAME, brandName + " " + modelName);
            jsonPayload.put(KEY_DEVICE_TYPE, 5);

            String beaconUid = LanriLorDevice.getAwDeviceUid(context);
            LanriLorLog.info(LOG_TAG, "beaconUid leangth = " + beaconUid.length());
            jsonPayload.put(KEY_DEVICE_IDENTIFIER, beaconUid);
            jsonPayload.put(KEY_TRANSACTION_IDENTIFIER, UUID.randomUUID().toString());

            addNetworkDetails(jsonPayload);

            addDeviceDetails(jsonPayload);

            addUserDetails(jsonPayload);

            jsonPayload.put(KEY_MODEL, modelName);

            jsonPayload.put(KEY_OS_VERSION, LanriLorDevice.getReleaseVersion());

            addCompromisedStatus(jsonPayload);

            // Re-resolves the IP only when requestIpRefresh was called since the last successful
            // build. Otherwise the address cached at construction is reused.
            if (ipRefreshPending) {
                ipAddress = resolveIpAddress(context);
            }
            if (ipAddress != null) {
                jsonPayload.put(KEY_IP_ADDRESS, ipAddress);
            }

            jsonPayload.put(KEY_AW_VERSION, appVersion);

            addExtraFields(jsonPayload);

            addLocationData(getLocation(), jsonPayload);

            if (serialNumber != null) {
                jsonPayload.put(KEY_SERIAL_NUMBER, serialNumber);
            }

            JSONObject finalJSON = new JSONObject();
            finalJSON.put(KEY_PAYLOAD, jsonPayload);
            msg = finalJSON.toString();

            if (RuntimeEnvironment.isDebuggable()) {
                String message = "Beacon Message:" + msg;
            }

            //clear the ip refresh flag
            ipRefreshPending = false;
        } catch (JSONException e) {
            LanriLorLog.error(LOG_TAG, "Error in building beacon payload.", e);
        }
        return msg;
    }

    protected abstract Location getLocation();

    /**
     * Marks the cached IP stale so the next buildPayload fetches it again.
     */
    public void requestIpRefresh() {
        ipRefreshPending = true;
    }

    public boolean isIpRefreshPending() {
        return ipRefreshPending;
    }

    protected boolean isDeviceRooted(Context context) {
        return LanriLorDevice.isRooted(context);
    }
}
