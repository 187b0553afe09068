/*
 * Builds this app's P2P channels, keyed by channel id, and keeps them in step with the console
 * settings in the "p2pfile" preferences. The constructor subscribes to those preferences and
 * registers the channels at once. A later change to host, groupId or SSO status runs
 * clearStaleChannels and then registerChannels. The unified pin and device credential channels
 * also need the SDK to report SSO as active. Every channel except unified pin and copy paste needs
 * the app's "commonIdentity" metadata flag.
 */
package com.lanrilor.sdk.p2p;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.VisibleForTesting;

import app.contract.CopyPasteManagerProvider;

import com.lanrilor.keymanagement.unifiedpin.DefaultTokenChangeChannel;
import com.lanrilor.keymanagement.unifiedpin.UnifiedPinTokenChannel;
import com.lanrilor.keymanagement.unifiedpin.contract.UnifiedPinComponent;
import com.lanrilor.sdk.AppInfoReader;
import com.lanrilor.sdk.context.SDKContext;
import com.lanrilor.sdk.context.SDKContextHolder;
import com.lanrilor.sdk.context.awsdkcontext.SdkContextOperations;
import com.lanrilor.util.LanriLorLog;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * {@code P2PContext} registers the SDK's P2P channels and registers them again
 * when the console settings change.
 */

public class P2PContext extends ChannelRegistry implements SharedPreferences.OnSharedPreferenceChangeListener {
    private static final String TAG = "SDKP2PContext";
    private Context context;

    public P2PContext(Context context) {
        this.context = context;
        // The listener is attached before the first registerChannels, so console changes from then
        // on cause channels to be rebuilt.
        context.getSharedPreferences("p2pfile", Context.MODE_MULTI_PROCESS).registerOnSharedPreferenceChangeListener(this);
        registerChannels();
    }

    public static void registerIdentities(Context context) {
        if (context instanceof UnifiedPinComponent && context instanceof ChannelProvider) {
            final ChannelProvider provider = (ChannelProvider) context;
            // The type check is made on context, but the pin component is read from its
            // application context, which must also implement UnifiedPinComponent.
            final UnifiedPinComponent unifiedPinComponent = (UnifiedPinComponent) context.getApplicationContext();

            // Unlike registerChannels, this does not check SSO status, so both pin channels are
            // added whenever the context qualifies.
            provider.registerChannel(UnifiedPinTokenChannel.buildChannelId(context), unifiedPinComponent.getPinController());
            provider.registerChannel(DefaultTokenChangeChannel.buildChannelId(context), unifiedPinComponent.getChangePasscodeIntents());
        }
    }

    public static void unregisterIdentities(Context context) {
        if (context instanceof UnifiedPinComponent && context instanceof ChannelProvider) {
            final ChannelProvider provider = (ChannelProvider) context;
            // The ids are built from the same context as in registerIdentities, so they match the
            // channels added there.
            provider.unregisterChannel(UnifiedPinTokenChannel.buildChannelId(context));
            provider.unregisterChannel(DefaultTokenChangeChannel.buildChannelId(context));
        }
    }

    /**
     * Initializes the SDK in the background while it is idle. With a unified pin token
     * present and off the main thread, an escrow request is made instead.
     */
    @Override
    public void initSdk(String uuid) {
        final SDKContext sdk = SDKContextHolder.getInstance();

        // Nothing happens unless the SDK is IDLE and uuid is non-empty; uuid is not otherwise used
        // here.
        if (sdk.getState() == SDKContext.State.IDLE && !TextUtils.isEmpty(uuid)) {
            try {
                // The escrow path runs only off the main thread, because get() blocks until the
                // request finishes.
                if (context instanceof UnifiedPinComponent && Looper.getMainLooper() != Looper.myLooper()) {
                    final UnifiedPinComponent upc = (UnifiedPinComponent) context.getApplicationContext();

                    // Both a valid key and a stored token are needed; if either is missing, the
                    // code falls through to normal initialization.
                    if (upc.getKeyManager().isEp1Valid() && upc.getTokenStore().hasToken()) {
                        upc.getPinController().requestEscrowWithTimeout(false, 2, TimeUnit.SECONDS, 1).get();
                        // Returning here skips SdkContextOperations entirely once escrow
                        // completes.
                        return;
                    }
                }

                if (context instanceof SdkContextOperations.InitParams) {
                    final SdkContextOperations sdkOperations = new SdkContextOperations();
                    sdkOperations.initialize((SdkContextOperations.InitParams) context);
                }
            } catch (final Exception e) {
                // Any failure, including one from the blocking get(), is only logged, so callers
                // never see an exception.
                LanriLorLog.warn("unable to init in backGround");
            }
        }
    }

