/*
 * PreferenceActivity base that adds AppCompat support through an AppCompatDelegate. Like
 * SDKBaseActivity, it forwards lifecycle calls and touch, key and trackball input to a
 * BaseActivityDelegate for SDK login. The AppCompat delegate is created on first use and receives
 * the content view, menu inflater, action bar, title and lifecycle calls, so the preference screen
 * can show an AppCompat action bar or Toolbar. Login timeouts are ignored here, and no geofencing
 * or permission results are handled.
 */
package com.lanrilor.login;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.KeyEvent;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.LayoutRes;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;

public class SDKBasePreferenceActivity extends PreferenceActivity implements BaseActivityDelegate.ActivityCallback {
    /**
     * Replaced by a new delegate in each onCreate; the input and lifecycle overrides use it
     * without a null check.
     */
    protected BaseActivityDelegate loginHelper;

    /**
     * Refresh the login process
     */
    protected void onLoginRefresh() {
        loginHelper.initSession();
    }

    @Override
    public void addContentView(View view, ViewGroup.LayoutParams layoutParams) {
        getDelegate().addContentView(view, layoutParams);
    }

    /**
     * getDelegate creates this on first use with no AppCompatCallback. Every AppCompat call in
     * this class goes through getDelegate, so none of them sees null.
     */
    private AppCompatDelegate appCompatDelegate;

    protected AppCompatDelegate getDelegate() {
        if (appCompatDelegate == null) {
            appCompatDelegate = AppCompatDelegate.create(this, null);
        }
        return appCompatDelegate;
    }

    public ActionBar getSupportActionBar() {
        return getDelegate().getSupportActionBar();
    }

    public boolean isLoginActive() {
        return loginHelper.isActive();
    }

    @Override
    public void onLoginTimeout(BaseActivityDelegate helper) {
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent ev) {
        // Input reaches the login delegate before normal dispatch, with the same mapping as
        // SDKBaseActivity: generic motion as touch, every key event as key down and shortcuts as
        // key up.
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

    @Deprecated
    protected void resetLogin() {
        loginHelper.resumeDeprecated();
    }

    protected void abortLogin() {
        loginHelper.pause();
    }

    public void setSupportActionBar(@Nullable Toolbar toolbar) {
        getDelegate().setSupportActionBar(toolbar);
    }

    @Override
    public MenuInflater getMenuInflater() {
        return getDelegate().getMenuInflater();
    }

    protected void logout() {
        loginHelper.blockActivity();
    }

    @Override
    public void invalidateOptionsMenu() {
        getDelegate().invalidateOptionsMenu();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        loginHelper.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        getDelegate().onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // AppCompat needs its view factory and its onCreate before super.onCreate, so that
        // AppCompat views replace framework ones when layouts inflate.
        getDelegate().installViewFactory();
        getDelegate().onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);
        // A new login delegate is made on every create, unlike SDKBaseActivity, which keeps one
        // set by a subclass.
        loginHelper = new BaseActivityDelegate(this);
        loginHelper.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getDelegate().onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        loginHelper.onPause();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // Post-create, post-resume, stop, destroy and configuration changes each reach the
        // AppCompat delegate right after the matching super call.
        super.onPostCreate(savedInstanceState);
        getDelegate().onPostCreate(savedInstanceState);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        getDelegate().onPostResume();
    }

    @Override
    protected void onResume() {
        super.onResume();
        loginHelper.activate();
    }

    @Override
    protected void onStart() {
        super.onStart();
        loginHelper.registerListeners();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The AppCompat delegate is stopped before the login listeners registered in onStart are
        // removed.
        getDelegate().onStop();
        loginHelper.unregisterListeners();
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        // The title goes to the delegate so that the AppCompat action bar shows it.
        getDelegate().setTitle(title);
    }

    @Override
    public void setContentView(@LayoutRes int layoutResID) {
        // All three setContentView forms go through the delegate, which places the view inside its
        // own content parent below the action bar.
        getDelegate().setContentView(layoutResID);
    }

    @Override
    public void setContentView(View view) {
        getDelegate().setContentView(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams layoutParams) {
        getDelegate().setContentView(view, layoutParams);
    }
}
