/*
 * Sets up a dedicated device-management network from a signed jar configuration file.
 * configureMdmNetwork first checks the file's signer certificate with isConfigTrusted, then
 * parseNetworkConfig reads and parses it into a name plus two setting names.
 * findNetworkCapabilityValue turns each setting name into an int constant from NetworkCapabilities
 * by reflection. The resulting request is handed to an MdmNetworkCallback, which binds the whole
 * process to the network when it appears and stamps bind and loss times in GMT. The remaining
 * static helpers answer simple connectivity and airplane-mode queries for any Context.
 */
package com.lanrilor.core;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Pair;

import com.lanrilor.signaturevalidation.PackageSignatureCheckUtility;
import com.lanrilor.util.LanriLorLog;
import com.lanrilor.util.IoUtils;
import com.lanrilor.util.SignatureTrustCache;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.jar.JarFile;

import org.xml.sax.SAXException;

public class MdmNetworkManager {
    /**
     * Public keys, an action name and state codes meant for other code; nothing in this class
     * reads them.
     */
    public static final String CAPABILITY_KEY = "mdmNetworkCapability";
    public static final String CAPABILITY_STRING_KEY = "mdmNetworkCapabilityString";
    public static final String LAST_CONNECTED_KEY = "mdmNetworkLastConnected";
    public static final String LAST_DISCONNECTED_KEY = "mdmNetworkLastDisconnected";
    public static final String MDM_NETWORK_BOUND_ACTION = "com.lanrilor.android.MDM_NETWORK_BOUND";
    public static final String STATUS_KEY = "mdmNetworkStatus";
    public static final int STATE_BINDING = 1;
    public static final int STATE_BOUND = 2;
    public static final int STATE_UNBOUND = 0;
    public static final String TRANSPORT_TYPE_KEY = "mdmNetworkTransportType";
    public static final String TRANSPORT_TYPE_STRING_KEY = "mdmNetworkTransportTypeString";
    public static final String VERSION_KEY = "mdmNetworkVersion";
    private static final int DEFAULT_VALUE = 1;

    /**
     * Carries the configuration values that configureMdmNetwork writes into it, plus the outcome
     * of network events. The no-argument constructor is private, so code outside this class must
     * pass a ConnectivityManager, though that manager may still be null.
     */
    @TargetApi(21)
    public static class MdmNetworkCallback extends ConnectivityManager.NetworkCallback {
        private String bindTime;
        private String capabilityString;
        private int capabilityType;
        private ConnectivityManager connectivityManager;
        private final String dateFormat = "dd-MM-yyyy HH.mm.ss z";
        private String lostTime;
        /**
         * active is set by configureMdmNetwork to show whether a request was made; bound holds the
         * result of the most recent bind attempt and is not cleared when the network is lost.
         */
        private boolean active = false;
        private boolean bound = false;
        private String configName;
        private String transportString;
        private int transportType;

        private MdmNetworkCallback() {
        }

        public MdmNetworkCallback(ConnectivityManager connMgr) {
            this.connectivityManager = connMgr;
        }

        public String getConfigName() {
            return this.configName;
        }

        public ConnectivityManager getConnectivityManager() {
            return this.connectivityManager;
        }

        public String getBindTime() {
            return this.bindTime;
        }

        public String getLostTime() {
            return this.lostTime;
        }

        public String getTransportString() {
            return this.transportString;
        }

        public int getTransportType() {
            return this.transportType;
        }

        public String getCapabilityString() {
            return this.capabilityString;
        }

        public int getCapabilityType() {
            return this.capabilityType;
        }

        public boolean isBound() {
            return this.bound;
        }

        public boolean isActive() {
            return this.active;
        }

