package com.mideria;

import android.net.Uri;
import android.text.TextUtils;

/**
 * A provisioning link scanned from a QR code or opened from a URL: {@code myidmcm://<server>/...}
 * with the provisioning request in its path and query.
 */
public final class ProvisionLink {
    public static final String SCHEME = "myidmcm";

    private final Uri uri;

    public ProvisionLink(String link) throws ProvisionLinkException {
        if (TextUtils.isEmpty(link)) {
            throw new ProvisionLinkException("empty provisioning link");
        }
        Uri parsed = Uri.parse(link);
        if (!SCHEME.equalsIgnoreCase(parsed.getScheme()) || TextUtils.isEmpty(parsed.getHost())) {
            throw new ProvisionLinkException("not a provisioning link: " + link);
        }
        uri = parsed;
    }

    public Uri getUri() {
        return uri;
    }

    public String getServer() {
        return uri.getHost();
    }

    @Override
    public String toString() {
        return uri.toString();
    }
}
