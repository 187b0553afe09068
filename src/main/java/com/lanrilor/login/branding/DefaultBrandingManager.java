package com.lanrilor.login.branding;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.lanrilor.sdk.configuration.SettingKeys;
import com.lanrilor.sdk.configuration.TypedSettings;
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModel;
import com.lanrilor.simplifiedenrollment.views.AWNextActionView;
import com.lanrilor.util.LanriLorLog;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Reads the console's BrandingSettingsV2 group. Branding applies only when the application says
 * it is available and the console enables it.
 */
public class DefaultBrandingManager implements BrandingManager {

    private static final String TAG = "DefaultBrandingManager";

    private final TypedSettings sdkSettings;
    private final Context context;
    private final boolean brandingAvailable;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public DefaultBrandingManager(TypedSettings sdkSettings, SDKDataModel dataModel, Context context, boolean brandingAvailable) {
        this.sdkSettings = sdkSettings;
        this.context = context.getApplicationContext();
        this.brandingAvailable = brandingAvailable;
    }

    private boolean isEnabled() {
        return brandingAvailable && sdkSettings != null
                && sdkSettings.getBoolean(SettingKeys.BRANDING_SETTINGS_V2, SettingKeys.ENABLE_BRANDING);
    }

    @Nullable
    private String getBrandingValue(String key) {
        return isEnabled() ? sdkSettings.getString(SettingKeys.BRANDING_SETTINGS_V2, key) : null;
    }

    @Nullable
    @Override
    public Integer getPrimaryColor() {
        String color = getBrandingValue(SettingKeys.PRIMARY_COLOR);
        if (TextUtils.isEmpty(color)) {
            return null;
        }
        try {
            return Color.parseColor(color.startsWith("#") ? color : "#" + color);
        } catch (IllegalArgumentException e) {
            LanriLorLog.warn(TAG, "Invalid branding color " + color);
            return null;
        }
    }

    @Override
    public void loadSplashBranding(BitmapCallback callback) {
        String logo = getBrandingValue(SettingKeys.COMPANY_LOGO_PHONE_HIGH_RES);
        loadLogo(TextUtils.isEmpty(logo) ? getBrandingValue(SettingKeys.COMPANY_LOGO_PHONE) : logo, callback);
    }

    @Override
    public void loadBranding(BitmapCallback callback) {
        loadLogo(getBrandingValue(SettingKeys.COMPANY_LOGO_PHONE), callback);
    }

    @Override
    public void applyToNextAction(@Nullable AWNextActionView nextActionView) {
        Integer primaryColor = getPrimaryColor();
        if (nextActionView != null && primaryColor != null) {
            nextActionView.setBackgroundTintList(ColorStateList.valueOf(primaryColor));
        }
    }

    private void loadLogo(@Nullable final String logoUrl, final BitmapCallback callback) {
        if (TextUtils.isEmpty(logoUrl)) {
            return;
        }
        new Thread(() -> {
            try (InputStream in = new URL(logoUrl).openStream()) {
                final Bitmap bitmap = BitmapFactory.decodeStream(in);
                if (bitmap != null) {
                    mainHandler.post(() -> callback.onBitmapLoaded(bitmap));
                }
            } catch (IOException e) {
                LanriLorLog.warn(TAG, "Unable to load branding logo", e);
            }
        }, TAG).start();
    }
}