    /**
     * Registers the P2P channels.
     */
    public void registerChannels() {
        //Register unified pin channel if context requires and sdk is setup.
        if (context instanceof UnifiedPinComponent && isAvailable()) {
            // isAvailable also calls onAppStart on the SDK each time it is checked.
            final UnifiedPinComponent upc = (UnifiedPinComponent) context.getApplicationContext();
            registerChannel(UnifiedPinTokenChannel.buildChannelId(context), upc.getPinController());
            registerChannel(DefaultTokenChangeChannel.buildChannelId(context), upc.getChangePasscodeIntents());
        }

        //Register copy paste channel
        if (context instanceof CopyPasteManagerProvider && !TextUtils.isEmpty(CopyPasteChannel.getChannelId(context))) {
            // Copy paste is registered before the commonIdentity check, so it does not depend on
            // that flag.
            registerChannel(CopyPasteChannel.getChannelId(context), new CopyPasteChannel(context));
        }

        final Bundle metaData = AppInfoReader.getAppMetaData(context);
        // The flag comes from the app's manifest metadata and defaults to false, which stops
        // registration here.
        final boolean isCommonIdentityEnabled = metaData.getBoolean("commonIdentity", false);
        if (!isCommonIdentityEnabled) {
            return;
        }
        //Register serverDetails channel
        if (!TextUtils.isEmpty(ServerDetailsChannel.getChannelId())) {
            registerChannel(ServerDetailsChannel.getChannelId(), new ServerDetailsChannel(context));
        }

        //Register Hmac Channel
        if (!TextUtils.isEmpty(HmacP2PChannel.readHost(context))) {
            // The Hmac channel is keyed by the host read from context, not by a fixed channel id.
            registerChannel(HmacP2PChannel.readHost(context), new HmacP2PChannel(context));
        }

        //Register Device Credential Channel

        if (!TextUtils.isEmpty(ValidateCredentialChannel.getChannelId(context)) && isAvailable()) {
            // Like the unified pin channels, device credential validation is offered only while
            // SSO is active.
            registerChannel(ValidateCredentialChannel.getChannelId(context), new ValidateCredentialChannel(context));
        }

        //Register Enterprise Wipe Channel

        if (!TextUtils.isEmpty(EnterpriseWipeChannel.getChannelId(context))) {
            registerChannel(EnterpriseWipeChannel.getChannelId(context), new EnterpriseWipeChannel(context));
        }

        //Register Common Identity Channel
        if (!TextUtils.isEmpty(CommonIdChannel.getDefaultId())) {
            registerChannel(CommonIdChannel.getDefaultId(), new CommonIdChannel(context));
        }

        //Register Identity Channel

        if (!TextUtils.isEmpty(IACertificateIdentifierChannel.buildIdentifier(context))) {
            // An empty id means that channel is not configured, so it is skipped instead of
            // registered under an empty key.
            registerChannel(IACertificateIdentifierChannel.buildIdentifier(context), new IACertificateIdentifierChannel(context));
        }

        //Register Credential Channel
        if (!TextUtils.isEmpty(CredentialChannel.buildIdentifier(context))) {
            registerChannel(CredentialChannel.buildIdentifier(context), new CredentialChannel(context));
        }
    }

    /**
     * Removes all registered channels except the server details and common identity channels.
     */
    @VisibleForTesting
    public void clearStaleChannels() {
        // When context is not a ChannelProvider, nothing is removed.
        if (context instanceof ChannelProvider) {
            synchronized (channels) {
                // Removing through the iterator, while holding the map's lock, lets the loop keep
                // walking the same map.
                for (Iterator<Map.Entry<String, P2PChannel>> iterator = channels.entrySet().iterator(); iterator.hasNext(); ) {
                    final Map.Entry<String, P2PChannel> channel = iterator.next();
                    // Ids are compared ignoring case. Everything else is dropped, and
                    // registerChannels adds back only the channels whose conditions still hold.
                    if (!ServerDetailsChannel.getChannelId().equalsIgnoreCase(channel.getKey()) && !CommonIdChannel.getDefaultId().equalsIgnoreCase(channel.getKey())) {
                        iterator.remove();
                    }
                }
            }
        }
    }

    /**
     * Returns if the SDK is available or not.
     *
     * @return true if the SDK is available, otherwise false
     */
    @Override
    public boolean isAvailable() {
        final SDKContext sdk = SDKContextHolder.getInstance();
        sdk.onAppStart(context);
        // A missing "current_sso_status" counts as unavailable.
        return sdk.getConsolePreferences().getBoolean("current_sso_status", false);
    }

    /**
     * Responds to SharedPreference changes so that we can deal with changing console
     * configurations.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (key == null) {
            // A null key returns at once without rebuilding any channels.
            return;
        }
        boolean registerChannel = false;
        switch (key) {
            case "host":
            case "groupId":
            final String hostValue = sharedPreferences.getString(key, "");
                // Setting host to "", for example, leaves the existing channels as they are; only
                // a non-empty value triggers a rebuild.
                registerChannel = !TextUtils.isEmpty(hostValue);
                break;
            case "current_sso_status":
                //register channels again if sso status changes
                registerChannel = true;
                break;
            default:
                break;
        }

        if (registerChannel && context instanceof ChannelProvider) {
            // Stale channels are cleared first, so the registry ends up holding only what the
            // current settings allow.
            clearStaleChannels();
            registerChannels();
        }
    }
}
