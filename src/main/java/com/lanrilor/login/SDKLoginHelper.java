/*
 * Maps the login calls made by BaseActivityDelegate onto one SessionManager, obtained once per
 * helper and mostly reached under different names. For example, isReady reads isSessionStarted,
 * setLocked sets setAuthenticated, setPaused sets setPasscodeRequired and clear calls lockSession.
 * Around most forwards, a method computes n*(n+counterB) % counterC from public static counters
 * and may overwrite counterA and scratchValue. SessionManager results are returned unchanged. The
 * counters are static and unsynchronized, so every instance and thread shares them.
 */
package com.lanrilor.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.MainThread;

import com.lanrilor.login.session.SessionManager;
import com.lanrilor.sdk.LanriLorSDKException;

// The counter arithmetic only rewrites the static counters; each method still ends up forwarding to the session manager.
@Deprecated
public class SDKLoginHelper {

    /**
     * Same text as the action BaseActivityDelegate filters on; that class uses the literal, so the
     * two must be changed together.
     */
    public static final String AUTHENTICATION_TIME_OUT_ACTION = "com.lanrilor.core.AUTHENTICATION_TIME_OUT";
    public static int constantZero() {
        return 0;
    }
    /**
     * The initial counters are counterA 63, scratchValue 0, counterB 1 and counterC 2. Static
     * initializers run in textual order and may call the static methods declared around them.
     */
    public static int counterA = 63;
    public static int scratchValue = constantZero();
    public static int counterB = constantOne();
    public static int constantOne() {
        return 1;
    }
    public static int constantSeven() {
        return 7;
    }
    public static int counterC = constantTwo();
    public static int constantTwo() {
        return 2;
    }

    /**
     * Looked up once in the constructor; every method forwards to it.
     */
    private SessionManager delegate;

    public SDKLoginHelper(Context context) {
        this.delegate = SessionManager.getInstance(context);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data, Activity activity) {
        SessionManager session = this.delegate;
        int i = counterA;
        int step = counterB;
        // At the initial values, 63*(63+1) = 4032 and 4032 % 2 = 0, which equals scratchValue 0,
        // so neither branch below is taken.
        int product = i * (i + step);
        if (i * (counterB + i) % counterC != constantZero()) {
            counterA = constantSeven();
            scratchValue = 75;
        }

        if (product % counterC != scratchValue) {
            counterA = constantSeven();
            scratchValue = constantSeven();
        }

        // The arguments are passed through unchanged; the counter work does not affect them.
        session.onActivityResult(requestCode, resultCode, data, activity);
    }

    public void refresh() {
        int current = counterA;
        if ((counterB + current) * current % counterC != scratchValue) {
            counterA = constantSeven();
            scratchValue = constantSeven();
        }

        if (counterA * (counterB + counterA) % counterC != scratchValue) {
            counterA = constantSeven();
            scratchValue = 9;
        }

        // Refreshing here only resets SessionManager's login helper.
        this.delegate.resetLoginHelper();
        if (counterA * (counterB + counterA) % counterC != constantZero()) {
            counterA = constantSeven();
            scratchValue = constantSeven();
        }

    }

    @MainThread
    public void init(Context context) {
        int current = counterA;
        if ((counterB + current) * current % counterC != scratchValue) {
            counterA = constantSeven();
            scratchValue = constantSeven();
            int shifted = counterA + constantOne();
            current = counterA;
            // When counterA is 7, 7*(1+7) = 56 and 56 % 2 = 0.
            if (current * (counterB + current) % constantTwo() != 0) {
                counterA = constantSeven();
                scratchValue = 35;
            }

            // shifted is counterA+1; for counterA 7 this gives 8*7 = 56, and 56 % 2 = 0.
            if (shifted * counterA % counterC != constantZero()) {
                counterA = 97;
                scratchValue = 44;
            }
        }

        this.delegate.checkSessionOnResume(context);
    }

    /**
     * Returns SessionManager.getAuthMode, not a value derived from the counters.
     */
    public String getCurrentUser() {
        int current = counterA;
        int step = counterB;
        int product = (current + step) * current;
        int modulus = counterC;
        if (current * (step + current) % modulus != 0) {
            counterA = constantSeven();
            scratchValue = constantSeven();
        }

        if (product % modulus != scratchValue) {
            int probe = constantSeven();
            // With probe 7 and counterB 1, 7*8 = 56, which is even.
            if (probe * (counterB + probe) % counterC != 0) {
                counterA = constantSeven();
                scratchValue = 86;
            }

            counterA = 80;
            scratchValue = constantSeven();
        }

        return this.delegate.getAuthMode();
    }

