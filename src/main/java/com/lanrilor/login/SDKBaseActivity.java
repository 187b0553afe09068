/*
 * Base activity that forwards its lifecycle callbacks and its touch, key and trackball input to a
 * BaseActivityDelegate, which drives SDK login and session state. Input reaches the delegate
 * before normal dispatch, so the delegate sees each event even if a view consumes it. onResume
 * also runs the geofence check when the SDK is ready and geofencing is enabled in settings.
 * Permission results for request code 500 go to GeofencingManager. Subclasses steer login through
 * the protected helpers and may override shouldRefreshLogin to resume login on every resume.
 */
package com.lanrilor.login;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.lanrilor.geofencing.GeofencingManager;
import com.lanrilor.sdk.context.SDKContextHolder;

/**
 * <p>
 * This activity must be derived instead of the AppCompatActivity/Activity provided in the application.
 * </p>
 */
public class SDKBaseActivity extends AppCompatActivity implements BaseActivityDelegate.ActivityCallback {

    private static final String TAG = "SDKBaseActivity";

    /**
     * Created in onCreate unless a subclass set it first. The dispatch and lifecycle overrides use
     * it without a null check, so it must exist before they run.
     */
    protected BaseActivityDelegate loginHelper;

    /**
     * Does nothing if the delegate has no login helper. Otherwise a session whose anchor is not
     * authenticated brings login back through showLogin, and a valid one stops the login helper.
     */
    @Override
    public void onLoginTimeout(BaseActivityDelegate helper) {

        String msg = "Login: timeout: timeout called on " + getClass().getName();

        if (helper.getLoginHelper() == null) {
            return;
        }

        if (!isSessionValid()) {
            showLogin();
        } else {
            helper.getLoginHelper().stop();
        }
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent ev) {
        loginHelper.onTouchEvent(ev);
        return super.dispatchGenericMotionEvent(ev);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        loginHelper.onKeyDown(event);
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchKeyShortcutEvent(KeyEvent event) {
        // Shortcut events are reported through onKeyUp, not onKeyDown.
        loginHelper.onKeyUp(event);
        return super.dispatchKeyShortcutEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        loginHelper.dispatchTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean dispatchTrackballEvent(MotionEvent ev) {
        loginHelper.onTrackballEvent(ev);
        return super.dispatchTrackballEvent(ev);
    }

    /**
     * Refresh the login process
     */
    protected void refreshLogin() {
        loginHelper.initSession();
    }

    public boolean isLoginActive() {
        return loginHelper.isActive();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        loginHelper.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // A delegate that a subclass assigns before super.onCreate is kept.
        if (loginHelper == null) {
            loginHelper = new BaseActivityDelegate(this);
        }

        loginHelper.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        loginHelper.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        loginHelper.onNewIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        loginHelper.onPause();
    }

    @TargetApi(23)
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only request code 500 is handled, using the first permission's result; any other code
        // goes straight to super.
        if (requestCode == 500) {
            if (grantResults.length > 0) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    GeofencingManager.getInstance().handleLocationState(true, this, true);
                } else if (!shouldShowRequestPermissionRationale(permissions[0])) {
                    GeofencingManager.getInstance().notifyGeofenceStart();
                } else {
                    GeofencingManager.getInstance().handleLocationState(false, this, true);
                }
            } else {
                GeofencingManager.getInstance().handleLocationState(false, this, true);
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // activate runs on every resume, before the geofence and refresh steps.
        loginHelper.activate();
        // isSdkReady is checked first, so the settings are only read once the SDK is ready.
        if (loginHelper.isSdkReady() && SDKContextHolder.getInstance().getSdkSettings().getBoolean("GeofencingSettingsV2", "EnableGeofencing")) {
            GeofencingManager.getInstance().checkGeofence(this);
        }
        // shouldRefreshLogin returns false here, so login resumes on resume only in subclasses
        // that override it.
        if (shouldRefreshLogin()) {
            loginHelper.resume();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Pairs with unregisterListeners in onStop, so listeners are held only while the activity
        // is started.
        loginHelper.registerListeners();
    }

    @Override
    protected void onStop() {
        super.onStop();
        loginHelper.unregisterListeners();
    }

    protected boolean isSessionValid() {
        // onLoginTimeout relies on this to choose between showing login and stopping the helper.
        return loginHelper.isAnchorAuthenticated();
    }

    /**
     * Programmatically resume our login.
     */
    protected void showLogin() {
        // Makes the same delegate call that onResume makes when shouldRefreshLogin returns true.
        loginHelper.resume();
    }

    @Deprecated
    public void resetLogin() {
        loginHelper.resumeDeprecated();
    }

    /**
     * Pause the login process
     */
    protected void abortLogin() {
        loginHelper.pause();
    }

    public boolean shouldRefreshLogin() {
        return false;
    }

    /**
     * Logs out of the SDK
     */
    protected void logout() {
        // Logs out by blocking the activity through the delegate; the activity is not finished
        // here.
        loginHelper.blockActivity();
    }

}