        /**
         * Logs and returns without registering when either the manager or the request is null.
         * Otherwise it listens for matching networks, while requestMdmNetwork asks the system to
         * bring one up; both pass this object, so events from either call reach the same
         * onAvailable and onLost.
         */
        public void registerCallback(NetworkRequest networkRequest) {
            if (this.connectivityManager == null || networkRequest == null) {
                LanriLorLog.info("Cannot request network callback due to invalid parameters");
                String paramInfo = "connectivityManager: " + (this.connectivityManager == null ? " invalid " : " valid ")
                        + "networkRequest: " + (networkRequest == null ? " invalid " : " valid");
                return;
            }
            this.connectivityManager.registerNetworkCallback(networkRequest, this);
        }

        public void requestMdmNetwork(NetworkRequest networkRequest) {
            if (this.connectivityManager == null || networkRequest == null) {
                LanriLorLog.info("Cannot request network callback due to invalid parameters");
                String paramInfo = "connectivityManager: " + (this.connectivityManager == null ? " invalid " : " valid ")
                        + "networkRequest: " + (networkRequest == null ? " invalid " : " valid");
                return;
            }
            this.connectivityManager.requestNetwork(networkRequest, this);
        }

        public void setConfigName(String name) {
            this.configName = name;
        }

        public void setTransportString(String value) {
            this.transportString = value;
        }

        public void setTransportType(int value) {
            this.transportType = value;
        }

        @Override
        public void onAvailable(Network network) {
            LanriLorLog.info("MDM Network Available");
            super.onAvailable(network);
            // Binding needs API 23, so on older devices or with no manager the method returns
            // early and bound and bindTime keep their previous values.
            if (this.connectivityManager == null || Build.VERSION.SDK_INT < 23) {
                LanriLorLog.error("Cannot bind process to network because API level is below 23 (Android M)");
                return;
            }
            LanriLorLog.info("Binding to MDM Network.");
            // bindProcessToNetwork sends all of this process's new sockets over the given network
            // and returns false on failure, in which case bindTime is left as it was.
            this.bound = this.connectivityManager.bindProcessToNetwork(network);
            if (this.bound) {
                // The time is day-month-year with periods between hour, minute and second, in GMT,
                // and any colon in the result is then turned into a period so the stored text
                // holds none.
                SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH.mm.ss z");
                sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
                this.bindTime = sdf.format(new Date());
                this.bindTime = this.bindTime.replace(":", ".");
            }
        }

        @Override
        public void onLost(Network network) {
            LanriLorLog.info("MDM Network Lost");
            super.onLost(network);
            // Only lostTime is recorded here; bound stays as it was and the process binding is not
            // undone.
            SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH.mm.ss z");
            sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
            this.lostTime = sdf.format(new Date());
            this.lostTime = this.lostTime.replace(":", ".");
        }

        public void setActive(boolean isActive) {
            this.active = isActive;
        }

        public void setCapabilityString(String value) {
            this.capabilityString = value;
        }

        public void setCapabilityType(int capability) {
            this.capabilityType = capability;
        }
    }