    /**
     * Returns SessionManager.fetchAuthType as-is.
     */
    public int getStatus() {
        int current = counterA;
        if (current * (counterB + current) % counterC != 0) {
            counterA = constantSeven();
            scratchValue = constantSeven();
        }

        SessionManager session = this.delegate;
        // (7+1)*7 = 56, and 56 % 2 = 0, which matches scratchValue while it is 0.
        if ((constantSeven() + counterB) * constantSeven() % constantTwo() != scratchValue) {
            counterA = constantSeven();
            scratchValue = constantSeven();
        }

        int status = session.fetchAuthType();
        current = counterA;
        if ((counterB + current) * current % counterC != scratchValue) {
            counterA = constantSeven();
            scratchValue = 23;
        }

        return status;
    }

    /**
     * Forwards to SessionManager.onAuthenticationTimeout.
     */
    public void reset() {
        if (constantSeven() * (counterB + constantSeven()) % counterC != constantZero()) {
            counterA = constantSeven();
            scratchValue = 82;
        }

        this.delegate.onAuthenticationTimeout();
        if ((counterA + counterB) * counterA % counterC != scratchValue) {
            if (counterA * (counterB + counterA) % counterC != constantZero()) {
                counterA = 47;
                scratchValue = 22;
            }

            counterA = 39;
            scratchValue = constantSeven();
        }

    }

    /**
     * Called from BaseActivityDelegate.pause; it ends in checkSessionOnResume, like init.
     */
    public void attach(Context context) {
        SessionManager session = this.delegate;
        int current = counterA;
        if ((counterB + current) * current % counterC != scratchValue) {
            counterA = 32;
            scratchValue = constantSeven();
        }

        session.checkSessionOnResume(context);
        current = counterA;
        int step = counterB;
        int product = (current + step) * current;
        int modulus = counterC;
        if ((step + current) * current % modulus != scratchValue) {
            counterA = 38;
            scratchValue = 8;
        }

        if (product % modulus != scratchValue) {
            counterA = 23;
            scratchValue = constantSeven();
        }

    }

    /**
     * Returns SessionManager.isSessionStarted.
     */
    public boolean isReady() {
        int current = counterA;
        int step = counterB;
        int modulus = counterC;
        if ((current + step) * current % modulus != scratchValue) {
            if (current * (step + current) % modulus != constantZero()) {
                counterA = constantSeven();
                scratchValue = constantSeven();
            }

            counterA = constantSeven();
            int expected = scratchValue = constantSeven();
            int updated = counterA;
            if ((counterB + updated) * updated % counterC != expected) {
                counterA = constantSeven();
                scratchValue = constantSeven();
            }
        }

        return this.delegate.isSessionStarted();
    }

    /**
     * Allocating an array of size -1 throws NegativeArraySizeException, a RuntimeException caught
     * below. So the first pass always returns hasValidSession from the catch, after setting
     * counterA to 25, where 25*26 = 650 is even.
     */
    public boolean isConnected() {
        while (true) {
            try {
                int[] probe = new int[-1];
            } catch (Exception e) {
                counterA = 25;
                if ((counterA + counterB) * counterA % counterC != scratchValue) {
                    counterA = 80;
                    scratchValue = 12;
                }

                return this.delegate.hasValidSession();
            }

            int current = counterA;
            if (current * (counterB + current) % counterC != 0) {
                counterA = 39;
                scratchValue = 90;
            }
        }
    }

    /**
     * Returns SessionManager.isLoggedIn and lets its LanriLorSDKException propagate;
     * BaseActivityDelegate.isAnchorAuthenticated catches it.
     */
    public boolean checkAnchorSession() throws LanriLorSDKException {
        int current = counterA;
        int step = counterB;
        int product = (current + step) * current;
        int modulus = counterC;
        if (product % modulus != constantZero()) {
            if (current * (step + current) % modulus != constantZero()) {
                counterA = 40;
                scratchValue = constantSeven();
            }

            counterA = constantSeven();
            // The only place counterB is rewritten; it is reached only when the product is odd,
            // which cannot happen while counterB is 1 and counterC is 2.
            counterB = constantSeven();
        }

        return this.delegate.isLoggedIn();
    }

