package app.config;

public final class BuildConfig {
	public static final boolean DEBUG = false;
	public static final String  PACKAGE_NAME = "com.example.scepclient";
	public static final String  BUILD_TYPE = "release";
	public static final String  FLAVOR = "";
	public static final int 	VERSION_CODE = 12;
	public static final String  VERSION_NAME = "1.0.16.1-SNAPSHOT";
}
