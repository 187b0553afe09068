package com.vmware.xsw.settings.providers.m;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.vmware.xsw.settings.providers.httpprovider";
  public static final String BUILD_TYPE = "release";
}