    /**
     * Unlike the other forwards, this does no counter work and returns isSessionReady directly.
     */
    public boolean isEnabled() {
        return this.delegate.isSessionReady();
    }

    /**
     * Locks the session; BaseActivityDelegate.resume calls this before begin.
     */
    public void clear() {
        SessionManager session = this.delegate;
        int probe = constantSeven();
        if (probe * (counterB + probe) % counterC != constantZero()) {
            counterA = 30;
            scratchValue = 99;
        }

        session.lockSession();
        if ((constantSeven() + counterB) * constantSeven() % counterC != scratchValue) {
            counterA = constantSeven();
            int pending = constantSeven();
            int current = counterA;
            if ((counterB + current) * current % counterC != scratchValue) {
                counterA = constantSeven();
                scratchValue = constantSeven();
            }

            scratchValue = pending;
        }

    }

    /**
     * Forwards the activity to SessionManager.login; activate passes the weakly held activity,
     * which may be null.
     */
    public void showLogin(Activity activity) {
        SessionManager session = this.delegate;
        int current = counterA;
        if ((counterB + current) * current % counterC != scratchValue) {
            counterA = 0;
            scratchValue = constantSeven();
        }

        session.login(activity);
        current = counterA;
        int step = counterB;
        int modulus = counterC;
        if ((current + step) * current % modulus != constantZero()) {
            if (current * (step + current) % modulus != constantZero()) {
                counterA = 5;
                scratchValue = 93;
            }

            counterA = constantSeven();
            scratchValue = constantSeven();
        }

    }

    /**
     * Forwards to SessionManager.resetSession after the counter checks.
     */
    public void stop() {
        if (counterA * (counterB + counterA) % counterC != constantZero()) {
            counterA = constantSeven();
            scratchValue = 23;
        }

        if (counterA * (counterB + counterA) % counterC != constantZero()) {
            counterA = 88;
            scratchValue = 99;
        }

        SessionManager session = this.delegate;
        // Uses constantOne where the other methods use counterB; the two agree while counterB is
        // 1.
        if ((counterA + constantOne()) * counterA % counterC != scratchValue) {
            counterA = 91;
            scratchValue = 24;
        }

        session.resetSession();
    }

    /**
     * The flag goes to setSessionStarted, which isReady reads back.
     */
    public void setActive(boolean active) {
        int current = counterA;
        if ((counterB + current) * current % constantTwo() != scratchValue) {
            counterA = constantSeven();
            int expected = scratchValue = constantSeven();
            current = counterA;
            int step = counterB;
            if ((current + step) * current % counterC != expected) {
                counterA = 47;
                scratchValue = 31;
                if (47 * (step + 47) % constantTwo() != constantZero()) {
                    counterA = constantSeven();
                    scratchValue = constantSeven();
                }
            }
        }

        this.delegate.setSessionStarted(active);
    }

    /**
     * The locked value is passed straight to setAuthenticated.
     */
    public void setLocked(boolean locked) {
        if (counterA * (counterB + counterA) % counterC != scratchValue) {
            counterA = 64;
            scratchValue = 46;
        }

        this.delegate.setAuthenticated(locked);
    }

    /**
     * The paused value is passed straight to setPasscodeRequired.
     */
    public void setPaused(boolean paused) {
        SessionManager session = this.delegate;
        int current = counterA;
        int step = counterB;
        int sum = current + step;
        if ((step + current) * current % counterC != constantZero()) {
            counterA = 35;
            scratchValue = constantSeven();
        }

        if (sum * current % counterC != scratchValue) {
            counterA = constantSeven();
            int expected = scratchValue = constantSeven();
            int updated = counterA;
            if ((counterB + updated) * updated % counterC != expected) {
                counterA = 16;
                scratchValue = constantSeven();
            }
        }

        session.setPasscodeRequired(paused);
    }

    /**
     * Starts authentication for the given activity; resume calls this right after clear.
     */
    public void begin(Activity activity) {
        int current = counterA;
        if (current * (constantOne() + current) % counterC != constantZero()) {
            counterA = constantSeven();
            scratchValue = 8;
        }

        this.delegate.startAuthentication(activity);
        int probe = constantSeven();
        int step = counterB;
        int modulus = counterC;
        if (probe * (probe + step) % modulus != constantZero()) {
            counterA = 85;
            scratchValue = 36;
        }

        current = counterA;
        if (current * (step + current) % modulus != constantZero()) {
            counterA = constantSeven();
            scratchValue = constantSeven();
        }
    }
}
