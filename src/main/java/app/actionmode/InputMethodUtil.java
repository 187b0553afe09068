package app.actionmode;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.provider.Settings.Secure;
import android.text.TextUtils;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.Nullable;

import java.util.List;

public class InputMethodUtil {

    private static final int SYSTEM_FLAGS_MASK = ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP;

    /**
     * Fetches the current input method.
     *
     * @param context the context to use.
     * @return a holder for the current input method, or null if it can't be found among the enabled ones.
     */
    @Nullable
    public static InputMethodInfoHolder getDefaultInputMethod(Context context) {
        // The setting holds a component name of the form package/service, so only the part before
        // the slash is matched. Returns null when the setting is unset or when that package is not
        // among the enabled input methods.
        String defaultInputMethod = Secure.getString(context.getContentResolver(), Secure.DEFAULT_INPUT_METHOD);
        if (TextUtils.isEmpty(defaultInputMethod)) {
            return null;
        }
        // Matching is by package only. If a package enables several input methods, the first one
        // in list order is returned.
        String defaultInputMethodPackageName = defaultInputMethod.split("/")[0];
        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        List<InputMethodInfo> enabledInputMethods = inputMethodManager.getEnabledInputMethodList();
        for (InputMethodInfo info : enabledInputMethods) {
            if (info.getPackageName().equals(defaultInputMethodPackageName)) {
                return new InputMethodInfoHolder(info);
            }
        }
        return null;
    }

    /**
     * @param context the context to use.
     * @return true if an enabled input method belongs to an app without the system flags.
     */
    public static boolean hasEnabledSystemInputMethod(Context context) {
        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        List<InputMethodInfo> inputMethodInfoList = inputMethodManager.getEnabledInputMethodList();
        for (InputMethodInfo inputMethodInfo : inputMethodInfoList) {
            if (isNonSystemInputMethod(inputMethodInfo)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @param context the context to use.
     * @return true if an installed input method belongs to an app without the system flags.
     */
    public static boolean hasInstalledSystemInputMethod(Context context) {
        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        List<InputMethodInfo> inputMethodInfoList = inputMethodManager.getInputMethodList();
        for (InputMethodInfo inputMethodInfo : inputMethodInfoList) {
            if (isNonSystemInputMethod(inputMethodInfo)) {
                return true;
            }
        }
        return false;
    }

    // True when none of the system flags are set on the input method's app.
    private static boolean isNonSystemInputMethod(InputMethodInfo inputMethodInfo) {
        // An updated system app carries FLAG_UPDATED_SYSTEM_APP, so both flags are masked. A
        // method with either flag counts as a system app here and yields false.
        return (inputMethodInfo.getServiceInfo().applicationInfo.flags & SYSTEM_FLAGS_MASK) == 0;
    }

    public static class InputMethodInfoHolder {
        private final boolean nonSystemInputMethod;
        private final String packageName;

        private InputMethodInfoHolder(InputMethodInfo inputMethodInfo) {
            // Holds the result of isNonSystemInputMethod, so isSystem() is true for a
            // non-system app.
            nonSystemInputMethod = isNonSystemInputMethod(inputMethodInfo);
            packageName = inputMethodInfo.getPackageName();
        }

        public String getPackageName() {
            return packageName;
        }

        public boolean isSystem() {
            return this.nonSystemInputMethod;
        }
    }
}
