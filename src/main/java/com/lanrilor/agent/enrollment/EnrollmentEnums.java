/*
 * Groups the integer-coded enumerations used by enrollment. Each constant carries a fixed code,
 * read back with getCode() or a public code field. Only EnrollmentRequestType converts back from a
 * code, through fromCode, which maps unlisted codes to Unknown. In some enums the codes differ
 * from ordinal(), so any value stored or sent elsewhere should use the code, not the ordinal or
 * the name.
 */
package com.lanrilor.agent.enrollment;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public enum EnrollmentEnums {

    /**
     * The bare semicolon gives the outer enum no constants, so it cannot be instantiated and
     * serves only as a namespace for the nested types.
     */
    ;

    /**
     * MDM is 0 and BYOD is 1; there is no lookup from code, so callers compare getCode() values
     * themselves.
     */
    public enum EnrollmentProtocolType {
        MDM(0),
        BYOD(1);
        private final int code;

        EnrollmentProtocolType(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    /**
     * Codes run consecutively from 0 to 32 and then skip 33 and 34. So ValidateUserName has
     * ordinal 33 but code 35, and ValidateAmapiUserToken has ordinal 34 but code 36.
     */
    public enum EnrollmentRequestType {
        Unknown(0),
        ValidateGroupIdentifier(1),
        ValidateGroupIdentifierSelector(2),
        DoSamlAuthentication(3),
        ValidateLoginCredentials(4),
        ValidateOnBehalfOfUsername(5),
        ConfirmOnBehalfOfUsername(6),
        CreateNewEnrollmentUser(7),
        ValidateAuthenticationToken(8),
        ValidateDeviceDetails(9),
        ValidateEulaAcceptance(10),
        CheckIfDirectoryUserExists(11),
        CheckEnrollmentStatus(12),
        CreateMdmInstallUrl(13),
        CreateAgentInstallUrl(14),
        GetUnmanagedProfileList(15),
        GetUnmanagedProfilePayload(16),
        GetPostEnrollmentUrl(17),
        RedirectToMdmInstallUrl(18),
        RedirectToAgentInstallUrl(19),
        EnrollmentBlocked(20),
        DisplayWelcomeMessage(21),
        DisplayMdmInstallationMessage(22),
        ValidateStagingModeSelector(23),
        ValidateDeviceRestrictions(24),
        CreateDeviceAuthenticationToken(25),
        RegisterApplication(26),
        EnrollmentComplete(27),
        ValidateDeviceIdentifier(28),
        RetrieveSessionId(29),
        GetPostSamlEnrollmentStep(30),
        ValidatePhoneNumber(31),
        GetAndroidWorkUserPassword(32),
        ValidateUserName(35),
        ValidateAmapiUserToken(36);


        /**
         * Public and final, and read directly rather than through a getter, unlike most of the
         * sibling enums.
         */
        public final int code;

        EnrollmentRequestType(int code) {
            this.code = code;
        }

        /**
         * Uses an explicit switch rather than reading the code field, so a new constant needs a
         * matching case here too. For example, fromCode(35) gives ValidateUserName, while
         * fromCode(33), fromCode(-1) or fromCode(99) give Unknown.
         */
        public static EnrollmentRequestType fromCode(int code) {
            switch (code) {
                case 1:
                    return EnrollmentRequestType.ValidateGroupIdentifier;
                case 2:
                    return EnrollmentRequestType.ValidateGroupIdentifierSelector;
                case 3:
                    return EnrollmentRequestType.DoSamlAuthentication;
                case 4:
                    return EnrollmentRequestType.ValidateLoginCredentials;
                case 5:
                    return EnrollmentRequestType.ValidateOnBehalfOfUsername;
                case 6:
                    return EnrollmentRequestType.ConfirmOnBehalfOfUsername;
                case 7:
                    return EnrollmentRequestType.CreateNewEnrollmentUser;
                case 8:
                    return EnrollmentRequestType.ValidateAuthenticationToken;
                case 9:
                    return EnrollmentRequestType.ValidateDeviceDetails;
                case 10:
                    return EnrollmentRequestType.ValidateEulaAcceptance;
                case 11:
                    return EnrollmentRequestType.CheckIfDirectoryUserExists;
                case 12:
                    return EnrollmentRequestType.CheckEnrollmentStatus;
                case 13:
                    return EnrollmentRequestType.CreateMdmInstallUrl;
                case 14:
                    return EnrollmentRequestType.CreateAgentInstallUrl;
                case 15:
                    return EnrollmentRequestType.GetUnmanagedProfileList;
                case 16:
                    return EnrollmentRequestType.GetUnmanagedProfilePayload;
                case 17:
                    return EnrollmentRequestType.GetPostEnrollmentUrl;
                case 18:
                    return EnrollmentRequestType.RedirectToMdmInstallUrl;
                case 19:
                    return EnrollmentRequestType.RedirectToAgentInstallUrl;
                case 20:
                    return EnrollmentRequestType.EnrollmentBlocked;
                case 21:
                    return EnrollmentRequestType.DisplayWelcomeMessage;
                case 22:
                    return EnrollmentRequestType.DisplayMdmInstallationMessage;
                case 23:
                    return EnrollmentRequestType.ValidateStagingModeSelector;
                case 24:
                    return EnrollmentRequestType.ValidateDeviceRestrictions;
                case 25:
                    return EnrollmentRequestType.CreateDeviceAuthenticationToken;
                case 26:
                    return EnrollmentRequestType.RegisterApplication;
                case 27:
                    return EnrollmentRequestType.EnrollmentComplete;
                case 28:
                    return EnrollmentRequestType.ValidateDeviceIdentifier;
                case 29:
                    return EnrollmentRequestType.RetrieveSessionId;
                case 30:
                    return EnrollmentRequestType.GetPostSamlEnrollmentStep;
                case 31:
                    return EnrollmentRequestType.ValidatePhoneNumber;
                case 32:
                    return EnrollmentRequestType.GetAndroidWorkUserPassword;
                case 35:
                    return EnrollmentRequestType.ValidateUserName;
                case 36:
                    return EnrollmentRequestType.ValidateAmapiUserToken;
                // Code 0 falls through to default, so Unknown is returned both for its own code
                // and for every unmatched value.
                case 0:
                default:
                    return EnrollmentRequestType.Unknown;
            }
        }
    }

    /**
     * Codes follow declaration order, so getCode() equals ordinal() here; if a constant is
     * inserted, keep the codes tied to their values, not to their positions.
     */
    public enum EnrollmentUserSecurityType {
        Uninitialized(0),
        Directory(1),
        Basic(2),
        AuthenticationProxy(3),
        TokenOnly(4),
        SAML(5);

        private final int code;

        EnrollmentUserSecurityType(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }


    public enum EnrollmentUserMessageType {
        Email(0),
        SMS(1),
        QrCode(2),
        /**
         * None uses -1, outside the run 0 to 2 of the others, so code >= 0 holds for every
         * constant except None.
         */
        None(-1);

        private final int code;

        EnrollmentUserMessageType(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }


    public enum EnrollmentGroupIdSource {
        User(0),
        AutoDiscovery(1);

        private final int code;

        EnrollmentGroupIdSource(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    /**
     * Exposes code as a public field with no getter, and offers no lookup from code.
     */
    public enum EnrollmentTarget {
        Unknown(0),
        LanriLor(1),
        Avenger(2),
        AndroidWork(3);

        public final int code;

        EnrollmentTarget(int code) {
            this.code = code;
        }
    }

    /**
     * Same shape as EnrollmentTarget: a public code field and no lookup method.
     */
    public enum EnrollmentMode {
        Unknown(0),
        Web(1),
        Native(2);

        public final int code;
        EnrollmentMode(int code){
            this.code = code;
        }
    }

    /**
     * Codes 0 to 2 match declaration order, as in EnrollmentType and DeviceUserMode.
     */
    public enum AccountManagementType {
        NONE (0),
        GOOGLE_ACCOUNT (1),
        ANDROID_WORK_ACCOUNT (2);

        private final int code;

        AccountManagementType(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    public enum EnrollmentType {
        NORMAL(0),
        COMP(1),
        KNOX_PLAY_FOR_WORK(2);

        private final int code;

        EnrollmentType(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    public enum DeviceUserMode {
        Single(0),
        Multi(1);

        private final int code;

        DeviceUserMode(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    /**
     * Codes are 1, 2 and 4, with no 0 or 3. Being distinct powers of two, any OR of them stays
     * unambiguous (1|4 = 5), though nothing here combines them.
     */
    public enum EnrollmentStagingMode {
        SingleKnownUser(1),
        SingleUnknownUser(2),
        MultiUser(4);

        private final int code;

        EnrollmentStagingMode(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    public enum EnrollmentStatus {
        Unknown(0),
        Success(1),
        Fail(2);

        private final int code;

        EnrollmentStatus(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    /**
     * Interface fields are implicitly public, static and final whether or not the modifiers are
     * written; the values are 0 and 2 through 7, with no VALUE_1.
     */
    public interface EnrollmentConstants {

        public static final int VALUE_0 = 0;
        public static final int VALUE_2 = 2;
        public static final int VALUE_3 = 3;
        public static final int VALUE_4 = 4;
        public static final int VALUE_5 = 5;
        public static final int VALUE_6 = 6;
        public static final int VALUE_7 = 7;

        /**
         * SOURCE retention keeps this annotation out of class files, so it can mark declarations
         * in source but cannot be found through reflection at run time.
         */
        @Retention(RetentionPolicy.SOURCE)
        @interface SourceRetentionMarker {
        }
    }

}
