/*
 * Collects integer result codes, named only by their numbers, and one error message for failed
 * settings fetches. Constants in an interface are implicitly public static final, and classes that
 * implement it can use them unqualified. Because they are compile-time constants, their values are
 * built into every class that uses them.
 */
package com.lanrilor.core.task;

public interface TaskResultCodes {
    public static final String FETCH_SETTINGS_ERROR_MESSAGE = "Unable to fetch settings";
    /**
     * The series skips 2 to 10, 20, 37 to 40 and 77, and defines no 0.
     */
    public static final int RESULT_CODE_1 = 1;
    /**
     * Each name repeats its own value, so changing a value would leave the name showing a
     * different number; new codes need new names.
     */
    public static final int RESULT_CODE_11 = 11;
    /**
     * 12 to 15 are the values BaseTask.toErrorCode returns for its four mapped statuses, and that
     * method's fallback of 0 has no constant here.
     */
    public static final int RESULT_CODE_12 = 12;
    public static final int RESULT_CODE_13 = 13;
    public static final int RESULT_CODE_14 = 14;
    public static final int RESULT_CODE_15 = 15;
    public static final int RESULT_CODE_16 = 16;
    public static final int RESULT_CODE_17 = 17;
    public static final int RESULT_CODE_18 = 18;
    public static final int RESULT_CODE_19 = 19;
    public static final int RESULT_CODE_21 = 21;
    public static final int RESULT_CODE_22 = 22;
    public static final int RESULT_CODE_23 = 23;
    public static final int RESULT_CODE_24 = 24;
    public static final int RESULT_CODE_25 = 25;
    public static final int RESULT_CODE_26 = 26;
    public static final int RESULT_CODE_27 = 27;
    public static final int RESULT_CODE_28 = 28;
    public static final int RESULT_CODE_29 = 29;
    public static final int RESULT_CODE_30 = 30;
    public static final int RESULT_CODE_31 = 31;
    public static final int RESULT_CODE_32 = 32;
    public static final int RESULT_CODE_33 = 33;
    public static final int RESULT_CODE_34 = 34;
    public static final int RESULT_CODE_35 = 35;
    public static final int RESULT_CODE_36 = 36;
    public static final int RESULT_CODE_41 = 41;
    public static final int RESULT_CODE_42 = 42;
    public static final int RESULT_CODE_43 = 43;
    public static final int RESULT_CODE_44 = 44;
    public static final int RESULT_CODE_45 = 45;
    public static final int RESULT_CODE_46 = 46;
    public static final int RESULT_CODE_47 = 47;
    public static final int RESULT_CODE_48 = 48;
    public static final int RESULT_CODE_49 = 49;
    public static final int RESULT_CODE_50 = 50;
    public static final int RESULT_CODE_51 = 51;
    public static final int RESULT_CODE_52 = 52;
    public static final int RESULT_CODE_53 = 53;
    public static final int RESULT_CODE_54 = 54;
    public static final int RESULT_CODE_55 = 55;
    public static final int RESULT_CODE_56 = 56;
    public static final int RESULT_CODE_57 = 57;
    public static final int RESULT_CODE_58 = 58;
    public static final int RESULT_CODE_59 = 59;
    public static final int RESULT_CODE_60 = 60;
    public static final int RESULT_CODE_61 = 61;
    public static final int RESULT_CODE_62 = 62;
    public static final int RESULT_CODE_63 = 63;
    public static final int RESULT_CODE_64 = 64;
    public static final int RESULT_CODE_65 = 65;
    public static final int RESULT_CODE_66 = 66;
    public static final int RESULT_CODE_67 = 67;
    public static final int RESULT_CODE_68 = 68;
    public static final int RESULT_CODE_69 = 69;
    public static final int RESULT_CODE_70 = 70;
    public static final int RESULT_CODE_71 = 71;
    public static final int RESULT_CODE_72 = 72;
    public static final int RESULT_CODE_73 = 73;
    public static final int RESULT_CODE_74 = 74;
    public static final int RESULT_CODE_75 = 75;
    public static final int RESULT_CODE_76 = 76;
    public static final int RESULT_CODE_78 = 78;
    public static final int RESULT_CODE_79 = 79;
    public static final int RESULT_CODE_80 = 80;
    public static final int RESULT_CODE_81 = 81;
    public static final int RESULT_CODE_82 = 82;
    public static final int RESULT_CODE_83 = 83;
    /**
     * The only negative code, and the only one declared out of numeric order.
     */
    public static final int RESULT_CODE_MINUS_ONE = -1;
}
