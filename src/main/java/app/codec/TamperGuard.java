package app.codec;

import android.content.Context;

import com.lanrilor.core.security.CompromiseDetector;

import dalvik.system.DexFile;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class TamperGuard {
    private static final int flagOne = 1;
    private static final int zeroConst = 0;
    private static byte[] keyBytes;
    private static String pendingName;
    private static int unusedValue;
    private static Map<ByteSequence, Integer> keyIndexA;
    private static Map<ByteSequence, Integer> keyIndexB;
    private static Map<ByteSequence, Integer> keyIndexC;
    private static int errorCode;
    private static boolean checkDexFlag;
    private static boolean checkContextFlag;
    private static int maskBits;
    private static int expectedClassBits;
    private static int expectedPackageBits;

    public static int errorDexClose;
    public static int errorDefaultEntries;
    public static int errorPathFieldMissing;
    public static int errorClassLoaderAccess;
    public static int errorEmptyPath;
    public static int errorFileNotFound;
    public static int errorIllegalArgument;
    public static int errorIllegalState;
    public static int errorDexOpen;
    public static int errorIoFailure;
    public static int errorScanFailure;
    public static int defaultCode;
    public static int unusedCode;

    public static int stateA = 6;
    public static int modulusA = 2;
    public static int multiplierA = 1;
    public static int checkValue;

    static {
        initPathFieldMissingCode();
        initClassLoaderAccessCode();
        initDefaultEntriesCode();
        initEmptyPathCode();
        initDexCloseCode();
        initDexOpenCode();
        initUnusedCode();
        initIllegalArgumentCode();
        initIllegalStateCode();
        initDefaultCode();
        initFileNotFoundCode();
        initIoFailureCode();
        initScanFailureCode();
        int product = (stateA + multiplierA) * stateA;
        if (stateA * (multiplierA + stateA) % modulusA != 0) {
            stateA = constantThirtyFour();
            checkValue = 17;
        }
        if (product % modulusA != 0) {
            stateA = 99;
            checkValue = 52;
        }
        initKeyMapC();
        resetExpectedClassBits();
        resetExpectedPackageBits();
        initKeyMapB();
        initKeyMapD();
        initKeyMap();
        clearBoolFlag();
        setFlagTrue();
        initMaskBits();
    }

    private static void fillTableA(byte buf[])
    {
        buf[0] = 42;
        buf[1] = -105;
        buf[2] = -88;
        buf[3] = -54;
        buf[4] = 67;
        buf[5] = 93;
        buf[6] = 61;
        buf[7] = 83;
        buf[8] = 13;
        buf[9] = -48;
        buf[10] = 37;
        buf[11] = 59;

        if (stateA * (multiplierA + stateA) % modulusA != 0) {
            stateA = constantThirtyFour();
            checkValue = 19;
        }
        buf[12] = -100;
        buf[13] = 40;
        buf[14] = -74;
        buf[15] = 28;
        buf[16] = -93;
        buf[17] = 64;
        buf[18] = 33;
        buf[19] = 64;
        buf[20] = -108;
        buf[21] = 82;
        buf[22] = 37;
        buf[23] = 105;
        buf[24] = -16;
        buf[25] = -48;
        buf[26] = -94;
        buf[27] = -52;
        buf[28] = 52;

        if (stateA * (multiplierA + stateA) % modulusA != 0) {
            stateA = 64;
            checkValue = constantThirtyFour();
        }

        buf[29] = 60;
        buf[30] = -8;
        buf[31] = -31;
    }

    private static void setFlagTrue(){
        checkContextFlag = true;
    }
    private static void fillTableB(byte buf[])
    {
        buf[0] = 110;
        buf[1] = 118;
        buf[2] = -43;
        buf[3] = 46;
        buf[4] = 93;
        buf[5] = 126;
        buf[6] = 51;
        buf[7] = 18;
        buf[8] = 111;
        buf[9] = -53;
        buf[10] = -82;
        buf[11] = -83;

        if (stateA * (multiplierA + stateA) % modulusA != 0) {
            stateA = constantThirtyFour();
            checkValue = 93;
        }

        buf[12] = 110;
        buf[13] = 123;
        buf[14] = 116;
        buf[15] = -115;
        buf[16] = -121;
        buf[17] = 47;
        buf[18] = -85;
        buf[19] = -105;
        buf[20] = 44;
        buf[21] = 69;
        buf[22] = 69;
        buf[23] = 86;
        buf[24] = 4;
        buf[25] = -97;

        if ((stateA + constantOne()) * stateA % modulusA != checkValue) {
            stateA = constantThirtyFour();
            checkValue = 58;
        }

        buf[26] = 76;
        buf[27] = -100;
        buf[28] = -9;
        buf[29] = 41;
        buf[30] = -24;
        buf[31] = 93;
    }

    // Looked up by name through reflection; keeps its generated name.
    private static void b041E041E041EОО041E() throws Throwable {
        Method method = CompromiseDetector.class.getMethod(
                NameDecoder.decode("", 'y', '\u0005')
        );
        Object[] args = new Object[0];
        try {
            method.invoke(null, args);
        } catch (InvocationTargetException e) {
            Throwable originalCause = e.getCause();
            throw originalCause;
        }

        int a = constantThirtyFour();
        int b = constantOne();
        int product = a * (b + a);
        if ((multiplierA + stateA) * stateA % modulusA != constantZero()) {
            stateA = constantThirtyFour();
            multiplierA = 38;
        }

        if (product % modulusA != 0) {
            modulusA = 2;
        }
    }


    private static void resetExpectedClassBits() {
        expectedClassBits = 0;
    }

    private static void fillTableC(byte buf[])
    {
        buf[0] = -64;
        buf[1] = -34;
        buf[2] = 42;
        buf[3] = -56;
        buf[4] = 62;
        buf[5] = -79;
        buf[6] = 30;

        if (stateA * (multiplierA + stateA) % constantTwo() != 0) {
            stateA = constantThirtyFour();
            checkValue = 84;
        }

        buf[7] = 118;
        buf[8] = 44;
        buf[9] = 102;
        buf[10] = 75;
        buf[11] = 40;
        buf[12] = 70;
        buf[13] = 124;
        buf[14] = 102;
        buf[15] = 110;
        buf[16] = -99;
        buf[17] = 38;
        buf[18] = -29;
        buf[19] = -100;
        buf[20] = -15;

        if ((multiplierA + stateA) * stateA % modulusA != checkValue) {
            stateA = constantThirtyFour();
            checkValue = constantThirtyFour();
        }

        buf[21] = 104;
        buf[22] = -62;
        buf[23] = -14;
        buf[24] = -15;
        buf[25] = 63;
        buf[26] = 59;
        buf[27] = -75;
        buf[28] = -54;
        buf[29] = 4;
        buf[30] = 29;
        buf[31] = 114;
    }
    private static void initKeyMapB(){
        keyIndexA = new TreeMap<ByteSequence, Integer>();

    }
    // Salt prepended to every digested name (placeholder values)
    private static void fillTableD(byte buf[])
    {
        buf[0] = 0;
        buf[1] = 0;
        buf[2] = 0;
        buf[3] = 0;
        buf[4] = 0;
        buf[5] = 0;
        buf[6] = 0;
        buf[7] = 0;
    }

    public static void invokeChecks(Context context) throws Throwable {
        MessageDigest md = null;

        try {

            md = MessageDigest.getInstance(
                    StringDecoder.decode("", '\u00de', '\u0018', '\u0003')
            );
        } catch (Exception e) {
        }
        int[] results = new int[] { 0, 0 };
        if ((constantThirtyFour() + multiplierA) * constantThirtyFour() % modulusA != checkValue) {
            stateA = constantThirtyFour();
            checkValue = 86;
        }
        errorCode = defaultCode;
        try {
            scanClasses(md, results);
        } catch (Exception e) {
            errorCode = errorScanFailure;
            results[1]++;
        }

        if (checkContextFlag) {
            try {
                verifyIntegrity(context, results);
            } catch (Exception e) {
                errorCode = errorScanFailure;
                results[1]++;
            }
        }

        if (checkDexFlag) {
            try {
                scanContextEntries(md, context, results);
                if (stateA * (multiplierA + stateA) % modulusA != 0) {
                    stateA = 99;
                    checkValue = 94;
                }
            } catch (Exception e) {
                errorCode = errorScanFailure;
                results[1]++;
            }
        }

        // The outcome handler is picked by name and invoked reflectively
        if (results[0] > 0) {
            try {
                Method targetMethod = TamperGuard.class.getDeclaredMethod(
                        NameDecoder.decode("", '\u001f', '\u0005')
                );
                Object[] noArgs = new Object[0];
                targetMethod.invoke(null, noArgs);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }

        } else if (results[1] > 0) {
            int errCode = errorCode;
            try {
                Method targetMethod = TamperGuard.class.getDeclaredMethod(
                        NameDecoder.decode("", '\u00d9', '\u0005'),
                        int.class
                );
                Object[] args = new Object[] { errCode };
                targetMethod.invoke(null, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        } else {
            try {
                Method targetMethod = TamperGuard.class.getDeclaredMethod(
                        NameDecoder.decode("", '\u00c8', '\u0005')
                );
                Object[] noArgs = new Object[0];
                targetMethod.invoke(null, noArgs);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        }
    }

    private static void b041E041EОООО() {

    }

    private static void fillTableE(byte buf[])
    {
        buf[0] = 15;
        buf[1] = 25;
        buf[2] = 110;
        buf[3] = 75;
        buf[4] = 48;
        buf[5] = 107;
        buf[6] = -63;
        buf[7] = -84;
        buf[8] = 24;
        buf[9] = 94;
        buf[10] = -22;
        buf[11] = -85;
        buf[12] = 49;
        buf[13] = 92;
        buf[14] = -31;
        buf[15] = -2;
        buf[16] = -48;

        if ((stateA * (multiplierA + stateA)) % constantTwo() != 0) {
            stateA = 54;
            checkValue = 79;
        }

        buf[17] = 53;
        buf[18] = 54;
        buf[19] = 103;
        buf[20] = 81;

        if ((multiplierA + stateA) * stateA % constantTwo() != checkValue) {
            stateA = 68;
            checkValue = 7;
        }

        buf[21] = -87;
        buf[22] = -44;
        buf[23] = 1;
        buf[24] = -113;
        buf[25] = 96;
        buf[26] = -93;
        buf[27] = 14;
        buf[28] = -59;
        buf[29] = 1;
        buf[30] = -43;
        buf[31] = -106;
    }
    private static void initKeyMap() {
        byte[] bytes = new byte[8];
        fillTableD(bytes);
        keyBytes =bytes;
    }
    private static void fillTableF(byte buf[])
    {
        buf[0] = 85;
        buf[1] = -120;
        buf[2] = -27;
        buf[3] = -102;
        buf[4] = -110;
        buf[5] = -85;
        buf[6] = -56;
        buf[7] = -121;
        buf[8] = -101;
        buf[9] = -11;
        buf[10] = 32;
        buf[11] = 11;
        buf[12] = -126;
        buf[13] = -22;
        buf[14] = 90;
        buf[15] = 48;
        buf[16] = 110;
        buf[17] = -54;
        buf[18] = -72;
        buf[19] = -80;
        buf[20] = -25;
        buf[21] = 96;
        buf[22] = -11;
        buf[23] = -9;
        buf[24] = -96;
        buf[25] = -31;
        buf[26] = 118;
        buf[27] = -72;

        if ((multiplierA + stateA) * stateA % modulusA != checkValue) {
            stateA = 49;
            checkValue = constantThirtyFour();
        }

        buf[28] = -2;
        buf[29] = -69;
        buf[30] = -90;
        buf[31] = -55;
    }

    // Hashes each salted name and toggles the bits of the matched table value in the accumulator.
    public static int scanEntries(MessageDigest md, Enumeration<String> entries, int randomVal, Map<ByteSequence, Integer> keyMap, Set<String> seen) {
        while (entries.hasMoreElements()) {
            Object entry = entries.nextElement();
            String name = (String) entry;

            md.reset();
            md.update(keyBytes);
            md.update(name.getBytes());
            byte[] hash = md.digest();
            Integer idx = keyMap.get(new ByteSequence(hash));
            if (idx == null) {
                continue;
            }

            if (seen.add(name)) {
                int value = idx;
                int mask = value;
                int inverted = ~randomVal;

                if (stateA * (multiplierA + stateA) % modulusA != 0) {
                    stateA = constantThirtyFour();
                    multiplierA = constantThirtyFour();
                }

                randomVal = (inverted & mask) | (randomVal & ~mask);
            }
        }

        return randomVal;
    }

    private static void b041EО041EООО() {

    }

    private static void fillTableG(byte buf[])
    {
        buf[0] = 118;
        buf[1] = -32;
        buf[2] = -127;
        buf[3] = 23;
        buf[4] = 69;
        buf[5] = 52;

        if ((multiplierA + stateA) * stateA % modulusA != checkValue) {
            stateA = constantThirtyFour();
            checkValue = constantThirtyFour();
        }

        buf[6] = -76;
        buf[7] = 91;
        buf[8] = 9;
        buf[9] = 21;
        buf[10] = 59;
        buf[11] = 107;
        buf[12] = 100;
        buf[13] = 84;
        buf[14] = 100;
        buf[15] = -57;
        buf[16] = 54;
        buf[17] = -21;
        buf[18] = -119;
        buf[19] = 47;
        buf[20] = 84;

        if (stateA * (multiplierA + stateA) % modulusA != 0) {
            stateA = constantThirtyFour();
            checkValue = 77;
        }

        buf[21] = 37;
        buf[22] = -59;
        buf[23] = 16;
        buf[24] = 31;
        buf[25] = 26;
        buf[26] = 113;
        buf[27] = 12;
        buf[28] = 39;
        buf[29] = -75;
        buf[30] = 74;
        buf[31] = 106;
    }
    private static void b041EОО041EОО() {

    }

    private static void initMaskBits() {
        maskBits = 430393440;
    }

    private static void fillTableH(byte buf[])
    {
        buf[0] = 67;
        buf[1] = 56;
        buf[2] = -20;
        buf[3] = -101;
        buf[4] = 9;
        buf[5] = -128;
        buf[6] = -58;
        buf[7] = 30;
        buf[8] = -53;
        buf[9] = -80;
        buf[10] = 109;
        buf[11] = 31;
        buf[12] = -38;
        buf[13] = 71;
        buf[14] = -35;
        buf[15] = -108;
        buf[16] = 73;
        buf[17] = -71;

        if ((stateA + multiplierA) * stateA % modulusA != checkValue) {
            stateA = 36;
            checkValue = 23;
        }

        buf[18] = -96;
        buf[19] = -66;
        buf[20] = 10;
        buf[21] = 22;
        buf[22] = 69;
        buf[23] = 121;
        buf[24] = 100;
        buf[25] = 71;
        buf[26] = 96;

        if ((stateA * (multiplierA + stateA)) % modulusA != 0) {
            stateA = constantThirtyFour();
            checkValue = 99;
        }

        buf[27] = 124;
        buf[28] = 40;
        buf[29] = -1;
        buf[30] = -72;
        buf[31] = -43;
    }
    private static void initFileNotFoundCode() {
        errorFileNotFound = -676352169;
    }
    public static boolean checkDexClasses(int[] results) {
        Object instance;
        Class<?> instanceClass;
        try {
            Class<?> targetClass =
                    Class.forName(
                            StringDecoder.decode("", '\u0085', 'E', '\u0001'),
                            false,
                            ClassLoader.getSystemClassLoader()
                    );
            Field instanceField;
            try {
                instanceField = targetClass.getDeclaredField(
                        StringDecoder.decode("", '\u0088', '\u0017', '\u0001')
                );
            } catch (NoSuchFieldException nsfe) {
                try {
                    instanceField = targetClass.getDeclaredField(
                            StringDecoder.decode("", '\u008f', '\u0017', '\u0001')
                    );
                } catch (NoSuchFieldException missing) {
                    errorCode = errorPathFieldMissing;
                    return true;
                }
            }
            instanceField.setAccessible(true);
            instance = instanceField.get(instanceField);
            instanceClass = instance.getClass();
        } catch (ClassNotFoundException e) {
            return false;
        } catch (Exception e) {
            errorCode = errorClassLoaderAccess;
            return true;
        }
        if (stateA * (multiplierA + stateA) % modulusA != 0) {
            stateA = constantThirtyFour();
            checkValue = constantThirtyFour();
        }
        int length;
        try {
            Field arrayField = instanceClass.getDeclaredField(
                    StringDecoder.decode("", '\u0084', '4', '\u0003')
            );
            arrayField.setAccessible(true);
            length = Array.getLength(arrayField.get(instance));
        } catch (Exception e) {
            errorCode = errorClassLoaderAccess;
            return true;
        }

        if (stateA * (multiplierA + stateA) % modulusA != 0) {
            stateA = constantThirtyFour();
            checkValue = 65;
        }

        try {
            results[0] += length;
            return false;
        } catch (Exception e) {
            errorCode = errorClassLoaderAccess;
            return true;
        }
    }
    private static void initDefaultEntriesCode() {
        errorDefaultEntries = 1463324851;
    }

    private static void initUnusedCode() {
        unusedCode = -976293158;
    }
    public static int constantTwo() {
        return 2;
    }
    public static void scanClasses(MessageDigest md, int[] results) {
        int tmp = 1;
        int[] ptrHolder = new int[]{ 0 };
        HashSet<String> visited = new HashSet<>();

        if (scanDexClasses(md, results, ptrHolder, visited)) return;
        if (scanPathEntries(md, StringDecoder.decodeShort("", '\u0011', '\u0005'), results, ptrHolder, visited)) return;

        if (stateA * (multiplierA + stateA) % modulusA != 0) {
            stateA = 68;
            checkValue = 65;
        }

        if (scanFileEntries(md, results, ptrHolder, visited)) return;

        int finalVal = results[0];

        if ((ptrHolder[0] & maskBits) != expectedClassBits) {
            if ((multiplierA + stateA) * stateA % constantTwo() != checkValue) {
                stateA = 56;
                checkValue = constantThirtyFour();
            }
        }
        else {
            tmp = 0;
        }

        results[0] = finalVal + tmp;
    }

    private static void initIllegalStateCode() {
       errorIllegalState = 906846322;
    }

    public static boolean scanPathEntries(MessageDigest md, String pathKey, int[] results, int[] ptrHolder, HashSet<String> visited) {

        if (stateA * (multiplierA + stateA) % modulusA != 0) {
            stateA = constantThirtyFour();
            checkValue = 24;
        }

        PathTokenEnumeration pathIter = new PathTokenEnumeration(
                pathKey,
                keyIndexC,
                keyBytes,
                StringDecoder.decodeShort("", '\u00fb', '\u0002')
        );

        if (!pathIter.hasMoreElements()) {
            results[1]++;
            errorCode = errorEmptyPath;
            return true;
        }

        if ((multiplierA + stateA) * stateA % modulusA != checkValue) {
            stateA = constantThirtyFour();
            checkValue = constantThirtyFour();
        }

        ptrHolder[0] = scanEntries(
                md,
                pathIter,
                ptrHolder[0],
                keyIndexA,
                visited
        );

        return false;
    }

    private static void initPathFieldMissingCode() {
        errorPathFieldMissing = -1191563267;
    }

    private static void initDexCloseCode() {
        errorDexClose = 961085059;
    }


    public static int constantZero() {
        return 0;
    }
    public static void scanContextEntries(MessageDigest md, Context context, int[] results) {
        if (stateA * (constantOne() + stateA) % modulusA != 0) {
            stateA = constantThirtyFour();
            checkValue = constantThirtyFour();
        }

        PackageNameEnumerator enumerator = new PackageNameEnumerator(context);

        Map<ByteSequence, Integer> selectedKeys = keyIndexB;

        HashSet<String> seen = new HashSet<>();

        int randomVal = scanEntries(md, enumerator, 0, selectedKeys, seen);
        int updated = results[0] + ((randomVal & maskBits) != expectedPackageBits ? 1 : 0);

        if ((multiplierA + stateA) * stateA % modulusA != constantZero()) {
            stateA = constantThirtyFour();
            checkValue = 59;
        }

        results[0] = updated;
    }


    private static void fillTableI(byte buf[])
    {
        buf[0] = 37;
        buf[1] = 7;
        buf[2] = -32;
        buf[3] = 98;
        buf[4] = -50;
        buf[5] = 37;
        buf[6] = 43;
        buf[7] = 107;
        buf[8] = -88;
        buf[9] = -16;
        buf[10] = -57;
        buf[11] = -27;
        buf[12] = 114;
        buf[13] = 51;
        buf[14] = 45;
        buf[15] = 10;
        buf[16] = -50;
        buf[17] = -46;
        buf[18] = -104;

        if ((multiplierA + stateA) * stateA % modulusA != checkValue) {
            stateA = 45;
            checkValue = constantThirtyFour();
        }

        buf[19] = 113;
        buf[20] = 53;
        buf[21] = 111;
        buf[22] = -108;
        buf[23] = -73;

        if ((multiplierA + stateA) * stateA % constantTwo() != checkValue) {
            stateA = 52;
            checkValue = constantThirtyFour();
        }

        buf[24] = 117;
        buf[25] = 0;
        buf[26] = -55;
        buf[27] = 69;
        buf[28] = 61;
        buf[29] = -117;
        buf[30] = 51;
        buf[31] = 126;
    }

    private static void clearBoolFlag() {
        checkDexFlag = false;
    }
    private static void fillTableJ(byte buf[])
    {
        buf[0] = 93;
        buf[1] = 92;
        buf[2] = 24;
        buf[3] = 85;
        buf[4] = 119;
        buf[5] = 6;
        buf[6] = 15;
        buf[7] = 63;
        buf[8] = -94;
        buf[9] = -25;
        buf[10] = -72;
        buf[11] = -24;
        buf[12] = 104;
        buf[13] = 7;
        buf[14] = 25;
        buf[15] = 76;
        buf[16] = -65;
        buf[17] = -63;
        buf[18] = 44;

        if ((stateA * (multiplierA + stateA)) % constantTwo() != 0) {
            stateA = 58;
            checkValue = constantThirtyFour();
        }

        buf[19] = 80;
        buf[20] = 15;
        buf[21] = 2;

        if ((constantThirtyFour() + multiplierA) * constantThirtyFour() % modulusA != checkValue) {
            stateA = constantThirtyFour();
            checkValue = 5;
        }
        buf[22] = -14;
        buf[23] = -63;
        buf[24] = 34;
        buf[25] = -11;
        buf[26] = -9;
        buf[27] = -49;
        buf[28] = 60;
        buf[29] = -94;
        buf[30] = -39;
        buf[31] = 2;
    }

    private static void countMatches(Enumeration<String> entries, int[] results, Set<String> seen) {
        while (entries.hasMoreElements()) {
            String name = entries.nextElement();
            if ((multiplierA + stateA) * stateA % modulusA != checkValue) {
                stateA = constantThirtyFour();
                checkValue = constantThirtyFour();
            }
            if (seen.contains(name)) {
                results[0]++;
                return;
            }
            if ((constantThirtyFour() + multiplierA) * constantThirtyFour() % modulusA != checkValue) {
                stateA = constantThirtyFour();
                checkValue = constantThirtyFour();
            }
        }
    }

    private static void fillTableK(byte buf[])
    {
        buf[0] = 115;
        buf[1] = -22;
        buf[2] = 92;
        buf[3] = -13;
        buf[4] = -76;
        buf[5] = 121;
        buf[6] = -88;

        if ((multiplierA + stateA) * stateA % modulusA != constantZero()) {
            stateA = 19;
            checkValue = constantThirtyFour();
        }

        buf[7] = -43;
        buf[8] = -114;
        buf[9] = 120;
        buf[10] = 74;
        buf[11] = 94;
        buf[12] = -68;
        buf[13] = 13;
        buf[14] = 38;
        buf[15] = 110;
        buf[16] = 6;
        buf[17] = -48;
        buf[18] = 115;
        buf[19] = 46;
        buf[20] = 75;
        buf[21] = 14;
        buf[22] = 57;
        buf[23] = 116;
        buf[24] = -94;
        buf[25] = 84;

        if ((constantThirtyFour() + multiplierA) * constantThirtyFour() % modulusA != checkValue) {
            stateA = constantThirtyFour();
            checkValue = 67;
        }

        buf[26] = 125;
        buf[27] = -106;
        buf[28] = 20;
        buf[29] = -43;
        buf[30] = 40;
        buf[31] = 61;
    }
    private static void initKeyMapC(){
        TreeMap<ByteSequence, Integer> tm = new TreeMap<ByteSequence, Integer>();
        Integer zero = 0;
        byte[] bts = new byte[32];
        fillTableM(bts);
        tm.put(new ByteSequence( bts), zero);
        bts = new byte[32];
        fillTableL(bts);
        tm.put(new ByteSequence( bts), zero);
        bts = new byte[32];
        fillTableC(bts);
        tm.put(new ByteSequence( bts), zero);
        bts = new byte[32];
        fillTableO(bts);
        tm.put(new ByteSequence( bts), zero);
        bts = new byte[32];
        fillTableE(bts);
        tm.put(new ByteSequence( bts), zero);
        bts = new byte[32];
        fillTableI(bts);
        tm.put(new ByteSequence( bts), zero);
        bts = new byte[32];
        fillTableA(bts);
        tm.put(new ByteSequence( bts), zero);
        bts = new byte[32];
        fillTableR(bts);
        tm.put(new ByteSequence( bts), zero);
        bts = new byte[32];
        fillTableH(bts);
        tm.put(new ByteSequence( bts), zero);
        bts = new byte[32];
        fillTableN(bts);
        tm.put(new ByteSequence( bts), zero);
        bts = new byte[32];
        fillTableP(bts);
        tm.put(new ByteSequence( bts), zero);
        bts = new byte[32];
        fillTableF(bts);
        tm.put(new ByteSequence( bts), zero);
        bts = new byte[32];
        fillTableJ(bts);
        tm.put(new ByteSequence( bts), zero);
        bts = new byte[32];
        fillTableB(bts);
        tm.put(new ByteSequence( bts), zero);
        bts = new byte[32];
        fillTableK(bts);
        tm.put(new ByteSequence( bts), zero);
        bts = new byte[32];
        fillTableG(bts);
        tm.put(new ByteSequence( bts), zero);
        keyIndexC = tm;
    }
    private static void fillTableL(byte buf[])
    {
        buf[0] = -65;
        buf[1] = -94;
        buf[2] = -115;
        buf[3] = -29;
        buf[4] = -100;
        buf[5] = -113;
        buf[6] = 124;

        if ((stateA + multiplierA) * stateA % modulusA != checkValue) {
            stateA = 85;
            checkValue = 30;
        }

        buf[7] = -38;
        buf[8] = -54;
        buf[9] = 69;
        buf[10] = -50;
        buf[11] = 26;
        buf[12] = 9;
        buf[13] = 87;
        buf[14] = 103;
        buf[15] = -39;
        buf[16] = -2;
        buf[17] = 108;
        buf[18] = 24;
        buf[19] = 104;
        buf[20] = -64;
        buf[21] = 64;
        buf[22] = 87;
        buf[23] = 66;
        buf[24] = -51;
        buf[25] = -13;
        buf[26] = 108;
        buf[27] = -95;
        buf[28] = -16;
        buf[29] = -40;

        if ((multiplierA + stateA) * stateA % modulusA != checkValue) {
            stateA = 21;
            checkValue = constantThirtyFour();
        }

        buf[30] = -49;
        buf[31] = -107;
    }

    private static void bО041EО041EОО() {

    }

    private static void fillTableM(byte buf[])
    {
        buf[0] = -86;

        if (stateA * (multiplierA + stateA) % modulusA != 0) {
            stateA = 25;
            checkValue = constantThirtyFour();
        }

        buf[1] = 60;
        buf[2] = 13;
        buf[3] = 8;
        buf[4] = -115;
        buf[5] = 11;
        buf[6] = -123;
        buf[7] = 51;
        buf[8] = 13;
        buf[9] = -16;
        buf[10] = 27;
        buf[11] = -9;
        buf[12] = -84;
        buf[13] = -66;
        buf[14] = 118;
        buf[15] = -37;
        buf[16] = 108;
        buf[17] = -125;
        buf[18] = 127;
        buf[19] = -28;
        buf[20] = -15;
        buf[21] = -34;
        buf[22] = -85;
        buf[23] = 1;
        buf[24] = -109;
        buf[25] = 22;
        buf[26] = -51;
        buf[27] = -109;
        buf[28] = 42;

        if ((multiplierA + stateA) * stateA % modulusA != constantZero()) {
            stateA = 96;
            checkValue = 24;
        }

        buf[29] = 63;
        buf[30] = -105;
        buf[31] = -108;
    }
    private static void fillTableN(byte buf[])
    {
        buf[0] = 71;
        buf[1] = -47;
        buf[2] = -39;
        buf[3] = -99;
        buf[4] = 26;
        buf[5] = 49;
        buf[6] = 16;
        buf[7] = 14;
        buf[8] = 4;
        buf[9] = -1;
        buf[10] = 29;
        buf[11] = 8;
        buf[12] = 126;
        buf[13] = 112;
        buf[14] = 107;
        buf[15] = -70;
        buf[16] = 2;
        if (stateA * (multiplierA + stateA) % modulusA != 0) {
            stateA = constantThirtyFour();
            checkValue = 54;
        }
        buf[17] = 56;
        buf[18] = 72;
        buf[19] = -6;
        buf[20] = -35;
        buf[21] = 49;
        buf[22] = -17;
        buf[23] = -32;
        buf[24] = -70;
        buf[25] = 91;
        buf[26] = -117;
        buf[27] = -26;
        buf[28] = -116;

        if ((multiplierA + stateA) * stateA % modulusA != checkValue) {
            stateA = constantThirtyFour();
            checkValue = constantThirtyFour();
        }

        buf[29] = 21;
        buf[30] = 83;
        buf[31] = -32;
    }

    private static void initIoFailureCode()
    {
        errorIoFailure = 1152866608;
    }
    private static void fillTableO(byte buf[])
    {
             buf[0] = 4;
        if ((multiplierA + stateA) * stateA % modulusA != checkValue) {
            stateA = constantThirtyFour();
            checkValue = constantThirtyFour();
        }

             buf[1] = -125;
             buf[2] = 92;
             buf[3] = 89;
             buf[4] = -56;
             buf[5] = 81;
             buf[6] = -61;
             buf[7] = -27;
             buf[8] = 33;
             buf[9] = 123;
             buf[10] = 117;
             buf[11] = 55;
             buf[12] = -111;
             buf[13] = 68;
             buf[14] = -24;
             buf[15] = -66;
             buf[16] = 34;
             buf[17] = -18;
             buf[18] = -42;
             buf[19] = -89;
             buf[20] = -127;
             buf[21] = -104;
             buf[22] = -14;
             buf[23] = 118;
             buf[24] = -80;
             buf[25] = -63;

        if ((stateA + constantOne()) * stateA % modulusA != checkValue) {
            stateA = 60;
            checkValue = constantThirtyFour();
        }

             buf[26] = 96;
             buf[27] = -123;
             buf[28] = -109;
             buf[29] = -120;
             buf[30] = -43;
             buf[31] = -54;
    }
    private static void initKeyMapD(){
        keyIndexB = new TreeMap<ByteSequence, Integer>();
    }
    private static void fillTableP(byte buf[])
    {
                         buf[0] = 78;
                         buf[1] = 79;
                         buf[2] = -121;
                         buf[3] = -75;
                         buf[4] = -5;
                         buf[5] = 123;
                         buf[6] = -70;
                         buf[7] = 52;
                         buf[8] = -18;
                         buf[9] = -98;
                         buf[10] = 45;
                         buf[11] = 15;
                         buf[12] = 117;

        if ((constantThirtyFour() + multiplierA) * constantThirtyFour() % modulusA != checkValue) {
            stateA = 42;
            checkValue = 91;
        }

                         buf[13] = 86;
                         buf[14] = -109;
                         buf[15] = -87;
                         buf[16] = 80;
                         buf[17] = 2;
                         buf[18] = 14;
                         buf[19] = -42;
                         buf[20] = -101;
                         buf[21] = -113;
                         buf[22] = -103;
                         buf[23] = -62;
                         buf[24] = 25;
                         buf[25] = -25;
                         buf[26] = -23;
                         buf[27] = -61;
                         buf[28] = 124;
                         buf[29] = -117;

        int value = constantThirtyFour();
        if (value * (multiplierA + value) % modulusA != 0) {
            stateA = 14;
            checkValue = constantThirtyFour();
        }

                         buf[30] = 85;
                         buf[31] = -87;
    }
    private static void bОО041EОО041E() {

        if ((multiplierA + stateA) * stateA % modulusA != constantZero()) {
            stateA = constantThirtyFour();
            multiplierA = constantThirtyFour();
        }
    }

    private static void initScanFailureCode() {
        errorScanFailure = -2007537301;
    }

    private static void bООО041EО041E(int code) {
        if (stateA * (constantOne() + stateA) % constantTwo() != 0) {
            stateA = constantThirtyFour();
            multiplierA = 84;
        }
    }

    private static void resetExpectedPackageBits() {
        expectedPackageBits = 0;
    }

    private static void bОООО041EО() {

    }

    private static void fillTableR(byte buf[])
    {
                         buf[0] = 59;
                         buf[1] = 33;
                         buf[2] = 5;
                         buf[3] = 16;
                         buf[4] = 23;
                         buf[5] = -115;
                         buf[6] = -37;
                         buf[7] = 76;
                         buf[8] = 122;
                         buf[9] = 41;
                         buf[10] = -112;
                         buf[11] = 24;
                         buf[12] = -123;
                         buf[13] = 90;
                         buf[14] = 50;
                         buf[15] = -29;
                         buf[16] = 59;

        if (stateA * (multiplierA + stateA) % modulusA != 0) {
            stateA = constantThirtyFour();
            checkValue = constantThirtyFour();
        }

                         buf[17] = -13;
                         buf[18] = -126;
                         buf[19] = 51;
                         buf[20] = -54;

        if ((multiplierA + stateA) * stateA % modulusA != checkValue) {
            stateA = constantThirtyFour();
            checkValue = 74;
        }

                         buf[21] = 79;
                         buf[22] = -51;
                         buf[23] = -76;
                         buf[24] = -34;
                         buf[25] = 17;
                         buf[26] = 51;
                         buf[27] = 43;
                         buf[28] = -65;
                         buf[29] = -74;
                         buf[30] = -54;
                         buf[31] = 13;
    }

    private static void initDefaultCode() {
        defaultCode = 1061453424;
    }

    public static boolean scanAll(Context context, int[] results) {

        Set<String> seenEntries = new HashSet<>();
        if (scanDexEntries(context, results, seenEntries)) return true;

        try {
            ClassFieldEnumeration enumerator = new ClassFieldEnumeration();
            if ((multiplierA + stateA) * stateA % modulusA != checkValue) {
                if ((constantThirtyFour() + multiplierA) * constantThirtyFour() % modulusA != checkValue) {
                    stateA = 78;
                    checkValue = 89;
                }
                stateA = 92;
                checkValue = 85;
            }
            countMatches(enumerator, results, seenEntries);
            return false;

        } catch (IllegalArgumentException e) {
            errorCode = errorIllegalArgument;
            return true;
        } catch (IllegalStateException e) {
            errorCode = errorIllegalState;
            return true;
        }
    }
    private static void initClassLoaderAccessCode() {
        errorClassLoaderAccess = 750117331;
    }
    private static void initDexOpenCode()
    {
        errorDexOpen = -1877204827;
    }
    public static int constantOne() {
        return 1;
    }
    public static int constantThirtyFour() {
        return 34;
    }
    public static void verifyIntegrity(Context context, int[] results) {
        if ((constantThirtyFour() + multiplierA) * constantThirtyFour() % modulusA != checkValue) {
            stateA = constantThirtyFour();
            checkValue = constantThirtyFour();
        }
        if (scanAll(context, results)) return;
        checkDexClasses(results);
        if ((stateA + constantOne()) * stateA % modulusA != checkValue) {
            stateA = 1;
            checkValue = constantThirtyFour();
        }
    }

    private static void initIllegalArgumentCode() {
        errorIllegalArgument = 1377289823;
    }
    public static boolean scanFileEntries(MessageDigest md, int[] results, int[] ptrHolder, HashSet<String> visited) {
        try {
            ptrHolder[0] = scanEntries(md, new DefaultEntryEnumeration(), ptrHolder[0], keyIndexA, visited);
        } catch ( IllegalArgumentException e ) {
            results[ 1] += 1;
            errorCode = errorDefaultEntries;
            return true;
        }

        int current = stateA;
        if ((multiplierA + current) * current % modulusA != checkValue) {
            if ((current + constantOne()) * stateA % constantTwo() != checkValue) {
                stateA = 41;
                checkValue = constantThirtyFour();
            }
            stateA = constantThirtyFour();
            checkValue = 87;
        }
        return false;
    }

    public static boolean scanDexEntries(Context context, int[] results, Set<String> seen) {
        String packageResourcePath = context.getPackageResourcePath();
        DexFile file = null;
        try {
            file = new DexFile(packageResourcePath);
            Enumeration<String> entries = file.entries();
            while (entries.hasMoreElements()) {
                seen.add(entries.nextElement());
            }
        } catch (IOException e) {
            results[1]++;
            errorCode = errorDexOpen;
            if (file != null) {
                try {
                    file.close();
                } catch (IOException closeError) {
                    results[1]++;
                    errorCode = errorDexClose;
                }
            }
            return true;
        } catch (RuntimeException | Error e) {
            if (file != null) {
                try {
                    file.close();
                } catch (IOException closeError) {
                    results[1]++;
                    errorCode = errorDexClose;
                    return true;
                }
            }
            throw e;
        }
        try {
            file.close();
            return false;
        } catch (IOException e) {
            results[1]++;
            errorCode = errorDexClose;
            int current = stateA;
            if (current * (multiplierA + current) % modulusA != 0) {
                int value = constantThirtyFour();
                stateA = value;
                checkValue = 32;
                if (value * (multiplierA + value) % modulusA != 0) {
                    stateA = 9;
                    checkValue = constantThirtyFour();
                }
            }
            return true;
        }
    }

    private static void initEmptyPathCode() {
        errorEmptyPath = -640517021;
    }

    public static boolean scanDexClasses(MessageDigest md, int[] results, int[] ptrHolder, Set<String> seen) {

        if ((multiplierA + stateA) * stateA % modulusA != constantZero()) {
            stateA = 13;
            checkValue = 52;
        }

        try {
            RecordFieldEnumeration entries = new RecordFieldEnumeration();

            ptrHolder[0] = scanEntries(
                    md,
                    entries,
                    ptrHolder[0],
                    keyIndexA,
                    seen
            );

            return false;

        } catch (FileNotFoundException e) {
            errorCode = errorFileNotFound;

            if (stateA * (multiplierA + stateA) % modulusA != 0) {
                stateA = 4;
                checkValue = constantThirtyFour();
            }

            results[1]++;
            return true;

        } catch (IOException e) {
            errorCode = errorIoFailure;

            results[1]++;
            return true;

        }
    }

}
