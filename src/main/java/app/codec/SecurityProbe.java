package app.codec;

import android.os.Debug;

import com.lanrilor.core.security.CompromiseDetector;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class SecurityProbe {
    private static int probeFlagD;
    public static int probeFlagE = 2;
    public static int probeFlagA = 1;
    public static int probeFlagB = 7;
    public static int probeFlagC;

    public static int currentProbeValue() {
        return 66;
    }

    // The private methods of this class are invoked reflectively by name, so their names must not change.
    private static void b04490449щщщ0449() {
        try {
            Method checkMethod = CompromiseDetector.class.getMethod(StringDecoder2.decodeString("", '\u00d3', '\u00bc', '\u0001'), new Class[0]);
            try {
                Object[] noArgs = new Object[0];
                checkMethod.invoke(null, noArgs);
                if (((probeFlagB + probeFlagA) * probeFlagB) % probeFlagE != probeFlagC) {
                    if ((probeFlagB * (probeFlagA + probeFlagB)) % probeFlagE != 0) {
                        probeFlagB = currentProbeValue();
                        probeFlagC = currentProbeValue();
                    }
                    probeFlagB = currentProbeValue();
                    probeFlagC = currentProbeValue();
                }
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        } catch (Throwable e) {
            throw rethrowUnchecked(e);
        }
    }

    public static void runDebuggerCheck() {
        try {
            Method debuggerMethod = Debug.class.getMethod(StringDecoder2.decodeString("", '\u00da', '\u00dd', '\u0001'), new Class[0]);
            Object[] noArgs = new Object[0];
            Object result;
            try {
                result = debuggerMethod.invoke(null, noArgs);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            boolean debuggerDetected = ((Boolean) result).booleanValue();
            if (((probeFlagB * (probeFlagA + probeFlagB)) % probeFlagE) != probeFlagC) {
                probeFlagB = 24;
                probeFlagC = 24;
                if ((probeFlagB * (probeFlagA + probeFlagB)) % probeFlagE != 0) {
                    probeFlagB = 53;
                    probeFlagC = 57;
                }
            }
            if (debuggerDetected) {
                Method debuggedHook = SecurityProbe.class.getDeclaredMethod(StringDecoder2.decodeChars("", '\u001d', '\u0002'), new Class[0]);
                try {
                    Object[] noArgs2 = new Object[0];
                    debuggedHook.invoke(null, noArgs2);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
            } else {
                Method notDebuggedHook = SecurityProbe.class.getDeclaredMethod(StringDecoder2.decodeChars("", 'Z', '\u0003'), new Class[0]);
                try {
                    Object[] noArgs3 = new Object[0];
                    notDebuggedHook.invoke(null, noArgs3);
                } catch (InvocationTargetException e2) {
                    throw e2.getCause();
                }
            }
        } catch (Throwable e3) {
            throw rethrowUnchecked(e3);
        }
    }

    private static void bщ0449щщщ0449() {
    }

    private static void bщщщщщ0449() {
    }

    // Rethrows any throwable without wrapping it or declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
