package com.bradaria.pivd;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.bradaria.pivd";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "production";
  public static final int VERSION_CODE = 31;
  public static final String VERSION_NAME = "21.06.00.15";
  public static final String ENCODED_VALUE = "REPLACE_WITH_ENCODED_VALUE";
  public static final String BUILD_NUMBER = "15";
  public static final boolean EXTRA_FEATURE_ENABLED = false;
  public static final String LOGS_PROVIDER_AUTHORITY = "com.bradaria.pivd.logsprovider";
  public static final boolean MOCK_MODE_ENABLED = false;
  public static final String SAF_DOCUMENT_PROVIDER_AUTHORITY = "com.bradaria.pivd.pdfSigning.safdocumentprovider";
  public static final String SIGNED_PDF_FILE_PROVIDER_AUTHORITY = "com.bradaria.pivd.signedpdfsfileprovider";
  public static final String TEST_DATA_FILE_NAME = "TestData.json";
  public static final boolean USE_TEST_DATA = false;
}
