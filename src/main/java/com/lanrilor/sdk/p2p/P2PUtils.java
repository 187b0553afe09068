package com.lanrilor.sdk.p2p;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lanrilor.util.LanriLorLog;
import com.lanrilor.util.ArrayUtils;
import com.lanrilor.util.BroadcastUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * This class provides utility methods for P2P communication.
 */
public final class P2PUtils {

    private static final String TAG = "P2PUtils";

    /**
     * Utility Class has private constructor
     **/
    private P2PUtils() {
        // no op
    }

    /**
     * Converts content values into a bundle, keeping long, byte array and string values.
     *
     * @param values the values to convert
     * @return the bundle form
     */
    public static Bundle toBundle(ContentValues values) {
        if (values == null) {
            return null;
        }

        final Bundle bundle = new Bundle();

        for (String key : values.keySet()) {
            if (values.get(key) instanceof Long) {
                bundle.putLong(key, values.getAsLong(key));
            } else if (values.get(key) instanceof byte[]) {
                bundle.putByteArray(key, values.getAsByteArray(key));
            } else if (values.get(key) instanceof String) {
                bundle.putString(key, values.getAsString(key));
            }
        }

        return bundle;
    }

    /**
     * This method returns the extras for the cursor
     */
    public static Bundle getCursorExtras(Cursor cursor) {
        return null != cursor ? cursor.getExtras() : null;
    }

    /**
     * Finds a channel associated with {@link String}
     *
     * @param context application context
     * @param channel the identification parameter
     */
    public static P2PChannel findChannel(@NonNull Context context, String channel) {
        if (context == null || !(context.getApplicationContext() instanceof ChannelProvider)) {
            return null;
        }

        final ChannelProvider provider = (ChannelProvider) context.getApplicationContext();

        return provider.getChannel(channel);
    }

    /**
     * Converts a bundle into {@link ContentValues}, keeping long, byte array and string values.
     *
     * @param bundle the bundle which should be translated
     */
    public static ContentValues toContentValues(@Nullable Bundle bundle) {
        if (isBundleEmpty(bundle)) {
            return null;
        }

        final ContentValues contentValues = new ContentValues();
        for (String key : bundle.keySet()) {
            if (bundle.get(key) instanceof Long) {
                contentValues.put(key, bundle.getLong(key));
            } else if (bundle.get(key) instanceof byte[]) {
                contentValues.put(key, bundle.getByteArray(key));
            } else if (bundle.get(key) instanceof String) {
                contentValues.put(key, bundle.getString(key));
            }
        }

        return contentValues;
    }

    /**
     * Builds a single-row cursor from a bundle and attaches the bundle as its extras.
     *
     * @param bundle the bundle which should be translated into a cursor
     * @return an instance of Android Cursor
     */
    public static Cursor toCursor(Bundle bundle) {
        if (isBundleEmpty(bundle)) {
            return null;
        }

        final int keySize = bundle.keySet().size();
        final MatrixCursor cursor = new MatrixCursor(bundle.keySet().toArray(new String[keySize]));
        final List<Object> row = new ArrayList<>();

        for (String key : bundle.keySet()) {
            row.add(bundle.get(key));
        }

        cursor.addRow(row.toArray());

        //  set the extras on the cursor through reflection
        try {
            Class<?> clz = Class.forName("android.database.AbstractCursor");
            Method m = clz.getMethod("setExtras", Bundle.class);
            m.invoke(cursor, bundle);
        } catch (IllegalAccessException e) {
            LanriLorLog.error(TAG, "Illegal Access Execption ", e);
        } catch (InvocationTargetException e) {
            LanriLorLog.error(TAG, "Invocation Target Exception ", e);
        } catch (NoSuchMethodException e) {
            LanriLorLog.error(TAG, "No Such Method Exception", e);
        } catch (ClassNotFoundException e) {
            LanriLorLog.error(TAG, "Class Not Found Exception", e);
        }

        return cursor;
    }


    /**
     * Method to find out the packaged receivers which implements the given action
     *
     * @return list of packaged receivers against the given action
     */
    public static List<String> getP2PProviderActions(@NonNull Context context) {
        return BroadcastUtil.getReceiverPackages(context, "com.lanrilor.sdk.p2p.P2PProvider.action");
    }

    /**
     * Method to find out the packaged receivers implementing the pull data action
     *
     * @return list of packaged receivers against the given action
     */
    public static List<String> getPullDataActions(final Context context) {

        // Retrieve the list of packages with the P2P provider action in manifest
        List<String> packageActions = BroadcastUtil.getReceiverPackages(context, "com.lanrilor.sdk.p2p.P2PProvider.action");
        // retrieve the list of packages with the pull-data action in manifest
        List<String> awPackageWithPullDataActionInManifest = BroadcastUtil.getReceiverPackages(context, "com.lanrilor.p2p.intent.action.PULL_DATA");

        // packages which also have the P2P provider action are excluded from the list
        if (awPackageWithPullDataActionInManifest != null) {
            awPackageWithPullDataActionInManifest.removeAll(packageActions);
        }

        return awPackageWithPullDataActionInManifest;
    }

    /**
     * Method to find out the packages which are having targetSdk version of at least 26
     *
     * @return list of packages whose targetSdk version is at least 26
     */
    public static List<String> getTargetSdkPackages(final Context context) {
        List<String> packageActions = BroadcastUtil.getReceiverPackages(context, "com.lanrilor.sdk.p2p.P2PProvider.action");
        List<String> targetSdkPackages = new ArrayList<>();
        for (String packageName : packageActions) {
            PackageManager pm = context.getPackageManager();
            try {
                ApplicationInfo appInfo = pm.getApplicationInfo(packageName, 0);
                if (appInfo.targetSdkVersion >= Build.VERSION_CODES.O) {
                    targetSdkPackages.add(appInfo.packageName);
                }
            } catch (PackageManager.NameNotFoundException e) {
                LanriLorLog.warn(TAG, "No such application", e);
            }
        }
        return targetSdkPackages;
    }

    /**
     * Checks whether a bundle has no non-empty string or byte array values.
     *
     * @param bundle the bundle to check
     * @return true if the bundle is empty
     */
    public static boolean isBundleEmpty(Bundle bundle) {
        if (bundle == null) {
            return true;
        }

        for (String key : bundle.keySet()) {
            if (bundle.get(key) instanceof String) {
                if (!TextUtils.isEmpty(bundle.getString(key))) {
                    return false;
                }
            } else if (bundle.get(key) instanceof byte[]) {
                if (!ArrayUtils.isEmptyBytes(bundle.getByteArray(key))) {
                    return false;
                }
            }
        }

        return true;
    }
}
