package app.ui.databinding;

/**
 * 自动生成 BuildConfig 等价类。
 */
public final class AppConfig {
  /**
   * application id.
   */
  public static final String APPLICATION_ID = "com.lanrilor.visionux.core";

  /**
   * debug标识
   */
  public static final boolean DEBUG = false;

  /**
   * flavor
   */
  public static final String FLAVOR = "";

  /**
   * version code
   */
  public static final int VERSION_CODE = 100;

  /**
   * version name
   */
  public static final String VERSION_NAME = "";

  /**
   * build type
   */
  public static final String BUILD_TYPE = "release";
}
