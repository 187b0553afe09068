/*
 * Call order matters: onAttach captures the host and its listener, and onViewCreated builds
 * pinManager before setupViews, because setupViews and the watchers call into it. The switcher's
 * first page holds the old-PIN field and its next page holds the new and confirm fields; a
 * non-reset start skips straight to the next page. The Next button (routed by the focused field)
 * and the keyboard's Done or Next action both go through submitPin. Old-PIN submits call verifyPin
 * and confirm submits call changePin, and the policy answers through onVerifyResult and
 * onChangeResult. currentPin, from the arguments or from a successful verify, is the old PIN
 * passed to changePin.
 */
package com.bradaria.pivd.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;

import com.lanrilor.crypto.keyderivation.SecureBuffers;
import com.lanrilor.util.ArrayUtils;
import com.google.android.material.textfield.TextInputLayout;
import com.bradaria.pivd.R;
import com.bradaria.pivd.pin.DefaultPinPolicy;
import com.bradaria.pivd.pin.EntrustPinPolicy;
import com.bradaria.pivd.pin.PinPolicy;
import com.bradaria.pivd.pin.PinPolicyCallback;
import com.bradaria.pivd.views.NextLoadingButton;

import java.lang.ref.WeakReference;
import java.util.Arrays;

/**
 * Collects an old PIN (when resetting), then a new PIN and its confirmation, and reports the new
 * PIN to the host activity. PIN rules and the verify and change steps are delegated to the
 * PinPolicy chosen from the provider index.
 */
