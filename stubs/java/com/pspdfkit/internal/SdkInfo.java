// Stand-in for the PDF kit's SDK info (the build of its native core, not available): no build number.
package com.pspdfkit.internal;

public final class SdkInfo {

    public static final int BUILD_NUMBER = 0;

    private SdkInfo() {
    }
}
