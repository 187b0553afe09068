/*
 * Fixed build metadata for a release build: debugging off, version code 21, display name 21.5.1.
 */
package com.lanrilor.core;

public final class BuildInfo {
    public static final String BUILD_HASH = "3024f37c26c6a20796ae3a5d9d87ec90";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG_ENABLED = false;
    public static final String PACKAGE_NAME = "com.lanrilor.core";
    public static final int VERSION_CODE = 21;
    public static final String VERSION_NAME = "21.5.1";
}
