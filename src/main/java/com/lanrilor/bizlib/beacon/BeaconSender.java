/*
 * Sends one beacon as a background task and reports the outcome through the callbacks object. The
 * static send methods build a sender and submit it to BackgroundTaskQueue, which later runs call.
 * call runs sendBeacon and turns any Exception into false. sendBeacon wraps a BeaconMessage in a
 * SecureMessage and sends it, then records the status code. On success it also stores the console
 * version and receive time taken from the response headers, and a 412 status resets the secure
 * channel.
 */
package com.lanrilor.bizlib.beacon;

import android.content.Context;

import app.base.beacon.api.BeaconAppConfig;
import app.base.beacon.api.BeaconCallbacks;
import secure.channel.session.SecureChannelFactory;
import app.queue.BackgroundTaskQueue;

import com.lanrilor.net.HttpPostMessage;
import com.lanrilor.net.securechannel.SecureChannel;
import com.lanrilor.net.securechannel.SecureMessage;
import com.lanrilor.util.LanriLorLog;
import com.lanrilor.util.DateUtils;

import java.net.MalformedURLException;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

public class BeaconSender implements Callable<Boolean> {

    public static final String BEACON_LABEL = "Beacon";

    private static final String LOG_TAG = "c";

    private final Context context;
    private final BeaconPayloadBuilder beaconBuilder;
    private final String beaconPath;
    private final BeaconCallbacks callbacks;
    /**
     * Not final because the device-info constructor leaves it null, and sendBeacon then builds it
     * from deviceInfo.
     */
    private SecureChannel secureChannel;
    private BeaconAppConfig deviceInfo;

    public BeaconSender(Context context, String beaconPath, BeaconCallbacks sdkCallbacks,
                        BeaconPayloadBuilder beaconBuilder, SecureChannel channel) {
        this.context = context;
        this.beaconPath = beaconPath;
        this.callbacks = sdkCallbacks;
        this.beaconBuilder = beaconBuilder;
        this.secureChannel = channel;
    }

    /**
     * The config object serves both as the callbacks and as the device info, so a channel can be
     * built from it at send time.
     */
    public BeaconSender(Context context, String beaconPath, BeaconAppConfig sdkCallbacks,
                        BeaconPayloadBuilder beaconBuilder) {
        this.context = context;
        this.beaconPath = beaconPath;
        this.callbacks = sdkCallbacks;
        this.beaconBuilder = beaconBuilder;
        this.deviceInfo = sdkCallbacks;
    }

    private String trimVersion(String version) {
        String formatted = "";
        String delims = "[.]";

        String[] versionSplit = version.split(delims);

        if (versionSplit == null) {
            return  formatted;
        }

        int len = versionSplit.length;
        switch (len) {
            case 4:
                formatted = versionSplit[0] + '.' + versionSplit[1] + '.' + versionSplit[2] +
                        '.' + versionSplit[3];
                break;
            case 3:
                formatted = versionSplit[0] + '.' + versionSplit[1] + '.' + versionSplit[2];
                break;
            case 2:
                formatted = versionSplit[0] + '.' + versionSplit[1];
                break;
            default:
                formatted = "";
        }

        return formatted;
    }

    /**
     * Returns the header's first value, or an empty string when the message is null or the header
     * has no values.
     */
    private String getHeaderValue(HttpPostMessage message, String headerName) {
        if (message == null) {
            return "";
        }
        List<String> headerValues = message.getHeaderValue(headerName);

        return !headerValues.isEmpty() ? headerValues.get(0) : "";
    }

    public static Future<?> send(Context context, String beaconPath, BeaconCallbacks sdkCallbacks,
                                 BeaconPayloadBuilder payloadBuilder, SecureChannel channel) {
        BeaconSender beaconSender =
                new BeaconSender(context, beaconPath, sdkCallbacks, payloadBuilder, channel);
        // The returned Future yields call's Boolean once the queue has run the sender.
        return BackgroundTaskQueue.submitCallable(beaconSender);
    }

    public static Future<?> sendWithDeviceInfo(Context context, String beaconPath, BeaconAppConfig sdkCallbacks,
                                 BeaconPayloadBuilder payloadBuilder) {
        BeaconSender beaconSender =
                new BeaconSender(context, beaconPath, sdkCallbacks, payloadBuilder);
        return BackgroundTaskQueue.submitCallable(beaconSender);
    }

    private boolean sendBeacon() {
        BeaconMessage beacon = new BeaconMessage(this.beaconPath, this.beaconBuilder,
                this.callbacks.getBeaconServerAddress());

        // Only the device-info constructor sets deviceInfo, so a channel passed in directly is
        // used as given.
        if (secureChannel == null && this.deviceInfo!= null) {
            secureChannel = SecureChannelFactory.buildChannel(context, this.deviceInfo);
        }
        SecureMessage beaconMessage = new SecureMessage(this.secureChannel, beacon);

        try {
            LanriLorLog.info(LOG_TAG, "Sending beacon message..");
            // Once send returns, the status checks below read whatever reply the wrapped
            // BeaconMessage has stored.
            beaconMessage.send();

            // store the response status code
            callbacks.setBeaconResponseStatusCode(beacon.getBeaconResponseStatusCode());

            if (beacon.isSuccess()) {
                String consoleVersion =
                        trimVersion(getHeaderValue(beaconMessage, "x-aw-version"));
                // An empty string means the header was missing or had an unsupported number of
                // parts, and the stored console version is then left unchanged.
                if (consoleVersion.length() > 0) {
                    callbacks.setConsoleVersion(consoleVersion);
                }
                // Parses the HTTP Date header in RFC 1123 form and stores its epoch milliseconds
                // as the time the beacon was received.
                Date date = DateUtils.parseDate(getHeaderValue(beaconMessage, "Date"),
                        "EEE, dd MMM yyyy HH:mm:ss z");
                callbacks.setBeaconReceivedOn(date.getTime());
            } else {
                LanriLorLog.warn(LOG_TAG, "Beacon sending failed");
                // A 412 reply resets the secure channel state through the callbacks, while other
                // failures are only logged.
                if (beacon.getBeaconResponseStatusCode() == BeaconResponseStatusCode.HTTP_PRECON_FAILED) {
                    callbacks.resetSecureChannel(context);
                }
            }

            // Reads the stored reply again, so this result matches the status code recorded above.
            return beacon.isSuccess();
        } catch (MalformedURLException e) {
            LanriLorLog.error(LOG_TAG, "Malformed URL, check settings.", e);
        }
        return false;
    }

    @Override
    public Boolean call() {
        // Catches every Exception, including runtime errors from parsing or sending, so such
        // failures end as false instead of failing the Future.
        try {
            return sendBeacon();
        } catch (Exception e) {
            LanriLorLog.error(LOG_TAG, "Exception in sending Beacon.", e);
        }
        return false;
    }

}