    /**
     * Does nothing below API 23, or when the file is missing or not trusted (isConfigTrusted logs
     * that case itself). Any exception is logged and swallowed, which can leave the callback with
     * only some of its fields set.
     */
    public static void configureMdmNetwork(Context context, MdmNetworkCallback callback, String path) {
        String msg;
        if (Build.VERSION.SDK_INT >= 23) {
            try {
                File cfgFile = new File(path);
                if (cfgFile.exists() && isConfigTrusted(path)) {
                    Pair<String, Pair<String, String>> mdmNetworkParams = parseNetworkConfig(context, path);
                    // A null result from parsing, or a null inner pair, leads to the "not found"
                    // log.
                    Pair<String, String> networkCapabilities = mdmNetworkParams != null ? mdmNetworkParams.second : null;
                    if (networkCapabilities != null) {
                        LanriLorLog.info("Mdm Network Configuration: " + networkCapabilities.first + " " + networkCapabilities.second);
                        callback.setConfigName(mdmNetworkParams.first);
                        callback.setCapabilityString(networkCapabilities.first);
                        callback.setTransportString(networkCapabilities.second);
                        // Both names go through the same reflection lookup, and each gives -1 when
                        // no matching int field is found.
                        int capability = findNetworkCapabilityValue(networkCapabilities.first);
                        callback.setCapabilityType(capability);
                        int transport = findNetworkCapabilityValue(networkCapabilities.second);
                        callback.setTransportType(transport);
                        // The request goes ahead when at least one value resolved; with both at -1
                        // the callback is marked inactive and the "invalid" message is logged.
                        if (hasValidCapability(capability, transport)) {
                            callback.setActive(true);
                            NetworkRequest.Builder networkRequestBuilder = new NetworkRequest.Builder();
                            // The first resolved value is added as a transport type, and the
                            // second is added as a capability unless the first equals exactly 1.
                            if (capability != -1) {
                                networkRequestBuilder.addTransportType(capability);
                            }
                            if (transport != -1 && capability != 1) {
                                networkRequestBuilder.addCapability(transport);
                            }
                            LanriLorLog.info("Requesting MDM Network");
                            // The same builder is built twice and the callback is passed to both
                            // requestNetwork and registerNetworkCallback, so onAvailable may fire
                            // through either path. The return skips the invalid-configuration log.
                            callback.requestMdmNetwork(networkRequestBuilder.build());
                            callback.registerCallback(networkRequestBuilder.build());
                            return;
                        }
                        callback.setActive(false);
                        msg = "MDM Network configuration is invalid";
                    } else {
                        msg = "MDM configuration not found";
                    }
                    LanriLorLog.info(msg);
                }
            } catch (Exception ex) {
                LanriLorLog.error(String.format("Exception (%s) occurred attempting to bind to MDM network. (%s)", new Object[]{ex.getClass().getName(), ex.getMessage()}), ex);
            }
        }
    }

