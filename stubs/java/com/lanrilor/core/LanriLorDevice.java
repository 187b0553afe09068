/*
 * Stand-in for the device library's Java face over its native engine (device uid, seeds, root checks,
 * compromised-device rules engine). The native library can't run on the JVM; this replacement keeps the
 * device uid in preferences, derives seeds and salts with SHA-256, runs plain root checks and hands the
 * rules fetched through EngineCallbacks to a minimal check instead of the native rules engine.
 */
package com.lanrilor.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.lanrilor.core.security.cdd.ErrorCode;
import com.lanrilor.core.security.cdd.model.RulesFromServer;
import com.lanrilor.core.security.cdd.model.RulesFromStorage;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public final class LanriLorDevice {

    private static final String PREFS_NAME = "lanrilor_device";
    private static final String KEY_DEVICE_UID = "device_uid";
    private static final String[] SU_PATHS = {"/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/app/Superuser.apk"};
    /** Root check codes: su binary present, build signed with test keys. */
    public static final int ROOT_CODE_SU_BINARY = 1;
    public static final int ROOT_CODE_TEST_KEYS = 2;
    private static final String[] HASHED_PROPERTIES = {"ro.build.fingerprint", "ro.debuggable", "ro.secure", "ro.build.tags"};

    private LanriLorDevice() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** The uid saved from the console; else one derived from the platform id. */
    public static String getAwDeviceUid(Context context) {
        String saved = getSavedDeviceUid(context);
        if (!TextUtils.isEmpty(saved)) {
            return saved;
        }
        return formatDeviceUid(androidId(context) + context.getPackageName());
    }

    public static String getSavedDeviceUid(Context context) {
        return prefs(context).getString(KEY_DEVICE_UID, "");
    }

    public static void saveDeviceUid(Context context, String uid) {
        prefs(context).edit().putString(KEY_DEVICE_UID, uid).commit();
    }

    public static void resetDeviceUuid(Context context) {
        prefs(context).edit().remove(KEY_DEVICE_UID).commit();
    }

    public static boolean isDeviceUDIDInitialized(Context context) {
        return !TextUtils.isEmpty(getSavedDeviceUid(context));
    }

    /** A random 32 character upper-case hex uid. */
    public static String getAwRandomUid() {
        byte[] bytes = new byte[16];
        new SecureRandom().nextBytes(bytes);
        return hex(bytes);
    }

    public static String getRandomUid() {
        return UUID.randomUUID().toString();
    }

    /** Upper-case hex of the first 16 bytes of SHA-256 of the value. */
    public static String formatDeviceUid(String value) {
        byte[] digest = sha256(value == null ? "" : value);
        byte[] head = new byte[16];
        System.arraycopy(digest, 0, head, 0, head.length);
        return hex(head);
    }

    public static String getDeviceSalt(String deviceId) {
        return hex(sha256("salt:" + deviceId)).substring(0, 16);
    }

    /** A seed stable for this build of the device and the name asked for. */
    public static String getSeedValue(String name) {
        return hex(sha256(name + "|" + Build.FINGERPRINT));
    }

    public static String getSeedValueV2(Context context, String name) {
        return hex(sha256(name + "|" + Build.FINGERPRINT + "|" + androidId(context)));
    }

    public static String getRandomValueNative(Context context, String token) {
        return formatDeviceUid(token + "|" + androidId(context));
    }

    public static String getReleaseVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getSystemProperty(String name) {
        try {
            return (String) Class.forName("android.os.SystemProperties").getMethod("get", String.class).invoke(null, name);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }

    /** Hash over the system properties a tamperer would change; compared between runs. */
    public static String getSystemPropertyHash() {
        StringBuilder builder = new StringBuilder();
        for (String property : HASHED_PROPERTIES) {
            builder.append(property).append('=').append(getSystemProperty(property)).append('\n');
        }
        return hex(sha256(builder.toString()));
    }

    public static List<Integer> rootCheckErrorCodes() {
        List<Integer> codes = new ArrayList<>();
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                codes.add(ROOT_CODE_SU_BINARY);
                break;
            }
        }
        if (Build.TAGS != null && Build.TAGS.contains("test-keys")) {
            codes.add(ROOT_CODE_TEST_KEYS);
        }
        return codes;
    }

    public static boolean isRooted(Context context) {
        return !rootCheckErrorCodes().isEmpty();
    }

    /**
     * The engine's compromised-device check. As the native engine does over JNI, it reaches the
     * callbacks object (core.security.cdd.EngineCallbacks) by its method names: rules come from the
     * server, else from storage; in place of the native rules engine the plain root checks run, and
     * the result (one entry a check, failed codes) goes back through the callbacks.
     */
    public static void isDeviceCompromised(Context context, Object engineCallbacks) {
        try {
            String rulesId;
            RulesFromServer fromServer = (RulesFromServer) callback(engineCallbacks, "fetchRulesFromServer");
            if (fromServer.getErrorCode() == ErrorCode.SUCCESS.getCode()) {
                rulesId = String.valueOf(fromServer.getVersion());
            } else if (((RulesFromStorage) callback(engineCallbacks, "retrieveRulesFromStorage")).getRulesPayload() != null) {
                rulesId = "stored";
            } else {
                callback(engineCallbacks, "failedToCompleteCompromisedDeviceDetection", fromServer.getErrorCode());
                return;
            }
            List<Integer> codes = rootCheckErrorCodes();
            Map<String, Boolean> checks = new LinkedHashMap<>();
            checks.put("su_binary", codes.contains(ROOT_CODE_SU_BINARY));
            checks.put("test_keys", codes.contains(ROOT_CODE_TEST_KEYS));
            callback(engineCallbacks, "compromisedDeviceDetectionCompleted", rulesId, checks, ErrorCode.SUCCESS.getCode(), codes);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("engine callbacks unusable", e);
        }
    }

    private static Object callback(Object target, String name, Object... args) throws ReflectiveOperationException {
        for (Method method : target.getClass().getMethods()) {
            if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
                try {
                    return method.invoke(target, args);
                } catch (InvocationTargetException e) {
                    if (e.getCause() instanceof MalformedURLException) {
                        return new RulesFromServer(null, 0, 0, 0, ErrorCode.INVALID_ENGINE_CONFIG.getCode());
                    }
                    throw e;
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static String androidId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    private static byte[] sha256(String value) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            builder.append(String.format(Locale.US, "%02X", b));
        }
        return builder.toString();
    }
}
