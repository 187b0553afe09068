package com.vmware.xsw.settings.providers.k;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.vmware.xsw.settings.providers.encryptedpreferencesprovider";
  public static final String BUILD_TYPE = "release";
}
