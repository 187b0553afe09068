/*
 * Defines the string keys that workflow code uses for intent extras and container entries, plus
 * the FlowCode enum of workflow start, progress and result codes. The keys are public static but
 * not final, so any code can reassign one and every later reader sees the new value.
 */
package com.mideria.mcm;

/**
 * This class defines constants for identifiers used in intent bundles or as keys
 * in containers.
 */
public class IntentExtras {
	public static String installCertAction = "InstallCert";
	public static String extraPkcs12 = "EXTRA_PKCS12";
	public static String extraName = "EXTRA_NAME";
	public static String pkcs12Password = "PKCS12PASSWORD";
	public static String job = "job";
	public static String guid = "guid";
	public static String url = "url";
	public static String otp = "otp";
	public static String workflow="workflow";
	public static String lang = "lang";
	public static String mode = "mode";
	public static String carrierId = "carrierId";
	public static String cardLayouts = "cardLayouts";
	public static String currentIdentity = "currentIdentity";
	public static String backwardCompatibleIdentity = "backwardCompatiableIdentity";
	public static String position = "position";
	public static String removeCardLayouts = "removeCardLayouts";
	public static String useSecureKeyChain = "useSecureKeyChain";
	public static String finishApplication = "finishApplication";

	/**
	 * Constants are declared in a fixed order, so each one's ordinal() depends on its position;
	 * inserting or reordering entries shifts the ordinals of everything after the change.
	 */
	public enum FlowCode
	 {
		START_NORMAL,
		START_SMS_DEVICE_PROVISION,
		START_SMS_CERT_RENEWAL,
		START_SMS_COLLECT_JOB,
		START_EMAIL_CONFIGURATION,
		START_EMAIL_COLLECT_CERT,
		START_EMAIL_COLLECT_CERT_WITH_OTP,
		START_EMAIL_COLLECT_CERT_NO_OTP,
		START_EMAIL_COLLECT_UPDATES,
		START_QRCODE_COLLECT_CERT,
    START_INSTALL_CERT,
    START_MANUAL_DEVICE_PROVISION,
    START_SERVER_URL,
		CARD_LAYOUTS_CODE,		
		INSTALL_KEYCHAIN_CODE,
		PROGRESS_LOCAL_ERROR,
		PROGRESS_REMOTE_ERROR,
		INITIALISATION_FAILED,
		INITIALISATION_SUCCESS,  
		PROGRESS_PROVISION_DEVICE_DONE,
		PROGRESS_CAPTION_CODE,
		DIALOG_CODE,
		ERROR_DIALOG_CODE,
		LOGON_CODE,
		SECURITY_QUESTIONS_CODE,
		NEW_PIN_CODE,
		CRYPTO_PIN_CODE,    
		QUESTION_CODE,
		REMOTE_PIN_UNLOCK,
		SELECT_MULTIOPTION_CODE,
		UNCONFIGURED_CODE,    
		CLOSE_APP_CODE,
		RETRY_OTP_CODE,
		LOGON_FAILED_COLLECTING_CODE,    
		LOGON_FAILED_REQUESTING_CODE,
		REQUEST_SUBMITTED_CODE,
		REQUEST_FAILED_CODE,
		COLLECTION_UNAVAILABLE_CODE,
		COLLECTION_COMPLETE_CODE,
		LOCAL_ERROR_CODE,
		PROGRESS_ABORT,
		PROGRESS_DONE,
		COMMS_STATUS,
		DISPLAY_POPUP,
		REMOVE_IDENTITY,
		INITIALISATION_INCOMPLETE,
    PROVISION_QRCODE,
    REQUEST_STORAGE_PERMISSIONS;

		/**
		 * The values() array is built once here when the enum is initialised, which avoids the
		 * fresh array that each values() call returns.
		 */
		private static final FlowCode[] VALUES_CACHE = values();
	 }
}