    /**
     * Opens the file as a jar with verification on and returns the text of the entry named after
     * the file itself. It returns an empty string for a null or missing file or for any exception,
     * which includes a verification failure raised while reading a signed entry. Both the stream
     * and the jar are closed in every case.
     */
    private static String readConfigurationFile(File configFile) {
        String configuration = "";
        InputStream inputStream = null;
        JarFile jarFile = null;
        if (configFile != null) {
            try {
                if (configFile.exists()) {
                    jarFile = new JarFile(configFile, true);
                    inputStream = jarFile.getInputStream(jarFile.getJarEntry(configFile.getName()));
                    StringWriter writer = new StringWriter();
                    IoUtils.copyToWriter(inputStream, writer);
                    configuration = writer.toString();
                }
            } catch (Exception ex) {
                LanriLorLog.error(String.format("Exception (%s) obtaining configuration. %s", new Object[]{ex.getClass().getName(), ex.getMessage()}), ex);
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e2) {
                        LanriLorLog.error("IOException occurred closing configuration input stream", e2);
                    }
                }
                if (jarFile != null) {
                    try {
                        jarFile.close();
                    } catch (IOException e3) {
                        LanriLorLog.error("IOException occurred closing configuration file", e3);
                    }
                }
            }
        }
        return configuration;
    }

    /**
     * Returns null for a null context, an empty path, a missing or unreadable file, an empty
     * configuration, or any exception. On success the outer first value becomes the callback's
     * config name, and the inner pair supplies the capability and transport strings, in that
     * order.
     */
    private static Pair<String, Pair<String, String>> parseNetworkConfig(Context context, String path) {
        String message = "SAXException occurred parsing MDM network configuration file.";
        if (context == null || TextUtils.isEmpty(path)) {
            return null;
        }
        try {
            File cfgFile = new File(path);
            if (cfgFile.exists() && cfgFile.canRead()) {
                String configuration = readConfigurationFile(cfgFile);
                if (!TextUtils.isEmpty(configuration)) {
                    NetworkCapabilityParser capabilityParser = new NetworkCapabilityParser(configuration);
                    capabilityParser.parse();
                    return new Pair<>(capabilityParser.getVersion(), capabilityParser.getTransportAndCapability());
                }
            }
        } catch (SAXException ex) {
            LanriLorLog.error(message, ex);
        } catch (Exception ex) {
            message = String.format("Exception (%s) occurred parsing MDM network configuration file. %s", new Object[]{ex.getClass().getName(), ex.getMessage()});
            LanriLorLog.error(message, ex);
        }
        return null;
    }

    @TargetApi(21)
    private static int findNetworkCapabilityValue(String capabilityString) {
        Field[] fields = NetworkCapabilities.class.getDeclaredFields();
        int result = -1;
        if (fields == null || fields.length <= 0) {
            return -1;
        }
        for (Field f : fields) {
            String tmp = f.getName();
            Class<?> fclazz = f.getType();
            if (!TextUtils.isEmpty(tmp) && tmp.equalsIgnoreCase(capabilityString) && fclazz == Integer.TYPE) {
                try {
                    result = f.getInt(fclazz);
                    LanriLorLog.info(tmp + ": " + result);
                    return result;
                } catch (IllegalAccessException e) {
                    LanriLorLog.error("Illegal Access Exception on Network Capability  " + e);
                    return result;
                }
            }
        }
        return result;
    }

    /**
     * Reads the global airplane_mode_on setting; a missing setting counts as 0 (off), and any
     * non-zero value counts as on.
     */
    public static boolean isAirplaneModeOn(Context context) {
        return Settings.System.getInt(context.getContentResolver(), "airplane_mode_on", 0) != 0;
    }

    /**
     * Trust comes from the jar's signer certificate bytes, and the file counts as trusted when
     * either signature check accepts them. An empty path, a missing file, absent or empty
     * certificate bytes, or any exception all leave the result false, and the finally block logs
     * every false outcome.
     */
    private static boolean isConfigTrusted(String pathToConfig) {
        boolean trusted = false;
        try {
            File configFile = new File(pathToConfig);
            if (!TextUtils.isEmpty(pathToConfig) && configFile.exists()) {
                JarFile jarFile = new JarFile(configFile, true);
                byte[] certArray = new SignatureTrustCache().getCertificateBytes(jarFile);
                if (certArray != null && certArray.length > 0) {
                    PackageSignatureCheckUtility util = PackageSignatureCheckUtility.INSTANCE;
                    if (util.isLanriLorImplicitTrustedSignature(certArray) || util.isThirdPartySDKListedSignature(certArray)) {
                        trusted = true;
                    }
                }
            }
        } catch (Exception ex) {
            LanriLorLog.error(String.format("Exception (%s) occurred checking if MDM Network config file is trusted. %s", new Object[]{ex.getClass().getName(), ex.getMessage()}), ex);
        } finally {
            if (!trusted) {
                LanriLorLog.info("MDM Configuration is not trusted.");
            }
        }
        return trusted;
    }

    /**
     * "connectivity" is the system-service name for ConnectivityManager. When there is no active
     * network the info is null and the result is false.
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager connectivityMgr = (ConnectivityManager) context.getSystemService("connectivity");
        NetworkInfo info = connectivityMgr.getActiveNetworkInfo();
        if (info != null) {
            return info.isConnected();
        }
        return false;
    }

    /**
     * True when at least one value resolved: (-1, 12) gives true, and only (-1, -1) gives false.
     */
    private static boolean hasValidCapability(int capability, int transport) {
        return capability != -1 || transport != -1;
    }

    /**
     * Checks the Wi-Fi network on its own, so it can return true even when another network is the
     * active default.
     */
    public static boolean isWifiConnected(Context context) {
        // 1 is ConnectivityManager.TYPE_WIFI; a null result reads as not connected.
        NetworkInfo info = ((ConnectivityManager) context.getSystemService("connectivity")).getNetworkInfo(1);
        return info != null && info.isConnected();
    }
}
