package com.mideria.mcm;

import android.content.Context;

import java.util.Arrays;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The thread side of a MyID workflow: the engine (MCMEngine) runs a workflow and asks the host
 * application for input; the host's dialogs hand the input back through this object, and the
 * engine's events arrive here as posted messages.
 */
public class HostThread {

    /** How the engine was started. */
    public enum Mode {
        eProvisionMode,
        eCollectMode,
        eUnlockMode
    }

    /** What the selection and security question dialogs return to the waiting host. */
    public final class PromptResult {
        public void setSelectedOption(int option) {
            host.selectedOption = option;
        }

        public void setSecurityQuestions(String[] answers) {
            host.securityQuestions.clear();
            host.securityQuestions.addAll(Arrays.asList(answers));
        }
    }

    private static volatile boolean initialised;
    private static volatile boolean managed;

    private final Context context;
    private final HostApplication host;
    private final PromptResult promptResult = new PromptResult();
    private String presetAnswer;
    private String alternatePresetAnswer;
    private WorkflowState lastMessage = WorkflowState.eMaxEvents;
    private String lastInfo;

    public HostThread(Context context, HostApplication host) {
        this.context = context.getApplicationContext();
        this.host = host;
    }

    public Context getContext() {
        return context;
    }

    public HostApplication getHost() {
        return host;
    }

    /** Whether the engine has finished initialising with its server. */
    public static boolean isInitialised() {
        return initialised;
    }

    /** Whether the device is managed by a MyID server. */
    public static boolean isManaged() {
        return managed;
    }

    static void setInitialised(boolean isInitialised, boolean isManaged) {
        initialised = isInitialised;
        managed = isManaged;
    }

    public WorkflowState getWorkflowState() {
        return HostThreadWrapper.getInstance().getWorkflowProperties().getState();
    }

    public PromptResult getPromptResult() {
        return promptResult;
    }

    /** The host application blocks on itself while a dialog collects input; unlock resumes it. */
    public HostApplication getLock() {
        return host;
    }

    public void unlock() {
        host.unlock();
    }

    public void postMessage(WorkflowState message, String info) {
        postMessage(message, info, null, null);
    }

    public void postMessage(WorkflowState message, String info, String detail, String extra) {
        synchronized (this) {
            lastMessage = message;
            lastInfo = info;
        }
        MCMEngine.post(this, message, info, detail, extra);
    }

    public synchronized WorkflowState getLastMessage() {
        return lastMessage;
    }

    public synchronized String getLastInfo() {
        return lastInfo;
    }

    public void setPresetAnswers(String answer, String alternateAnswer) {
        presetAnswer = answer;
        alternatePresetAnswer = alternateAnswer;
    }

    public String getPresetAnswer() {
        return presetAnswer;
    }

    public String getAlternatePresetAnswer() {
        return alternatePresetAnswer;
    }

    public String getAppVersion() {
        return HostThreadWrapper.getInstance().getWorkflowProperties().getVersionSummary();
    }

    public void collectUpdates(String parameter) {
        MCMEngine.run(this, Mode.eCollectMode, parameter);
    }

    public void recoverHolder() {
        MCMEngine.run(this, Mode.eUnlockMode, "recover");
    }

    /** The engine's translation of a text id, or null when the server sent none. */
    public String getTranslation(String key) {
        return MCMEngine.translation(key);
    }

    /**
     * Checks a PIN against a PIN policy (&lt;PinPolicy&gt; with Min, Max, and the optional
     * minimum counts MinNumeric, MinLower, MinUpper, MinSpecial and the maximum runs
     * MaxSequential, MaxRepeated). Each result array gets its rule's outcome in element 0.
     */
    public static boolean doesPINMeetPolicy(String policyXml, String pin, String confirmPin, boolean[] pinMatch,
                                            boolean[] enoughNumerics, boolean[] enoughLowerCase, boolean[] enoughUpperCase,
                                            boolean[] enoughSpecialCharacters, boolean[] lengthValid,
                                            boolean[] withinSequentialNumbersLimit, boolean[] withinRepeatNumbersLimit) {
        int numerics = 0, lower = 0, upper = 0, specials = 0, longestRun = 1, longestRepeat = 1, run = 1, repeat = 1;
        for (int i = 0; i < pin.length(); i++) {
            char c = pin.charAt(i);
            if (Character.isDigit(c)) {
                numerics++;
            } else if (Character.isLowerCase(c)) {
                lower++;
            } else if (Character.isUpperCase(c)) {
                upper++;
            } else {
                specials++;
            }
            if (i > 0) {
                char previous = pin.charAt(i - 1);
                run = Character.isDigit(c) && Character.isDigit(previous) && Math.abs(c - previous) == 1 ? run + 1 : 1;
                repeat = c == previous ? repeat + 1 : 1;
                longestRun = Math.max(longestRun, run);
                longestRepeat = Math.max(longestRepeat, repeat);
            }
        }
        pinMatch[0] = pin.equals(confirmPin);
        enoughNumerics[0] = numerics >= policyValue(policyXml, "MinNumeric", 0);
        enoughLowerCase[0] = lower >= policyValue(policyXml, "MinLower", 0);
        enoughUpperCase[0] = upper >= policyValue(policyXml, "MinUpper", 0);
        enoughSpecialCharacters[0] = specials >= policyValue(policyXml, "MinSpecial", 0);
        lengthValid[0] = pin.length() >= policyValue(policyXml, "Min", 4) && pin.length() <= policyValue(policyXml, "Max", Integer.MAX_VALUE);
        withinSequentialNumbersLimit[0] = longestRun <= policyValue(policyXml, "MaxSequential", Integer.MAX_VALUE);
        withinRepeatNumbersLimit[0] = longestRepeat <= policyValue(policyXml, "MaxRepeated", Integer.MAX_VALUE);
        return pinMatch[0] && enoughNumerics[0] && enoughLowerCase[0] && enoughUpperCase[0] && enoughSpecialCharacters[0]
                && lengthValid[0] && withinSequentialNumbersLimit[0] && withinRepeatNumbersLimit[0];
    }

    private static int policyValue(String policyXml, String element, int defaultValue) {
        if (policyXml == null) {
            return defaultValue;
        }
        Matcher matcher = Pattern.compile("<" + element + ">\\s*(\\d+)\\s*</" + element + ">",
                Pattern.CASE_INSENSITIVE).matcher(policyXml);
        return matcher.find() ? Integer.parseInt(matcher.group(1)) : defaultValue;
    }

    @Override
    public String toString() {
        return String.format(Locale.ROOT, "HostThread[%s]", getWorkflowState());
    }
}
