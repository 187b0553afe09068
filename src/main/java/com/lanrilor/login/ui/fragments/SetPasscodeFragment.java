/*
 * Runs a two-step passcode entry: the user types a new passcode, then confirms it, with a
 * ViewSwitcher flipping between the two input fields. The attached activity acts as host and is
 * captured in onAttach, because setupViews reads its policy mode and the text watchers call it to
 * validate each edit and to word hints. Both the action button and the keyboard's next action go
 * through advance(), which either moves to the confirm step or asks the host to change the
 * passcode. On a rejected change, advance() clears both fields and showRetry() returns to the
 * create step with the host's message. The instance is retained, so the flags set in newInstance
 * survive activity recreation.
 */
package com.lanrilor.login.ui.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.lanrilor.core.R;
import com.lanrilor.crypto.keyderivation.SecureBuffers;
import com.lanrilor.login.ui.view.LoginScreen;
import com.lanrilor.simplifiedenrollment.views.AWInputField;
import com.lanrilor.simplifiedenrollment.views.AWNextActionView;
import com.lanrilor.util.ArrayUtils;

import java.util.Arrays;

public class SetPasscodeFragment extends BrandedFragment implements View.OnClickListener, AWInputField.NextActionListener {
    private static final String TAG = "SDKSetPasscodeFragment";
    private ViewSwitcher switcher;
    private AWInputField createField;
    private AWInputField confirmField;
    private boolean showFooter;
    /**
     * Assigned in onAttach, which runs before the view is created. Every watcher and advance()
     * depend on it being non-null.
     */
    private LoginScreen passcodeHost;
    private boolean isFirstTime;

