/*
 * An enum with no constants of its own, used only as a namespace for the nested enums.
 * InstallStatus and OemId attach an int code to each constant, and OemId also carries a restricted
 * flag.
 */
package com.lanrilor.core;

import android.os.Build;

public enum LanriLorEnum {
    ;

    public enum CredStoreState {
        UNLOCKED,
        LOCKED,
        UNINITIALIZED,
        UNLOCK_STARTED
    }

    public enum InstallStatus {
        installFail(0),
        credPasswordFail(1),
        installSuccess(2),
        NotDefined(3),
        MarketAppMissing(4),
        PassWordMissing(5);
        
        public final int code;

        private InstallStatus(int code) {
            this.code = code;
        }
    }

    public enum OemId {
        NotDefined(-1),
        SAFE(0),
        Motorola(1, true),
        /**
         * LG and Huawei compute restricted from SDK_INT when the enum initializes (LG below API
         * 28, Huawei above API 23), and the result then holds for the whole process.
         */
        LG(2, Build.VERSION.SDK_INT < 28),
        HTC(3),
        Lenovo(4),
        Panasonic(5),
        /**
         * Code 6 is not assigned; the codes jump from 5 to 7.
         */
        MotorolaMXMC40(7, true),
        KNOX(8),
        MotorolaMXET1(9, true),
        Intel(10),
        Amazon(11, true),
        Nook(12),
        Bluebird(13),
        Sony(14, true),
        Concierge(15),
        Asus(16),
        Gigabyte(17),
        Rugged(18),
        Aoc(19),
        Unitech(20),
        KNOXELM(21, true),
        SAFEELM(22, true),
        OEM(23),
        KYOCERA(24),
        Huawei(25, Build.VERSION.SDK_INT > 23),
        Honeywell(26, true),
        MSI(27),
        GOOGLEGLASS(28);
        
        public final int code;
        /**
         * Public and non-final, so any code can change a constant's flag for the whole process.
         */
        public boolean restricted;

        private OemId(int code) {
            this.restricted = false;
            this.code = code;
        }

        private OemId(int code, boolean isRestricted) {
            this.restricted = false;
            this.code = code;
            this.restricted = isRestricted;
        }
    }
}
