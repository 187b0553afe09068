/*
 * Exposes this app's P2P channels to peer apps through a content provider, and reaches the same
 * provider in peers through static helpers. onCreate registers one path per channel under the
 * authority package name plus ".p2p", and URI_MATCHER maps each path to an integer code that
 * getChannel turns into a channel instance. query and update first pass isValidRequest, which
 * needs a matched URI, a known channel, a selection equal to the channel id and an allowed caller,
 * and then shouldServe. pullFromPeers queries each peer's provider and merges the returned bundle,
 * while pushToPeers sends a local bundle to each peer's update.
 */
package com.lanrilor.sdk.p2p;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.lanrilor.keymanagement.unifiedpin.DefaultTokenChangeChannel;
import com.lanrilor.keymanagement.unifiedpin.UnifiedPinTokenChannel;
import com.lanrilor.keymanagement.unifiedpin.contract.UnifiedPinComponent;
import com.lanrilor.util.LanriLorLog;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class P2PProvider extends ContentProvider {

    public static final String SCHEME = "content://";
    public static final String ACTION_NAME = "com.lanrilor.sdk.p2p.P2PProvider.action";
    public static final String PACKAGE_SUFFIX = ".p2p";
    /**
     * Sent as the projection by pullFromPeers and as the selection arguments by pushToPeers; a
     * non-null projection also keeps query out of its token-sharing branch.
     */
    private static final String PROJECTION = "2";
    @VisibleForTesting
    protected static final int CHANNEL_ANALYTICS_ID = 10000;
    @VisibleForTesting
    protected static final int CHANNEL_COPY_PASTE_ID = 10001;
    @VisibleForTesting
    protected static final int CHANNEL_SERVER_DETAILS_ID = 10002;
    @VisibleForTesting
    protected static final int CHANNEL_TOKEN_CHANGE_ID = 10003;
    @VisibleForTesting
    protected static final int CHANNEL_DEFAULT_TOKEN_ID = 10004;
    @VisibleForTesting
    protected static final int CHANNEL_HMAC_ID = 10005;
    @VisibleForTesting
    protected static final int CHANNEL_VALIDATE_CREDENTIAL_ID = 10006;
    @VisibleForTesting
    protected static final int CHANNEL_ENTERPRISE_WIPE_ID = 10007;
    @VisibleForTesting
    protected static final int CHANNEL_CERTIFICATE_ID = 10008;
    @VisibleForTesting
    protected static final int CHANNEL_CREDENTIAL_ID = 10009;
	private static final String TAG = "P2PProvider";
    /**
     * Static and filled in onCreate; URIs that match no registered path give NO_MATCH, which is
     * -1.
     */
    public static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    private static final int MIN_PROCESSOR_COUNT = 4;
    private static final int THREAD_POOL_SIZE;
    /**
     * Set in onCreate to the package name plus PACKAGE_SUFFIX, the same form buildChannelUri
     * produces for peers.
     */
    public static String authority = null;

    static {
        // Hosts with fewer than MIN_PROCESSOR_COUNT cores get a fixed pool of 6 threads, others
        // one thread per core: 2 cores give 6, 8 cores give 8.
        int available = Runtime.getRuntime().availableProcessors();
        THREAD_POOL_SIZE = (available < MIN_PROCESSOR_COUNT) ? 6 : available;
    }

    /**
     * Sends one query per qualifying peer on a new pool; this app's own package and packages the
     * channel does not report as trusted are skipped.
     */
    public static void pullFromPeers(Context context,
                                     P2PChannel channel,
                                     List<String> allPeers,
                                     String[] selectionArgs) {
        ExecutorService executorService = Executors.newFixedThreadPool(THREAD_POOL_SIZE);
        for (int i = 0; i < allPeers.size(); i++) {
            String pack = allPeers.get(i);
            if (!pack.equals(context.getPackageName()) && channel.isPackageTrusted(context, allPeers.get(i))) {
                executorService.submit(createPullTask(context, pack, channel, selectionArgs));
            }
        }
        // shutdown lets the submitted pulls finish but does not wait for them, so the method
        // returns before any merge has happened.
        executorService.shutdown();
    }

    private static Callable<Void> createPullTask(final Context context,
                                                 final String pack,
                                                 final P2PChannel channel,
                                                 final String[] selectionArgs) {
        // The selection is the channel id, which the peer's isValidRequest compares with the id of
        // the channel its URI maps to.
        return () -> {
            LanriLorLog.debug(TAG, "pull data from : " + pack);
            Cursor cursor = context.getContentResolver().query(buildChannelUri(pack, channel),
                new String[] { PROJECTION }, channel.getId(), selectionArgs, null);
            try {
                // Data travels in the cursor extras, so a missing cursor, absent extras, no first
                // row or an empty bundle leads to no merge.
                if(cursor!=null && cursor.getExtras() != null && cursor.moveToFirst()) {
                    Bundle receivedData = cursor.getExtras();
                    if (!P2PUtils.isBundleEmpty(receivedData)) {
                        channel.mergeData(new ComponentName(pack, ""), receivedData, 2);
                    }
                }
            } finally {
                // Closing in finally releases the cursor even when mergeData throws.
                if (cursor != null) {
                    cursor.close();
                }
            }
            return null;
        };
    }

    public static void pushToPeers(final Context context, final Bundle bundle,
                                   final P2PChannel channel, final List<String> allPeers) {
        // A null bundle pushes nothing and creates no thread pool.
        if(null == bundle) {
            return;
        }

        // Converted once and shared by every task, since all peers receive the same values.
        final ContentValues values = P2PUtils.toContentValues(bundle);
        ExecutorService executorService = Executors.newFixedThreadPool(THREAD_POOL_SIZE);
        for(final String pack : allPeers) {
            if(!pack.equals(context.getPackageName()) && channel.isPackageTrusted(context, pack)) {
                executorService.submit(() -> {
                    LanriLorLog.debug(TAG," push data to: "+pack);
                    context.getContentResolver().update(buildChannelUri(pack, channel),
                        values, channel.getId(), new String[] { PROJECTION } );
                });
            }
        }
        // As in pullFromPeers, the updates may still be running when this returns.
        executorService.shutdown();
    }

    public static Uri buildChannelUri(String packageName, @NonNull P2PChannel channel) {
        if (channel == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        sb.append(SCHEME)
            .append(packageName)
            .append(P2PProvider.PACKAGE_SUFFIX)
            .append('/')
            .append(channel.getName());
        return Uri.parse(sb.toString());
    }

    private boolean shouldServe(P2PChannel channel) {
        // The SDK is initialized for channels that require it even when the check below then
        // refuses to serve.
        if (channel.requiresSdkInit()) {
            LanriLorLog.debug(TAG,"initialize sdk for channel " + channel.getName());
            ((ChannelProvider) getContext().getApplicationContext()).initSdk(channel.getId());
        }
        // Channels of the five listed types are served only while the ChannelProvider reports
        // itself available; any other channel is always served.
        return (!(channel instanceof UnifiedPinTokenChannel)
                && !(channel instanceof DefaultTokenChangeChannel)
                && !(channel instanceof ValidateCredentialChannel)
                && !(channel instanceof IACertificateIdentifierChannel)
                && !(channel instanceof CredentialChannel)) || ((ChannelProvider)getContext()).isAvailable();
    }

    /**
     * Overridable, so a subclass can supply a different caller package.
     */
    protected String getSenderPackage(Context context) {
        return CallerVerifier.getCallingPackage(context);
    }

    /**
     * Resolves a URI_MATCHER code to the local channel by building that channel's id and looking
     * it up; the HMAC channel is looked up by the value HmacP2PChannel.readHost returns, and an
     * unknown code gives null.
     */
    protected P2PChannel getChannel(final int uriCode) {
        final P2PChannel channel;
        switch (uriCode) {
            case CHANNEL_DEFAULT_TOKEN_ID:
                channel = P2PUtils.findChannel(getContext(), UnifiedPinTokenChannel.buildChannelId(getContext().getApplicationContext()));
                break;
            case CHANNEL_ANALYTICS_ID:
                channel = P2PUtils.findChannel(getContext(), CommonIdChannel.getDefaultId());
                break;
            case CHANNEL_COPY_PASTE_ID:
                channel = P2PUtils.findChannel(getContext(), CopyPasteChannel.getChannelId(getContext().getApplicationContext()));
                break;
            case CHANNEL_TOKEN_CHANGE_ID:
                channel = P2PUtils.findChannel(getContext(), DefaultTokenChangeChannel.buildChannelId(getContext().getApplicationContext()));
                break;
            case CHANNEL_SERVER_DETAILS_ID:
                channel = P2PUtils.findChannel(getContext(), ServerDetailsChannel.getChannelId());
                break;
            case CHANNEL_HMAC_ID:
                channel = P2PUtils.findChannel(getContext(), HmacP2PChannel.readHost(getContext().getApplicationContext()));
                break;
            case CHANNEL_VALIDATE_CREDENTIAL_ID:
                channel = P2PUtils.findChannel(getContext(), ValidateCredentialChannel.getChannelId(getContext().getApplicationContext()));
                break;
            case CHANNEL_ENTERPRISE_WIPE_ID:
                channel = P2PUtils.findChannel(getContext(), EnterpriseWipeChannel.getChannelId(getContext().getApplicationContext()));
                break;
            case CHANNEL_CERTIFICATE_ID:
                channel = P2PUtils.findChannel(getContext(), IACertificateIdentifierChannel.buildIdentifier(getContext().getApplicationContext()));
                break;
            case CHANNEL_CREDENTIAL_ID:
                channel = P2PUtils.findChannel(getContext(), CredentialChannel.buildIdentifier(getContext().getApplicationContext()));
                break;
            default:
                channel = null;
        }

        return channel;
    }

    /**
     * Deletion is not supported; no rows are reported as removed.
     */
    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        return 0;
    }

    @VisibleForTesting
    protected boolean isValidRequest(@NonNull final Uri uri,
                                     final String selection,
                                     final String callerPackage) {
        // A negative code means the URI matched none of the paths registered in onCreate.
        final int uriCode = URI_MATCHER.match(uri);
        if (uriCode < 0) {
            return false;
        }

        final P2PChannel channel = getChannel(uriCode);
        if (channel == null) {
            LanriLorLog.debug(TAG,"Channel " + selection + " is not found: " + uriCode);
            return false;
        }
        // A null selection or one naming another channel is rejected; only an exact id match goes
        // on to the caller check.
        if ((selection != null) && (selection.equals(channel.getId()))) {
            if (CallerVerifier.isCallerAllowed(callerPackage, getContext())) {
                return true;
            }
            LanriLorLog.debug(TAG,"Query is not permitted :" + callerPackage);
            return false;
        }

        LanriLorLog.debug(TAG,"Channel is not match: " + selection + " : " + channel.getId());
        return false;
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        return null;
    }

    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
        return null;
    }

    /**
     * A peer's URI from buildChannelUri matches only when the channel name equals one of these ten
     * path names.
     */
    @Override
    public boolean onCreate() {
        authority = getContext().getPackageName() + P2PProvider.PACKAGE_SUFFIX;
        URI_MATCHER.addURI(authority, "AnalyticsCommonIDChannel", CHANNEL_ANALYTICS_ID);
        URI_MATCHER.addURI(authority, "CopyPasteChannel", CHANNEL_COPY_PASTE_ID);
        URI_MATCHER.addURI(authority, "ServerDetailsP2PChannel", CHANNEL_SERVER_DETAILS_ID);
        URI_MATCHER.addURI(authority, "DefaultTokenChangeChannel", CHANNEL_TOKEN_CHANGE_ID);
        URI_MATCHER.addURI(authority, "DefaultTokenChannel", CHANNEL_DEFAULT_TOKEN_ID);
        URI_MATCHER.addURI(authority, "HmacP2PChannel", CHANNEL_HMAC_ID);
        URI_MATCHER.addURI(authority, "ValidateCredentialP2PChannel", CHANNEL_VALIDATE_CREDENTIAL_ID);
        URI_MATCHER.addURI(authority, "EnterpriseWipeChannel", CHANNEL_ENTERPRISE_WIPE_ID);
        URI_MATCHER.addURI(authority, "IACertificateIdentifierChannel", CHANNEL_CERTIFICATE_ID);
        URI_MATCHER.addURI(authority, "CredentialChannel", CHANNEL_CREDENTIAL_ID);
        return true;
    }

    /**
     * Initializes the SDK if the requested channel requires it
     * Fetches data available in the requested channel and converts that data into Cursor
     * @param uri URI of PeerToPeer channel requesting data from
     * @param projection parameter doesn't matter
     * @param selection Id of the PeerToPeer Channel being queried
     * @param selectionArgs Selection Args are additional data requested to be provided to ChannelProvider
     * @param sortOrder parameter doesn't matter
     * @return Cursor which wraps the fetched bundle
     */
    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection, @Nullable String[] selectionArgs, @Nullable String sortOrder) {
        // The caller package feeds the allowed-caller check in isValidRequest.
        String callerPackage = getSenderPackage(getContext());
        if (!isValidRequest(uri, selection, callerPackage)) {
            return null;
        }
        int uriCode = URI_MATCHER.match(uri);
        // The URI is matched again because isValidRequest returns only a boolean.
        P2PChannel channel = getChannel(uriCode);
        if (channel != null && shouldServe(channel)) {
            Bundle data = null;
            try {
                if (selectionArgs != null){
                    // Both fetches wait at most 2 seconds; non-null selectionArgs pick the
                    // filtered fetch, which receives them as given.
                    data = getChannel(uriCode).fetchLocalDataFiltered(2, TimeUnit.SECONDS, selectionArgs);
                } else {
                    data = getChannel(uriCode).fetchLocalData(2, TimeUnit.SECONDS);
                }
                // Only a query with a null projection on the unified PIN token channel marks the
                // token as shared; pulls sent by pullFromPeers carry a projection and skip this.
                if(projection == null && channel instanceof UnifiedPinTokenChannel) {
                    ((UnifiedPinComponent)getContext().getApplicationContext()).getKeyManager().getStorage().setTokenShared(true);
                    // The "rs1" hint is cleared before the cursor is built, so it reaches the peer
                    // only when "ep1_mk" is set.
                    if(data.containsKey("rs1") && TextUtils.isEmpty(data.getString("ep1_mk")))
                    {
                        data.putString("rs1", "");
                    }
                }
                return P2PUtils.toCursor(data);
            } catch (InterruptedException e) {
                // An interrupted fetch is logged and answered with null.
                LanriLorLog.error("Channel", "local data fetch interrupted: ", e);
                return null;
            }
        }
        // A null result also covers a channel that shouldServe refuses.
        return null;
    }

    /**
     * This method fetch new data within ContentValues for PeerToPeer Channel in update method call
     * Method Converts values within ContentValues into bundle for further processing
     * Bundle has been sent to Channel for merging new value with existing value.
     * @param uri Uri of channel into which peer app wants to update data
     * @param values Values will contains key-value pair of peer app details
     * @param selection Name of channel into which data needs to be updated
     * @param selectionArgs Selection args doesn't matter for updating data
     * @return returns 0 always
     */
    @Override
    public int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection, @Nullable String[] selectionArgs) {
        // Returns 0 whether or not data was merged, so a caller cannot tell from the result if the
        // update took effect.
        String callerPackage = getSenderPackage(getContext());
        if (!isValidRequest(uri, selection, callerPackage)) {
            return 0;
        }
        int uriCode = URI_MATCHER.match(uri);
        P2PChannel channel = getChannel(uriCode);
        LanriLorLog.debug(TAG,"update " + callerPackage);
        if (channel!=null && shouldServe(channel)) {
            // The merged data is attributed to the calling package, wrapped in a ComponentName
            // with an empty class name.
            Bundle bundle = P2PUtils.toBundle(values);
            ComponentName name = new ComponentName(callerPackage, "");
            channel.mergeData(name, bundle, 2);
        }
        return 0;
    }
}