    /**
     * Runs on every edit of the confirm field. The action is shown only when the confirm text
     * equals the create text and the host accepts it (result 10).
     */
    private TextWatcher confirmWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable field) {
            char[] newPass = SecureBuffers.registerEditable(field, 101);
            // The visibility toggle is offered only while there is text to reveal.
            if (!ArrayUtils.isEmptyChars(newPass)) {
                confirmField.setPasswordVisibilityToggleEnabled(true);

            } else {
                confirmField.setPasswordVisibilityToggleEnabled(false);
            }
            // An empty confirm field resets its hint and hides the action without comparing, so
            // clearing the field never shows a mismatch.
            if (ArrayUtils.isEmptyChars(newPass)) {
                confirmField.setHint(getString(R.string.awsdk_confirm_passcode));
                actionView.setVisibility(View.INVISIBLE);
                return;
            }

            char[] previousPass = SecureBuffers.registerEditable(createField.getText(), 101);
            // Both checks are needed. For example, with "1234" in both fields but a result other
            // than 10, the passcode is refused and the must-match hint is shown. With "1234"
            // against "1243", Arrays.equals fails before the host is asked.
            boolean match = Arrays.equals(previousPass, newPass) && passcodeHost.checkPasscode(newPass) == 10;
            if (match) {
                confirmField.setHint(getString(R.string.awsdk_match));
                actionView.setAction(getString(R.string.awsdk_confirm));
                actionView.setVisibility(View.VISIBLE);
            } else {
                confirmField.setHint(getString(R.string.awsdk_must_match));
                actionView.setVisibility(View.INVISIBLE);
            }
        }
    };

    /**
     * Runs on every edit of the create field. The host's result decides both the hint and whether
     * the action may be pressed.
     */
    private TextWatcher createWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable field) {
            char[] newPass = SecureBuffers.registerEditable(field, 101);
            // a result of 10 means the passcode is accepted
            int code = passcodeHost.checkPasscode(newPass);
            // Three independent checks run in order. Empty text restores the default hint and
            // hides the action. Non-empty text with result 10 shows the "works" hint and the
            // action. Any other non-empty result replaces the hint with the host's message for
            // that code and keeps the action hidden. The host is queried even for empty text.
            if (!ArrayUtils.isEmptyChars(newPass)) {
                createField.setPasswordVisibilityToggleEnabled(true);
            } else {
                createField.setPasswordVisibilityToggleEnabled(false);
                createField.setHint(getString(R.string.awsdk_create_passcode));
            }
            if (!ArrayUtils.isEmptyChars(newPass) && code == 10) {
                createField.setHint(getString(R.string.awsdk_works));
                actionView.setVisibility(View.VISIBLE);
            } else {
                actionView.setVisibility(View.INVISIBLE);
            }
            if (!ArrayUtils.isEmptyChars(newPass) && code != 10) {
                createField.setHint(passcodeHost.getMessage(code));
                actionView.setVisibility(View.INVISIBLE);
            }
        }
    };

    /**
     * Needs passcodeHost to be set already, because the input mode comes from its policy mode.
     */
    private void setupViews(View baseView) {
        actionView = (AWNextActionView) baseView.findViewById(R.id.awsdk_action_view);
        actionView.setOnClickListener(this);

        createField = (AWInputField) baseView.findViewById(R.id.awsdk_first);
        createField.setHint(getString(R.string.awsdk_create_passcode));
        createField.setContentDescription(getString(R.string.awsdk_create_passcode));
        createField.setMaxLength(513);
        androidx.core.view.ViewCompat.setImportantForAutofill(createField, View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        confirmField = (AWInputField) baseView.findViewById(R.id.awsdk_second);
        FrameLayout.LayoutParams createflayoutParams = (FrameLayout.LayoutParams) confirmField.getLayoutParams();
        createflayoutParams.setMargins(0, 0, 0, 0);
        confirmField.setLayoutParams(createflayoutParams);

        confirmField.setHint(getString(R.string.awsdk_confirm_passcode));
        confirmField.setContentDescription(getString(R.string.awsdk_confirm_passcode));
        androidx.core.view.ViewCompat.setImportantForAutofill(confirmField, View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        confirmField.addTextChangedListener(confirmWatcher);
        confirmField.setMaxLength(513);
        switcher = (ViewSwitcher) baseView.findViewById(R.id.awsdk_switcher);

        // Mode 1 makes both fields numeric and mode 2 makes them alphanumeric. Any other value
        // leaves the fields' existing input mode unchanged.
        int passcodeMode = passcodeHost.getPolicyMode();
        if (passcodeMode == 1) {
            createField.setInputMode((AWInputField.INPUT_MODE.PASSWORD_NUMERIC));
            confirmField.setInputMode((AWInputField.INPUT_MODE.PASSWORD_NUMERIC));
        } else if (passcodeMode == 2) {
            createField.setInputMode((AWInputField.INPUT_MODE.PASSWORD_ALPHA_NUMERIC));
            confirmField.setInputMode((AWInputField.INPUT_MODE.PASSWORD_ALPHA_NUMERIC));
        }
        createField.addTextChangedListener(createWatcher);
        // The keyboard's next action is routed to onNextAction, so it follows the same path
        // through advance() as a tap on the action view.
        createField.setOnEditorActionListener(new AWInputField.NextActionEditorListener(this, actionView));
        confirmField.addTextChangedListener(confirmWatcher);
        confirmField.setOnEditorActionListener(new AWInputField.NextActionEditorListener(this, actionView));
    }

    /**
     * The flags are stored only in fields, not in arguments, so they survive recreation only
     * because onCreate retains the instance.
     */
    public static SetPasscodeFragment newInstance(boolean isFirstTime, boolean showFooter) {
        SetPasscodeFragment fragment = new SetPasscodeFragment();
        fragment.showFooter = showFooter;
        fragment.isFirstTime = isFirstTime;
        return fragment;
    }

    /**
     * Which step runs depends on the child the switcher shows. On the create step, the action
     * stays hidden after the flip until the confirm watcher finds a match.
     */
    private void advance() {
        if (switcher.getCurrentView() == createField) {
            switcher.showNext();
            actionView.setVisibility(View.INVISIBLE);
            confirmField.setHint(getString(R.string.awsdk_confirm_passcode));
            confirmField.requestFocus();
        } else if (switcher.getCurrentView() == confirmField) {
            int code = comparePasscodes();
            // On acceptance, only the progress indicator is shown. Nothing here moves the screen
            // further.
            if (code == 10) {
                actionView.showProgress(true);
            } else {
                String message = passcodeHost.getMessage(code);
                // Clearing the fields fires both watchers, which reset the hints. showRetry() is
                // called afterwards so that its message replaces the create hint the watcher just
                // set.
                createField.getEditText().setText(null);
                confirmField.getEditText().setText(null);
                // The switcher returns to the create field here, so the message appears as its
                // hint.
                showRetry(message);
                createField.requestFocus();
            }
        }
    }

    /**
     * The create field's text is passed first and the confirm field's second. The host's return
     * code uses the same scale, where 10 means accepted.
     */
    private int comparePasscodes() {
        Editable newEditable = createField.getText();
        char[] newPass = SecureBuffers.registerEditable(newEditable, 101);
        char[] oldPass = SecureBuffers.registerEditable(confirmField.getText(), 101);
        return passcodeHost.changePasscode(newPass, oldPass);
    }

    /**
     * Also callable from outside. The cast assumes each switcher child is an AWInputField. The
     * action view is reset to its hidden, non-progress "next" state, ready for a fresh attempt.
     */
    public void showRetry(String message) {
        if (switcher.getCurrentView() == confirmField) {
            switcher.showPrevious();
        }
        ((AWInputField) switcher.getCurrentView()).setHint(message);
        actionView.setVisibility(View.INVISIBLE);
        actionView.showProgress(false);
        actionView.setAction(getString(R.string.awsdk_next));
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof PasscodeHost || activity instanceof LoginScreen) {
            passcodeHost = (LoginScreen) activity;
        } else {
            throw new IllegalArgumentException();
        }
    }

    @Override
    public void onClick(View viewx) {
        advance();
    }

    @Override
    public void onNextAction(TextView textView) {
        advance();
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        // Keeps this instance across activity recreation, so passcodeHost and the newInstance
        // flags stay in place.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        return inflater.inflate(R.layout.awsdk_login_fragment_set_passcode, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Views are wired only when the host is ready; otherwise createField stays null and the
        // focus request below is skipped.
        if (((PasscodeHost) getActivity()).isSdkActive()) {
            setupViews(view);
        }
        // The shared footer is shown or removed on every view creation according to the flag from
        // newInstance.
        if (!showFooter) {
            view.findViewById(R.id.shared_passcode_footer).setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.shared_passcode_footer).setVisibility(View.VISIBLE);
        }
        if (createField != null) {
            ((View) createField.getParent()).requestFocus();
        }
    }


}