public class SetPinFragment extends Fragment implements PinPolicyCallback, View.OnClickListener,
      TextView.OnEditorActionListener {

   private TextInputLayout oldPinLayout = null;
   private TextInputLayout createPinLayout = null;
   private TextInputLayout confirmPinLayout = null;
   /**
    * onVerifyResult compares its current child with oldPinLayout to tell whether the old-PIN page
    * is still showing.
    */
   private ViewSwitcher layoutSwitcher = null;
   private NextLoadingButton nextButton = null;
   private AppCompatTextView suggestionText = null;

   /**
    * Captured in onAttach; onViewCreated takes its application context to build the PIN policy.
    */
   private Activity activity = null;
   private SetPinListener setPinListener = null;
   /**
    * Null until onViewCreated, so neither setupViews nor any watcher may run before it is
    * assigned.
    */
   private PinPolicy pinManager;

   /**
    * Old PIN handed to changePin: taken from the arguments when non-empty, or replaced by the
    * verified PIN in onVerifyResult; stays null when neither happens, as in the activation flow,
    * which passes null.
    */
   private char[] currentPin;

   /**
    * Enables Next only while the old-PIN field has text and clears its error on every edit, so a
    * rejected PIN's message disappears as soon as the user types.
    */
   private TextWatcher oldPinWatcher = new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
         /* Purposely left blank. */
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
         /* Purposely left blank. */
      }

      @Override
      public void afterTextChanged(Editable s) {
         if (!TextUtils.isEmpty(s)) {
            oldPinLayout.setPasswordVisibilityToggleEnabled(true);
            nextButton.setEnabled(true);
         } else {
            oldPinLayout.setPasswordVisibilityToggleEnabled(false);
            nextButton.setEnabled(false);
         }
         oldPinLayout.setError(null);
      }
   };

   /**
    * Re-checks the candidate PIN on every keystroke: the requirements text is rebuilt from the
    * current contents, and Next is enabled only when meetsAllRules passes.
    */
   private TextWatcher createPinWatcher = new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
         /* Purposely left blank. */
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
         /* Purposely left blank. */
      }

      @Override
      public void afterTextChanged(Editable s) {
         if (!TextUtils.isEmpty(s)) {
            createPinLayout.setPasswordVisibilityToggleEnabled(true);
            // Reads the field into a char array through SecureBuffers rather than a String.
            char[] buff = SecureBuffers.registerEditable(s, 100);
            suggestionText.setText(pinManager.buildRequirementsText(buff));
            if (pinManager.meetsAllRules(buff)) {
               nextButton.setEnabled(true);
            } else {
               nextButton.setEnabled(false);
            }
         } else {
            suggestionText.setText(pinManager.buildRequirementsText(new char[0]));
            createPinLayout.setPasswordVisibilityToggleEnabled(false);
            nextButton.setEnabled(false);
         }
         createPinLayout.setError(null);
         // The confirm error is cleared too, because editing the new PIN makes an earlier mismatch
         // message stale.
         confirmPinLayout.setError(null);
      }
   };

   /**
    * Only emptiness is checked here; whether the two PINs match is decided when the PIN is
    * submitted.
    */
   private TextWatcher confirmPinWatcher = new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
         /* Purposely left blank. */
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
         /* Purposely left blank. */
      }

      @Override
      public void afterTextChanged(Editable s) {
         if (!TextUtils.isEmpty(s)) {
            confirmPinLayout.setPasswordVisibilityToggleEnabled(true);
            nextButton.setEnabled(true);
         } else {
            confirmPinLayout.setPasswordVisibilityToggleEnabled(false);
            nextButton.setEnabled(false);
         }
         confirmPinLayout.setError(null);
      }
   };

   /**
    * Looks up and configures the switcher, Next button, three PIN fields and requirements text,
    * then applies the starting page from the arguments.
    */
   private void setupViews(@NonNull View v) {

      layoutSwitcher = (ViewSwitcher) v.findViewById(R.id.layout_switcher);

      /* Create the next button. */
      nextButton = (NextLoadingButton) v.findViewById(R.id.next_loading_button);
      nextButton.setOnClickListener(this);
      nextButton.setEnabled(false);

      /* Create views for the layout. */
      oldPinLayout = (TextInputLayout) v.findViewById(R.id.old_passcode);
      oldPinLayout.setHint(getString(R.string.old_pin));
      oldPinLayout.setContentDescription(getString(R.string.old_pin));
      limitInputLength(oldPinLayout.getEditText());
      androidx.core.view.ViewCompat.setImportantForAutofill(oldPinLayout, 8);
      oldPinLayout.requestFocus();

      createPinLayout = (TextInputLayout) v.findViewById(R.id.create_passcode);
      createPinLayout.setHint(getString(R.string.pivd_create_pin));
      createPinLayout.setContentDescription(getString(R.string.pivd_create_pin));
      limitInputLength(createPinLayout.getEditText());
      androidx.core.view.ViewCompat.setImportantForAutofill(createPinLayout, 8);

      confirmPinLayout = (TextInputLayout) v.findViewById(R.id.confirm_passcode);
      confirmPinLayout.setHint(getString(R.string.pivd_confirm_pin));
      confirmPinLayout.setContentDescription(getString(R.string.pivd_confirm_pin));
      // Confirm stays disabled until a submitted new PIN passes the policy in submitPin.
      confirmPinLayout.setEnabled(false);
      limitInputLength(confirmPinLayout.getEditText());
      androidx.core.view.ViewCompat.setImportantForAutofill(confirmPinLayout, 8);

      // The policy decides the keyboard type for all three fields at once, numeric or text, always
      // with password masking.
      if (pinManager.canUseNumericKeyboard()) {
         oldPinLayout.getEditText().setInputType(
               InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
         createPinLayout.getEditText().setInputType(
               InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
         confirmPinLayout.getEditText().setInputType(
               InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
      } else {
         oldPinLayout.getEditText().setInputType(
               InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
         createPinLayout.getEditText().setInputType(
               InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
         confirmPinLayout.getEditText().setInputType(
               InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
      }

      suggestionText = (AppCompatTextView) v.findViewById(R.id.pin_suggestion_text);
      suggestionText.setText(pinManager.buildRequirementsText(new char[0]));

      oldPinLayout.getEditText().addTextChangedListener(oldPinWatcher);
      oldPinLayout.getEditText().setOnEditorActionListener(this);

      createPinLayout.getEditText().addTextChangedListener(createPinWatcher);
      createPinLayout.getEditText().setOnEditorActionListener(this);

      confirmPinLayout.getEditText().addTextChangedListener(confirmPinWatcher);
      confirmPinLayout.getEditText().setOnEditorActionListener(this);

      // Without arguments the old-PIN page stays up, which is the reset layout; ResetPin false
      // moves to the new-PIN page.
      if (getArguments() != null) {
         if (!getArguments().getBoolean("ResetPin")) {
            layoutSwitcher.showNext();
            createPinLayout.requestFocus();
         }

         // An empty or missing CurrentPin leaves currentPin untouched, so a null from newInstance
         // stays null.
         if (!ArrayUtils.isEmptyChars(getArguments().getCharArray("CurrentPin"))) {
            currentPin = getArguments().getCharArray("CurrentPin");
         }
      }
   }

   /**
    * The argument keys are read back in onViewCreated and setupViews. Index 1 selects the
    * alternate policy and any other value the default one; resetPin false skips the old-PIN page.
    */
   public static SetPinFragment newInstance(int providerIndex, boolean resetPin, char[] currentPin) {
      SetPinFragment setPinFragment = new SetPinFragment();
      Bundle args = new Bundle(3);
      args.putInt("ProviderType", providerIndex);
      args.putBoolean("ResetPin", resetPin);
      args.putCharArray("CurrentPin", currentPin);
      setPinFragment.setArguments(args);
      return setPinFragment;
   }

   /**
    * Returns true when view is one of the three PIN fields so the editor action counts as handled,
    * and false for any other view. A valid new PIN only unlocks and focuses the confirm field. The
    * confirm step re-reads and re-validates the new PIN, because it may have been edited after
    * unlocking, and calls changePin only when both non-empty values match. Loading is stopped on
    * every local error; after verifyPin or changePin it is left to the result callbacks.
    */
   private boolean submitPin(@NonNull TextView view) {
      if (view == oldPinLayout.getEditText()) {
         char[] buff = SecureBuffers.registerEditable(oldPinLayout.getEditText().getText(), 100);
         pinManager.verifyPin(buff);
         return true;
      }
      if (view == createPinLayout.getEditText()) {
         char[] buffNew = SecureBuffers.registerEditable(createPinLayout.getEditText().getText(), 100);
         if (!ArrayUtils.isEmptyChars(buffNew) && pinManager.meetsAllRules(buffNew)) {
            confirmPinLayout.setEnabled(true);
            confirmPinLayout.requestFocus();
         } else {
            createPinLayout.setError(getString(R.string.invalid_pin));
         }
         nextButton.stopLoading();
         return true;
      }
      if (view == confirmPinLayout.getEditText()) {
         char[] buffNew = SecureBuffers.registerEditable(createPinLayout.getEditText().getText(), 100);
         char[] buffConfirm = SecureBuffers.registerEditable(confirmPinLayout.getEditText().getText(), 100);
         if (!ArrayUtils.isEmptyChars(buffNew) && pinManager.meetsAllRules(buffNew)) {
            if (!ArrayUtils.isEmptyChars(buffConfirm) && Arrays.equals(buffNew, buffConfirm)) {
               pinManager.changePin(currentPin, buffNew);
            } else {
               confirmPinLayout.setError(getString(R.string.pin_mismatch));
               nextButton.stopLoading();
            }
         } else {
            createPinLayout.setError(getString(R.string.invalid_pin));
            nextButton.stopLoading();
         }

         return true;
      }
      return false;
   }

   /**
    * Caps each field at 127 characters; a layout without an EditText is skipped.
    */
   private void limitInputLength(EditText editText) {
      if (editText != null) {
         editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(127)});
      }
   }

   /**
    * On success, stores the verified PIN for the later changePin. It advances only if the old-PIN
    * page is still showing, so a repeated success callback cannot move past the new-PIN page. Next
    * is disabled because the new-PIN field is still empty.
    */
   @Override
   public void onVerifyResult(boolean result, @NonNull char[] pin) {
      if (result) {
         currentPin = pin;
         if (layoutSwitcher.getCurrentView() == oldPinLayout) {
            nextButton.stopLoading();
            nextButton.setEnabled(false);
            layoutSwitcher.showNext();
            createPinLayout.requestFocus();
         }
      } else {
         oldPinLayout.setError(getString(R.string.invalid_old_pin_retry));
         nextButton.stopLoading();
      }
   }

   /**
    * Success hands the new PIN to the host, if one is attached; failure stops loading and reports
    * the error on the confirm field.
    */
   @Override
   public void onChangeResult(boolean result, @NonNull char[] newPin) {
      if (result) {
         if (setPinListener != null) {
            setPinListener.onPinEntered(newPin);
         }
      } else {
         nextButton.stopLoading();
         confirmPinLayout.setError(getString(R.string.invalid_pin));
      }
   }

   /**
    * The host context must implement SetPinListener; otherwise the cast failure is rethrown with
    * the activity's name in the message.
    */
   @Override
   public void onAttach(@NonNull Context context) {
      super.onAttach(context);
      activity = new WeakReference<>(getActivity()).get();
      try {
         setPinListener = (SetPinListener) context;
      } catch (ClassCastException e) {
         throw new ClassCastException(getActivity().toString() +
               " must implement SetPinListener." + e);
      }

   }

   /**
    * Routes the button to whichever PIN field has focus; with none focused the click does nothing.
    */
   @Override
   public void onClick(View view) {
      if (view == nextButton) {
         if (oldPinLayout.hasFocus()) {
            submitPin(oldPinLayout.getEditText());
         } else if (createPinLayout.hasFocus()) {
            submitPin(createPinLayout.getEditText());
         } else if (confirmPinLayout.hasFocus()) {
            submitPin(confirmPinLayout.getEditText());
         }
      }
   }

   @Nullable
   @Override
   public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                            @Nullable Bundle savedInstanceState) {
      return inflater.inflate(R.layout.set_pin_fragment, container, false);
   }

   @Override
   public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
      // Only Done and Next submit; other actions return false so the keyboard's default handling
      // applies.
      if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
         return submitPin(view);
      }
      return false;
   }

   @Override
   public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
      super.onViewCreated(view, savedInstanceState);
      // A missing argument bundle or key leaves 0, which selects the default policy.
      int provider = 0;
      if (getArguments() != null) {
         provider = getArguments().getInt("ProviderType", 0);
      }
      if (provider == 1) {
         pinManager = new EntrustPinPolicy(activity.getApplicationContext(), this);
      } else {
         pinManager = new DefaultPinPolicy(activity.getApplicationContext(), this);
      }
      setupViews(view);
   }

   /**
    * Callback for when the user finishes entering their new PIN.
    */
   public interface SetPinListener {
      /**
       * Receives the new PIN only after the policy has confirmed the change.
       */
      void onPinEntered(char[] pin);
   }

}
