/*
 * Shows blocking Android dialogs for certificate choice, insert-credential waiting, PIN, password,
 * message and yes/no prompts, and fingerprint checks, and returns the user's answer to the calling
 * thread. Each of the four Create…Dialog methods resets shared state through CreateDialog, builds
 * an AlertDialog.Builder with its button listeners, posts a Runnable to the main looper that
 * builds the content view and shows the dialog, then waits in WaitForAnswer until a listener,
 * DismissDialog or a fingerprint Runnable calls SignalAnswered. The answer comes back through
 * fields shared between threads: _dialogResponse, _certSelected and _dialog, with _dialogComplete
 * as the flag behind _waitAndSignal. The Runnables test _dialogCreationCancelled between build
 * steps, so a dialog dismissed from outside while it is still being built is dropped at the next
 * check. Logos come from hex text returned by a native method, and fingerprint feedback icons are
 * drawn in code.
 */
package com.mideria.myIDSecurityLibrary;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.graphics.drawable.shapes.PathShape;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.widget.TextViewCompat;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.util.Date;
import java.util.EnumSet;

/**
 * implement a native Android user interface
 *
 */
public final class AndroidUI implements
ConcurrencyUtilities.SignallingInterface
{

	/**
	 * Holds a ContextThemeWrapper built in the constructor. Every view and builder here is created
	 * from it, and several methods change its theme before building. setContext can later replace
	 * it with an unwrapped context.
	 */
	private Context _context = null;

	static int imageResourceID = DialogIDs.MYID_ROUNDEL_IMAGE_ID;//init to myid resource incase source type not update (default to myID)

	/**
	 * Screen density captured once in the constructor. Every ToPixels(int) call multiplies by it,
	 * so it is not refreshed if setContext swaps the context.
	 */
	private float _scale;
	private String _title;
	private String _subTitle;
	/**
	 * Set from seconds passed by the caller; null means no expiry notice. The notice appears only
	 * while the current time is before this date and no subtitle text was given.
	 */
	private Date _expiryDate;

	/**
	 * Blocks the dialog-creating thread in WaitForAnswer until SignalAnswered. It is given this
	 * object, so it reads and writes _dialogComplete through the SignallingInterface methods.
	 */
	private ConcurrencyUtilities.WaitAndSignal _waitAndSignal;

	/* CERT DIALOG ONLY */
	private int _certSelected = -1;

	/**
	 * Rows for the certificate and insert-credential dialogs. Each element is cast to String[].
	 * CertData.set reads indices 0 to 3, and the long-click rename reads 0, 2, 4 and 5, writing
	 * the new name back into index 2 of the same array.
	 */
	private Object[] _properties;
	/**
	 * The insert-credential receiver is non-null only between registration in
	 * InsertCredentialDialogRunnable.run and unregisterCredentialReceiver.
	 */
	private BroadcastReceiver broadcastReceiver;

	/* PIN DIALOG ONLY */
	private String _dialogResponse;

	/**
	 * One of the DialogType values. It decides which buttons the PIN dialog gets, what OKClicked
	 * returns, and whether the fingerprint callbacks act at all.
	 */
	private int _dialogType;
	/**
	 * Written on the main thread by the Runnables and cleared to null by the creating thread after
	 * the answer arrives. Listeners and fingerprint callbacks test it for null before touching
	 * views.
	 */
	private AlertDialog _dialog;


	private boolean _dialogComplete = false;	// true = set when answer obtained
	/**
	 * True from CreateDialog until a Runnable is about to show the dialog. It lets DismissDialog
	 * tell a dialog still being built apart from no dialog at all.
	 */
	private boolean _dialogCreationStarted = false;
	/**
	 * Set by DismissDialog when the dialog is not built yet. Each Runnable returns early at its
	 * next check, so nothing is shown.
	 */
	private boolean _dialogCreationCancelled = false;

	/**
	 * Logo bitmaps are built lazily and cached per instance. After the first title is built,
	 * changes to imageResourceID no longer affect this instance's roundel.
	 */
	private BitmapDrawable _myIDRoundel;
	private BitmapDrawable _fingerPrint;

	/**
	 * The dialog theme is applied through a wrapper, so views built from _context pick up Holo or
	 * Material styling by API level. FingerprintAuthenticator gets the unwrapped context. Its
	 * field initializer at the end of the class runs before this body, so this assignment is the
	 * one that stays.
	 */
	public AndroidUI(Context context)
	{
		super();
		_context = new ContextThemeWrapper(context, GetDialogTheme());
		_scale = _context.getResources().getDisplayMetrics().density;

		_waitAndSignal = new ConcurrencyUtilities.WaitAndSignal(this);

		mFingerprintAuthenticator = new FingerprintAuthenticator(context);

	}

	/*
	 * start common
	 */

	private void AddHeadlineText(LinearLayout v, String text)
	{
		// Adds a centered small white line spanning the layout width with 20dp side margins and a
		// 10dp top margin. It is used for subtitles and expiry notices.
		TextView textView = NewTextViewWithMessage(text, GetSmallInverseTextAppearance());
		LinearLayout.LayoutParams at = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		at.setMargins(ToPixels(20), ToPixels(10),
				ToPixels(20), 0);
		v.addView(textView,at);
	}

	/**
	 * Cancelling only wakes the waiting thread and sets no answer. The caller therefore sees the
	 * value reset at the start: null for PIN and fingerprint dialogs, -1 for the certificate
	 * dialog.
	 */
	private void CancelClicked()
	{
		MyIDSecurityLibraryPrivate.log(Log.DEBUG, "Dialog cancel clicked");
		SignalAnswered();
	}

	/**
	 * Decodes the hex image data for resourceId and scales it to a square of icondpsize dp with no
	 * filtering. For example, 50dp at density 2.0 gives a 100×100 bitmap. Returns null when the
	 * native code gives no data; callers then leave the drawable null and the ImageView shows
	 * nothing.
	 */
	private static Bitmap CreateBitmapForIcon(float scale, int resourceId, int icondpsize) {
		byte[] imageData = GetImageData(resourceId);
		if (imageData == null) {
			return null;
		}

		InputStream is = new ByteArrayInputStream(imageData);
		BitmapDrawable bitmapDrawable = new BitmapDrawable(Resources.getSystem(), is);
		Bitmap bitmap = bitmapDrawable.getBitmap();

		int iconPixelSize = ToPixels(scale, icondpsize);
		bitmap = Bitmap.createScaledBitmap(bitmap, iconPixelSize, iconPixelSize, false);

		return bitmap;
	}

	private Bitmap CreateBitmapForIcon(int resourceId, int icondpsize) {

		return CreateBitmapForIcon(_scale, resourceId, icondpsize);
	}

	/**
	 * Shows the certificate list and returns the chosen row position, or -1 if cancelled or
	 * interrupted. locText[0] becomes the title. A tap stores the position and signals; the Cancel
	 * button and back both go through CancelClicked.
	 */
	private int CreateCertDialog(String[] locText, Object[] properties)
	{
		MyIDSecurityLibraryPrivate.log(Log.DEBUG, "Entering CreateCertDialog");
		// CreateDialog resets the completion flags before anything is posted, so a DismissDialog
		// that arrives from here on cancels this dialog, not a previous one.
		if (!CreateDialog(locText[0])) {
			return -1;
		}
		this._properties = properties;
		this._certSelected = -1;

		// Switches the shared _context to the light theme, the same theme passed to the builder,
		// before the title views are created from it.
		_context.setTheme(GetLightTheme());
		LinearLayout title = createCustomTitle(_title, false);


		AlertDialog.Builder alertDialog = new AlertDialog.Builder(_context, GetLightTheme());
		alertDialog.setCustomTitle(title)
		.setNegativeButton(TextStrings.getText(3), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				CancelClicked();
			}
		}).setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				CancelClicked();
			}
		});

		// The dialog must be built and shown on the main thread. This thread only posts the work
		// and then waits.
		Handler mainHandler = new Handler(Looper.getMainLooper());
		mainHandler.post(new CertDialogRunnable(alertDialog));
		// An interrupted wait counts as no selection.
		try {
			WaitForAnswer();
		} catch (InterruptedException e) {
			_certSelected = -1;
		}
		MyIDSecurityLibraryPrivate.log(Log.DEBUG, "Got answer exiting CreateCertDialog");
		// Clearing _dialog after the answer makes late listener or fingerprint calls see no dialog
		// and do nothing.
		this._dialog = null;

		return _certSelected;
	}




	/**
	 * Starts a new dialog cycle: clears completion, marks creation as pending and un-cancels. It
	 * returns true in every case, so the callers' failure branches are not reached through it.
	 */
	private boolean CreateDialog(String title) {
		MyIDSecurityLibraryPrivate.log(Log.DEBUG, "Entering CreateDialog");
		_dialogComplete = false;
		_dialogCreationStarted = true;
		_dialogCreationCancelled = false;
		_title = title;
		return true;
	}



	/**
	 * Shows the fingerprint prompt while the authenticator listens, and returns "success",
	 * "failed" or null when cancelled. expiry is in seconds, with 0 meaning none. With hasFallback
	 * false there is no custom title and the text under the icon is empty.
	 * displayFingerprintDialog ignores this return value.
	 */
	private String CreateFingerprintDialog(String title,
											String fallbackTitle,
											String message,
											String negativeButton,
											boolean hasFallback,
											long expiry) {
		if (!CreateDialog(title)) {
			return null;
		}
		// Fixing the type to FINGERPRINT is what lets onAuthenticationSucceeded, showHelp,
		// showFail, showLockout and the delayed Runnables act on this dialog.
		_dialogType = DialogType.FINGERPRINT;

		// The seconds are multiplied by 1000 for Date, which takes milliseconds: 1,000,000 seconds
		// becomes 1,000,000,000 ms.
		if (expiry != 0) {
			_expiryDate = new Date(expiry * 1000L);
		}else {
			_expiryDate = null;
		}

		_subTitle = message;

		_dialogResponse = null;

		_context.setTheme(GetDialogTheme());
		Builder alertDialog = new Builder(_context, GetDialogTheme());



		LinearLayout customTitle = null;
		if (hasFallback) {
			customTitle = createFingerprintTitle(_title, false);
			alertDialog.setCustomTitle(customTitle);
		}else {
			// fallbackTitle is reused as the message under the fingerprint icon, so without a
			// fallback that line is blank.
			fallbackTitle = "";
		}


		alertDialog.setNegativeButton(negativeButton, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				CancelClicked();
			}
		});
		alertDialog.setOnCancelListener(new OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				CancelClicked();

			}
		});


		Handler mainHandler = new Handler(Looper.getMainLooper());
		mainHandler.post(new FingerprintDialogRunnable(alertDialog, fallbackTitle));
		// Listening starts right after the show is posted, not after the dialog is visible. The
		// callbacks guard on _dialog being non-null, so results that arrive before it exists are
		// ignored.
		mFingerprintAuthenticator.startFingerprintAuthentication();

		// Any exception during the wait, not just an interrupt, results in a null response.
		try {
			WaitForAnswer();
		} catch (Exception e) {
			_dialogResponse = null;
		}
		MyIDSecurityLibraryPrivate.log(Log.DEBUG, "Got answer exiting CreateFingerprintDialog");
		_dialog = null;

		return _dialogResponse;


	}

	/**
	 * Shows the credential the caller is waiting for, with locText[1] as the prompt. It returns
	 * when the user cancels or when a matching CredentialNotify.Add broadcast arrives. It returns
	 * 0 once the wait ends, whatever ended it.
	 */
	private int CreateInsertCredentialDialog(String[] locText, Object[] properties) {
		MyIDSecurityLibraryPrivate.log(Log.DEBUG, "Entering CreateInsertCredentialDialog");
		if (!CreateDialog(locText[0])) {
			return -1;
		}
		this._properties = properties;
		this._certSelected = -1;

		_context.setTheme(GetLightTheme());
		_subTitle = locText[1];

		LinearLayout title = createCustomTitle(_title, false);

		Builder alertDialog = new Builder(_context, GetLightTheme());
		alertDialog.setCustomTitle(title)
		.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				CancelClicked();
			}
		})
		.setNegativeButton(TextStrings.getText(3), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				CancelClicked();
			}
		});

		Handler mainHandler = new Handler(Looper.getMainLooper());
		mainHandler.post(new InsertCredentialDialogRunnable(alertDialog));
		try {
			WaitForAnswer();
		} catch (InterruptedException e) {
			_certSelected = -1;
		}
		MyIDSecurityLibraryPrivate.log(Log.DEBUG, "Got answer exiting CreateInsertCredentialDialog");
		// Unregistering here covers the cancel paths, which do not go through DismissDialog. The
		// call does nothing when the receiver was already removed.
		unregisterCredentialReceiver();
		_dialog = null;

		return 0;

	}

	/**
	 * Shows a PIN, password, message, yes/no or cancel-only prompt and returns the answer. A PIN
	 * or password dialog returns the entered text, MESSAGE and YES_NO return "1" on OK, and any
	 * cancel returns null. expiryDate is in seconds, with 0 meaning none. The title is shown only
	 * when showTitle is true.
	 */
	private String CreatePINDialog(int dialogType, String title, String message,
			String subTitleNonEnglishLanguage,
			String okButtonText,
			String cancelButtonText,
			boolean showTitle,
			long expiryDate)
	{

		if (!CreateDialog(title)) {
			return null;
		}

		if (expiryDate != 0) {
			_expiryDate = new Date(expiryDate * 1000L);
		}else {
			_expiryDate = null;
		}

		_subTitle = subTitleNonEnglishLanguage;

		_dialogType = dialogType;
		_dialogResponse = null;

		_context.setTheme(GetDialogTheme());
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(_context, GetDialogTheme());


		LinearLayout customTitle = null;
		if (showTitle) {

			customTitle = createCustomTitle(_title,false);
			alertDialog.setCustomTitle(customTitle);
		}

		// Back or outside-touch cancels arrive here. The keyboard is hidden first, but only while
		// the dialog still exists.
		alertDialog.setOnCancelListener(new OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				if (_dialog != null) {
					hidePinEditTextViewsKeyboard();
				}
				CancelClicked();
			}
		});

		// CANCEL dialogs get no positive button, and MESSAGE dialogs get no negative one. A
		// message box therefore has only OK, and a cancel box only Cancel.
		if (_dialogType != DialogType.CANCEL) {
			alertDialog.setPositiveButton(okButtonText, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// With no dialog there is no edit field to read, so OK is treated as a cancel.
					if (_dialog == null) {
						CancelClicked();
					} else {
						// The keyboard helper also returns the PIN field. For dialogs without one
						// it returns null, and OKClicked gets null.
						EditText editText = hidePinEditTextViewsKeyboard();
						String editTextStr = editText == null? null : editText.getText().toString();
						OKClicked(editTextStr);
					}
				}
			});
		}

		if (_dialogType != DialogType.MESSAGE) {
			alertDialog.setNegativeButton(cancelButtonText, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					hidePinEditTextViewsKeyboard();
					CancelClicked();
				}
			});
		}

		Handler mainHandler = new Handler(Looper.getMainLooper());
		mainHandler.post(new PINDialogRunnable(alertDialog, message));
		try {
			WaitForAnswer();
		} catch (Exception e) {
			_dialogResponse = null;
		}
		MyIDSecurityLibraryPrivate.log(Log.DEBUG, "Got answer exiting CreatePINDialog");
		_dialog = null;

		return _dialogResponse;
	}

	/**
	 * Ends the current dialog from outside. If a dialog is shown, it stores result, drops the
	 * credential receiver, dismisses and signals. If the dialog is still being built, it flags the
	 * Runnable to stop and signals. With neither, it just marks completion without signalling.
	 * Once the dialog is complete, it only logs.
	 */
	private void DismissDialog(String result)
	{
		if (!_dialogComplete) {
			if (_dialog != null) {
				_dialogResponse = result;
				MyIDSecurityLibraryPrivate.log(Log.DEBUG, "DismissDialog: Have dialog to dismiss");
				unregisterCredentialReceiver();
				// dismiss() does not fire the OnCancelListener, so this path signals once, here,
				// and the response set above is not overwritten.
				_dialog.dismiss();

				SignalAnswered();
			} else {
				if (_dialogCreationStarted) {
					MyIDSecurityLibraryPrivate.log(Log.DEBUG, "DismissDialog: Dismissing a future dialog");
					_dialogCreationCancelled = true;
					SignalAnswered();
				} else {
					_dialogComplete = true;
					MyIDSecurityLibraryPrivate.log(Log.DEBUG, "DismissDialog: No active dialog to dismiss");
				}
			}
		} else {
			MyIDSecurityLibraryPrivate.log(Log.DEBUG, "DismissDialog: Calling dismiss on a dialog that is already going away");
		}
	}

	/**
	 * Unregisters the insert-credential receiver, if any, and forgets it.
	 */
	private void unregisterCredentialReceiver() {
		// Reads the field once into a local, so the null check and the unregister act on the same
		// receiver.
		BroadcastReceiver receiver = broadcastReceiver;
		if (receiver != null) {
			LocalBroadcastManager.getInstance(_context).unregisterReceiver(receiver);
			broadcastReceiver = null;
		}
	}

	/**
	 * Each theme and text-appearance getter picks Material resources on API 23 and above (greater
	 * than LOLLIPOP_MR1) and Holo resources below.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private int GetDarkTheme() {
		int res = AlertDialog.THEME_HOLO_DARK;

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
			res = android.R.style.Theme_Material_Dialog_Alert;
		}
		return res;
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private int GetDialogTheme()
	{
		int res = android.R.style.Theme_Holo_Dialog;

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
			res = android.R.style.Theme_Material_Dialog;
		}

		return res;
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private int GetDialogWindowTitle() {
		int res = android.R.style.TextAppearance_Holo_DialogWindowTitle;

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
			res = android.R.style.TextAppearance_Material_DialogWindowTitle;
		}

		return res;
	}

	/**
	 * Turns the native ASCII hex text into bytes. Four hex characters at a time become two bytes,
	 * high byte first, and any trailing two characters become one byte. For example, "0A1B2C" has
	 * 6 % 4 = 2 leftover, so the first loop yields 0x0A, 0x1B and the second yields 0x2C, giving a
	 * 3-byte array.
	 */
	private static byte[] GetImageData(int resourceId) {

		byte[] hexImageData = getNativeImageData(resourceId);
		if (hexImageData == null) {
			MyIDSecurityLibraryPrivate.log(Log.ERROR, "Failed to get native image data (" + resourceId + ")");
			return null;
		}

		// The hex digits are ASCII, so decoding with US-ASCII keeps one char per input byte. The
		// string length then matches hexImageData.length, which sizes the output.
		String hexImageDataPairString = new String(hexImageData, Charset.forName("US-ASCII"));

		// Each pair of 2 hex characters represents one byte, so we need half as many bytes
		byte[] binaryImageData = new byte[hexImageData.length/2];
		int binaryImageDataPos = 0;

		StringBuilder reversePair = new StringBuilder();
		// Only the characters that do not fill a whole group of four are left for the single-byte
		// loop below.
		int oddByteRemainder = hexImageDataPairString.length() % 4;

		for (int i = 0; i < hexImageDataPairString.length() - oddByteRemainder; i+=4 ) {

			reversePair.setLength(0);
			// Take the next four hex characters
			reversePair.insert(0, hexImageDataPairString, i, i + 4);
			// Convert Hex to int
			Integer hexPairAsInt = Integer.parseInt(reversePair.toString(), 16);

			// Convert to 2 bytes
			binaryImageData[binaryImageDataPos++] = (byte) (hexPairAsInt >> 8);
			// The 4-digit value is at most 0xFFFF. Shifting by 8 gives the high byte, and masking
			// with 0xFF gives the low byte, so "0A1B" (2587) yields 0x0A then 0x1B.
			binaryImageData[binaryImageDataPos++] = (byte) (hexPairAsInt & 0xFF);
		}

		// Handle the leftover characters one byte at a time
		for (int i = hexImageDataPairString.length() - oddByteRemainder; i < hexImageDataPairString.length(); i+=2 ) {

			reversePair.setLength(0);
			// Take the next two hex characters
			reversePair.insert(0, hexImageDataPairString, i, i + 2);
			// Convert Hex to short
			short hexPairAsInt = Short.parseShort(reversePair.toString(), 16);

			// Convert to a single byte
			binaryImageData[binaryImageDataPos++] = (byte) (hexPairAsInt);
		}

		return binaryImageData;
	}


	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private int GetLargeInverseTextAppearance() {
		int res = android.R.style.TextAppearance_Holo_Large_Inverse;

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
			res = android.R.style.TextAppearance_Material_Large_Inverse;
		}

		return res;
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private int GetLightTheme()
	{
		int res = AlertDialog.THEME_HOLO_LIGHT;

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
			res = android.R.style.Theme_Material_Light_Dialog_Alert;
		}

		return res;
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private int GetMediumInverseTextAppearance() {
		int res = android.R.style.TextAppearance_Holo_Medium_Inverse;

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
			res = android.R.style.TextAppearance_Material_Medium_Inverse;
		}

		return res;
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private int GetMediumTextAppearance() {
		int res = android.R.style.TextAppearance_Holo_Medium;

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
			res = android.R.style.TextAppearance_Material_Medium;
		}

		return res;
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private int GetSmallInverseTextAppearance() {
		int res = android.R.style.TextAppearance_Holo_Small_Inverse;

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
			res = android.R.style.TextAppearance_Material_Small_Inverse;
		}

		return res;
	}

	/**
	 * The appearance is applied before the colour because applying a text appearance can reset the
	 * text colour. Forcing white afterwards keeps the text white on the dark dialog theme.
	 */
	private TextView NewTextViewWithMessage(String message, int textAppearance) {
		TextView textView = new TextView(_context);

		textView.setText(message);

		SetTextAppearance(textView, textAppearance);

		textView.setTextColor(Color.WHITE);
		textView.setGravity( Gravity.CENTER );
		return textView;
	}

	private  void OKClicked(String pin)
	{
		MyIDSecurityLibraryPrivate.log(Log.DEBUG, "PIN dialog OK clicked");

		// Yes/no and message dialogs have no text field, so OK is reported as "1". Other types
		// return the field text, which can be null when there is no field.
		_dialogResponse = (_dialogType == DialogType.YES_NO || _dialogType == DialogType.MESSAGE) ? "1" : pin;

		SignalAnswered();
	}

	/**
	 * setTextAppearance(int) exists from API 23. Older devices use the Context overload.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	private void SetTextAppearance(TextView textView, int textAppearance) {
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
			textView.setTextAppearance(textAppearance);
		}else {
			textView.setTextAppearance(_context, textAppearance);
		}
	}

	/**
	 * Every answer path ends here. The value to return must already be stored, because the waiting
	 * thread reads it as soon as it wakes.
	 */
	private void SignalAnswered()
	{
		_waitAndSignal.doSignal();
	}

	/**
	 * Converts dp to pixels, rounding to nearest by adding 0.5 before truncating. For example,
	 * 20dp at density 1.5 is 30.5 truncated to 30, and 15dp at 2.75 is 41.25 + 0.5, truncated to
	 * 41.
	 */
	public static int ToPixels(float scale, int size) {
		return (int) (size * scale + 0.5f);
	}

	private int ToPixels(int size) {

		return (int) (size * _scale + 0.5f);
	}

	/**
	 * Blocks the calling thread in _waitAndSignal.doWait until SignalAnswered runs.
	 */
	private void WaitForAnswer() throws InterruptedException {

		MyIDSecurityLibraryPrivate.log(Log.DEBUG, "Entering waitForAnswer");
		_waitAndSignal.doWait();
	}

	/*
	 * end common
	 */

	/*
	 * start Certificate dialog only
	 */

	/* Credential dialog Adapter */
	private static class CertAdapter extends ArrayAdapter<CertData> {
		/**
		 * A single-row adapter for the insert-credential dialog. A null data item is added as it
		 * is.
		 */
		CertAdapter(Context context, CertData data) {
			super(context, 0);
			this.add(data);
		}

		/**
		 * Converts each properties entry into a CertData, keeping order, so a list position equals
		 * the index into _properties that the long-click handler uses.
		 */
		CertAdapter(Context context, Object[] data) {
			super(context, 0);

			for (Object credentialProperties : data) {
				CertData data1 = new CertData();
				data1.set((String[]) credentialProperties);
				this.add(data1);
			}
		}

		void Add(CertData data) {
			this.add(data);
		}

		/**
		 * Builds a fresh CredentialDisplay for every row and never reuses recycledView. The id
		 * base moves by 3 per row: position 2 gives 1300 + 6 = 1306.
		 */
		@NonNull
		@Override
		public View getView(final int position, View recycledView, @NonNull ViewGroup parent) {
			// Get the data item for this position
			final CertData data = this.getItem(position);

				// Each credential uses three consecutive view ids
				int elementIndex = position * 3;

				CredentialDisplay v = new CredentialDisplay(getContext());
				v.DisplayLine1(DialogIDs.CERT_NAME_TEXT + elementIndex, data.line1);
				v.DisplayLine2Left(DialogIDs.CERT_NAME_TEXT + elementIndex, data.line2Left);
				v.DisplayLine2Right(DialogIDs.CERT_NAME_TEXT + elementIndex, data.line2Right);
				recycledView = v;

			// Return the completed view to render on screen
			return recycledView;
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}

		/**
		 * Replaces the item at position with one built from certData. ArrayAdapter's remove and
		 * insert notify the ListView, so the renamed row redraws in place.
		 */
		void update(String[] certData, int position) {
			this.remove(this.getItem(position));
			CertData dd = new CertData();
			dd.set(certData);
			this.insert(dd,position);
		}
	}

	/**
	 * One list row: index 0 of the source array is the serial number, used for broadcast matching,
	 * and indices 1 to 3 are the display lines.
	 */
	private static class CertData {

		String line1;
		String line2Left;
		String line2Right;
		String serialNumber;

		void set (String[] certData) {

			// At least four entries are needed. A null or shorter array leaves every field null
			// instead of partly filled.
			if (certData != null && certData.length > 3) {
				this.serialNumber = certData[0];
				this.line1 = certData[1];
				this.line2Left = certData[2];
				this.line2Right = certData[3];

			}
		}
	}

	/**
	 * Runs on the main thread. It builds the list view, creates the dialog, shows it unless
	 * cancelled meanwhile, and shows the one-time usage hint.
	 */
	private class CertDialogRunnable implements Runnable {
		private AlertDialog.Builder _alertDialogBuilder;

		CertDialogRunnable(AlertDialog.Builder alertDialogBuilder) {
			_alertDialogBuilder = alertDialogBuilder;
		}


		/**
		 * Tap selects and closes the dialog. Long-press opens the rename editor for that row
		 * without closing the list.
		 */
		private LinearLayout CreateCertDialogLinearLayout(final CertAdapter certDialogAdapter) {
			LinearLayout layout = new LinearLayout(_context);
			layout.setOrientation(LinearLayout.VERTICAL);

			ListView listView = new ListView(_context);
			listView.setAdapter(certDialogAdapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// The position is stored before signalling, so the waiting thread returns it
					// from CreateCertDialog.
					_certSelected = position;
					_dialog.dismiss();
					SignalAnswered();
				}
			});

			listView.setOnItemLongClickListener(new OnItemLongClickListener() {

				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view,
						int position, long id) {

					// Reads serial (index 0), current user name (index 2), device id (index 4) and
					// default name (index 5). The row must have at least six entries.
					final String[] credentialProperties = (String[]) _properties[position];

					final String certSerialNo = credentialProperties[0];
					final String userName = credentialProperties[2];
					final String deviceId = credentialProperties[4];
					final String defaultUserDefinedName = credentialProperties[5];

					EditCredentialName editCredentialName = new EditCredentialName();
					editCredentialName.Edit(
							userName,
							defaultUserDefinedName,
							certSerialNo,
							deviceId,
							new EditCredentialNameListener() {

						@Override
						public void Ok(
								String newName) {
							// Writing into the shared properties array keeps _properties in step
							// with the adapter. CertData.set shows index 2 as line2Left, so the
							// new name appears there.
							credentialProperties[2] = newName;
							certDialogAdapter.update(credentialProperties,position);
						}

					});

					return true;
				}
			});

			layout.addView(listView, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT
					));
			return layout;
		}

		/**
		 * The cancelled flag is rechecked after each slow step. A DismissDialog that arrives
		 * mid-build then stops the dialog from being shown.
		 */
		@Override
		public void run() {
			if (_dialogCreationCancelled) {
				return;
			}
			CertAdapter certAdapter = new CertAdapter(_context, _properties);
			_alertDialogBuilder.setView(CreateCertDialogLinearLayout(certAdapter));
			if (_dialogCreationCancelled) {
				return;
			}
			_dialog = _alertDialogBuilder.create();
			if (_dialogCreationCancelled) {
				return;
			}
			// Clearing this before show means a later DismissDialog goes down the branch that
			// dismisses an existing dialog.
			_dialogCreationStarted = false;

			_dialog.show();
			// The hint is shown over the list until OK has been pressed once. Only the positive
			// button stores dialogShown=true, so closing the hint another way shows it again next
			// time.
			SharedPreferences settings = _context.getSharedPreferences("settings", Context.MODE_PRIVATE);
			boolean storedPref = settings.getBoolean("dialogShown", false);	
			//let user know can rename credential
			if (!storedPref) {
				AlertDialog.Builder builder = new AlertDialog.Builder(_context);
				builder.setMessage("Press to select credential. Press and hold to rename credential.");
				builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						SharedPreferences.Editor editor = settings.edit();
						editor.putBoolean("dialogShown", true);
						editor.commit();
						dialog.cancel();
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
			}

		}
	}

	/**
	 * Builds the fingerprint dialog view on the main thread. The image and text views get fixed
	 * ids so the fingerprint callbacks can find and update them later.
	 */
	private class FingerprintDialogRunnable implements Runnable {

		private String _message;
		private AlertDialog.Builder _alertDialogBuilder;

		FingerprintDialogRunnable(AlertDialog.Builder alertDialogBuilder, String message) {
			_alertDialogBuilder = alertDialogBuilder;
			_message = message;
		}

		/**
		 * The date is formatted with the device's default locale, after the prefix text from
		 * TextStrings.
		 */
		private void AddExpiryNotice(LinearLayout v) {
			String text = TextStrings.getText(1)
					+ " " + DateFormat.getDateInstance().format(_expiryDate);
			AddHeadlineText(v, text);
		}

		private LinearLayout CreateFingerprintDialogLinearLayout(String message) {

			LinearLayout layout = new LinearLayout(_context);
			layout.setOrientation(LinearLayout.VERTICAL);

			// A non-empty subtitle takes the place of the expiry notice. The notice is added only
			// if an expiry was given and has not passed.
			if (_subTitle.length() == 0) {
				if (_expiryDate != null)
					if (new Date().before(_expiryDate)) {
						AddExpiryNotice(layout);
					}
			} else {
				TextView textView = NewTextViewWithMessage(_subTitle, GetMediumInverseTextAppearance());
				textView.setId(1);

				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				lp.setMargins(ToPixels(20), ToPixels(10), ToPixels(20), 0);

				layout.addView(textView, lp);
			}

			// The fingerprint bitmap is decoded once and cached in _fingerPrint.
			// mResetErrorTextRunnable reuses it to restore the icon after an error.
			if (_fingerPrint == null) {
				Bitmap fingerPrintBitmap = CreateBitmapForIcon(DialogIDs.FINGERPRINT_IMAGE_ID, FINGER_PRINT_DP_SIZE);
				if (fingerPrintBitmap != null) {
					_fingerPrint = new BitmapDrawable(Resources.getSystem(), fingerPrintBitmap);
				}
			}
			ImageView fpView = new ImageView(_context);
			fpView.setId(DialogIDs.FINGERPRINT_IMAGEVIEW_ID);
			fpView.setImageDrawable(_fingerPrint);
			fpView.setScaleType(ImageView.ScaleType.FIT_CENTER);

			LinearLayout.LayoutParams fpL = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
			fpL.setMargins(ToPixels(10), ToPixels(10), ToPixels(10), ToPixels(10));
			fpL.gravity = Gravity.CENTER_HORIZONTAL;

			fpView.setLayoutParams(fpL);

			// The message line gets FINGERPRINT_TEXTVIEW_ID so the success, help, fail and lockout
			// handlers can change its text and colour.
			TextView textView = NewTextViewWithMessage(message, GetSmallInverseTextAppearance());
			textView.setId(DialogIDs.FINGERPRINT_TEXTVIEW_ID);

			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
			textView.setLayoutParams(lp);

			layout.addView(fpView);
			layout.addView(textView);


			return layout;

		}

		@Override
		public void run() {
			if (_dialogCreationCancelled) {
				return;
			}

			_alertDialogBuilder.setView(CreateFingerprintDialogLinearLayout(_message));
			if (_dialogCreationCancelled) {
				return;
			}
			_dialog = _alertDialogBuilder.create();
			if (_dialogCreationCancelled) {
				return;
			}
			_dialogCreationStarted = false;


			// On API 22 and below, the window background is made transparent (colour 0), so only
			// the Holo dialog content is drawn.
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
				_dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
			}
			_dialog.show();
		}
	}


	/*
	 * end Certificate dialog only
	 */

	/*
	 * start PIN / all dialogs
	 */

	private class InsertCredentialDialogRunnable implements Runnable {
		/**
		 * The first credential is read when the Runnable is constructed, on the calling thread. If
		 * _properties is null or empty, data stays null.
		 */
		private AlertDialog.Builder _alertDialogBuilder;
		private CertData data;

		InsertCredentialDialogRunnable(AlertDialog.Builder alertDialogBuilder) {
			_alertDialogBuilder = alertDialogBuilder;
			if (_properties != null && _properties.length > 0) {
				data = new CertData();
				data.set((String[]) _properties[0]);
			}
		}

		/**
		 * Builds a fixed heading from TextStrings, the caller's prompt (_subTitle), and a one-row
		 * list showing the awaited credential.
		 */
		private LinearLayout CreateInsertCredentialDialogLinearLayout(
				final CertAdapter certAdapter) {
			LinearLayout dl = new LinearLayout(_context);
			dl.setOrientation(LinearLayout.VERTICAL);

			TextView authentication = new TextView(_context);

			authentication.setText(TextStrings
					.getText(4));
			SetTextAppearance(authentication,GetMediumTextAppearance());
			authentication.setTextColor(Color.BLACK);
		    authentication.setGravity( Gravity.CENTER_HORIZONTAL );
			LinearLayout.LayoutParams atl = new LinearLayout.LayoutParams(
					new ViewGroup.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.WRAP_CONTENT));
			atl.setMargins(ToPixels(15), ToPixels(15), ToPixels(15),
					ToPixels(15));
			authentication.setLayoutParams(atl);
			dl.addView(authentication);


			TextView please = new TextView(_context);
			please.setText(_subTitle);
			SetTextAppearance(please,GetMediumTextAppearance());
			please.setTextColor(Color.BLACK);
			please.setGravity( Gravity.CENTER_HORIZONTAL );
			LinearLayout.LayoutParams pl = new LinearLayout.LayoutParams(
					new ViewGroup.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT));
			pl.setMargins(ToPixels(15), ToPixels(10), ToPixels(15),
					ToPixels(10));
			please.setLayoutParams(pl);
			dl.addView(please);

			ListView lv = new ListView(_context);
			lv.setAdapter(certAdapter);
			LinearLayout.LayoutParams al = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			dl.addView(lv, al);
			return dl;
		}

		/**
		 * The receiver is registered only after create succeeds and the cancel checks pass, so a
		 * dialog cancelled during build never leaves a receiver behind.
		 */
		@Override
		public void run() {

			if (_dialogCreationCancelled) {
				return;
			}

			CertAdapter certAdapter = new CertAdapter(_context, data);
			_alertDialogBuilder.setView(CreateInsertCredentialDialogLinearLayout(certAdapter));

			if (_dialogCreationCancelled) {
				return;
			}

			_dialog = _alertDialogBuilder.create();

			if (_dialogCreationCancelled) {
				return;
			}
			// The receiver is registered only once the dialog exists. It is unregistered when the
			// dialog is dismissed or CreateInsertCredentialDialog returns.
			IntentFilter intentFilter = new IntentFilter();
			intentFilter
			.addAction("com.mideria.myIDSecurityLibrary.CredentialNotify.Add");

			broadcastReceiver = new BroadcastReceiver() {

				@Override
				public void onReceive(Context context, Intent intent) {
					if (intent
							.getAction()
							.equals("com.mideria.myIDSecurityLibrary.CredentialNotify.Add")) {
						//need to check serial number of incoming message against serial number of data;
						Credential credential = Credential.Get(
								intent.getStringExtra("com.mideria.myIDSecurityLibrary.CredentialId"),
								EnumSet.of(Credential.DesiredCredential.ALL) );
						// Looks up the announced credential and compares its serial with the
						// displayed row. Only a match ends the dialog, with an empty response.
						if (credential.serial.equals(data.serialNumber)) {
							DismissDialog("");
						}
					}
				}
			};
			// LocalBroadcastManager delivers only in-process broadcasts and runs onReceive on the
			// main thread, the same thread as the dialog.
			LocalBroadcastManager.getInstance(_context).registerReceiver(broadcastReceiver, intentFilter);

			// Marked as no longer pending just before show, the same as the other Runnables.
			_dialogCreationStarted = false;
			_dialog.show();
		}
	}

	/**
	 * Builds the PIN, password and message body on the main thread. After show, it disables OK
	 * until text is entered and forces the keyboard open for input types.
	 */
	private class PINDialogRunnable implements Runnable {

		private String _message;
		private AlertDialog.Builder _alertDialogBuilder;

		PINDialogRunnable(AlertDialog.Builder alertDialogBuilder, String message) {
			_alertDialogBuilder = alertDialogBuilder;
			_message = message;
		}

		private void AddExpiryNotice(LinearLayout v) {
			String text = TextStrings.getText(1)
					+ " " + DateFormat.getDateInstance().format(_expiryDate);
			AddHeadlineText(v, text);
		}

		/**
		 * Adds the masked entry field under PIN_EDIT_TEXT. hidePinEditTextViewsKeyboard finds the
		 * field by that id.
		 */
		private void AddPINEditText(LinearLayout v, int dialogType) {
			EditText editText = new EditText(_context);
			editText.setId(DialogIDs.PIN_EDIT_TEXT);
			editText.setContentDescription("PIN entry field");
			SetTextAppearance(editText, GetLargeInverseTextAppearance());
			editText.setTextColor(Color.WHITE);

			// PASSWORD takes masked free text. Every other type that reaches here uses a masked
			// numeric keypad.
			editText.setInputType(dialogType == DialogType.PASSWORD ? InputType.TYPE_TEXT_VARIATION_PASSWORD
					| InputType.TYPE_CLASS_TEXT : InputType.TYPE_NUMBER_VARIATION_PASSWORD
							| InputType.TYPE_CLASS_NUMBER);
			LinearLayout.LayoutParams editTextParm = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ToPixels(64));
			editTextParm.setMargins(ToPixels(15), 0, ToPixels(15), 0);
			v.addView(editText, editTextParm);

			// OK is enabled only while the field is non-empty, so an empty PIN or password cannot
			// be submitted. This pairs with the button being disabled right after show.
			if (dialogType == DialogType.PASSWORD || dialogType == DialogType.PIN) {
				editText.addTextChangedListener(new TextWatcher() {
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					}

					@Override
					public void afterTextChanged(Editable s) {
						boolean noText;
						String str = s.toString();
						noText = str.isEmpty();
						_dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(!noText);
					}
				});
			}
		}

		/**
		 * The prompt gets a bottom margin only when no edit field follows it.
		 */
		private void AddPleaseEnterYourPINTextView(LinearLayout v, String message, int dialogType) {
			TextView pinText = NewTextViewWithMessage(message, GetMediumInverseTextAppearance());

			LinearLayout.LayoutParams pinTextParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

			if (dialogType == DialogType.PIN || dialogType == DialogType.PASSWORD) {
				pinTextParam.setMargins(ToPixels(20), ToPixels(10), ToPixels(20), 0);
			} else {
				pinTextParam.setMargins(ToPixels(20), ToPixels(10), ToPixels(20), ToPixels(10));
			}
			v.addView(pinText, pinTextParam);
		}

		/**
		 * Order: headline (subtitle, or future expiry), then the prompt, then the entry field for
		 * PIN and PASSWORD only.
		 */
		private LinearLayout CreatePINDialogLinearLayout(int dialogType,
				String message) {
			LinearLayout layout = new LinearLayout(_context);
			layout.setOrientation(LinearLayout.VERTICAL);

			// A subtitle and an expiry notice never appear together; the subtitle wins when both
			// are present.
			if (_subTitle.length() != 0) {
				AddHeadlineText(layout, _subTitle);
			} else if (_expiryDate != null)
				if (new Date().before(_expiryDate)) {
					AddExpiryNotice(layout);
				}

			AddPleaseEnterYourPINTextView(layout, message, dialogType);

			if (dialogType == DialogType.PIN || dialogType == DialogType.PASSWORD) {
				AddPINEditText(layout, dialogType);
			}
			return layout;
		}

		@Override
		public void run() {
			if (_dialogCreationCancelled) {
				return;
			}
			_alertDialogBuilder.setView(CreatePINDialogLinearLayout(_dialogType, _message));
			if (_dialogCreationCancelled) {
				return;
			}
			_dialog = _alertDialogBuilder.create();
			if (_dialogCreationCancelled) {
				return;
			}
			_dialogCreationStarted = false;

			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
				_dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
			}
			_dialog.show();
			// AlertDialog buttons can be fetched only once the dialog is shown, so disabling OK
			// and labelling buttons for accessibility must follow show().
			if (_dialogType == DialogType.PASSWORD || _dialogType == DialogType.PIN) {
				_dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
				_dialog.getButton(AlertDialog.BUTTON_POSITIVE).setContentDescription("Okay button");
				_dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setContentDescription("Cancel button");
				_dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			}
			if (_dialogType == DialogType.MESSAGE) {
				_dialog.getButton(AlertDialog.BUTTON_POSITIVE).setContentDescription("Okay button");
			}

		}
	}

	/**
	 * Receives the saved name when the rename dialog's OK is pressed. The dialog's other buttons
	 * never call it.
	 */
	public interface EditCredentialNameListener {
		public void Ok(String newName);
	}

	/**
	 * Fixed view ids and native image resource ids shared by the dialog builders and the
	 * fingerprint callbacks.
	 */
	public interface DialogIDs {

		public static final int CERT_NAME_TEXT = 1300;
		public static final int PIN_EDIT_TEXT = 1234;

		public static final int FINGERPRINT_IMAGEVIEW_ID = 1400;
		public static final int FINGERPRINT_TEXTVIEW_ID = 1401;

		public static final int FINGERPRINT_IMAGE_ID = 6;

		public static final int MYID_ROUNDEL_IMAGE_ID = 1;
		public static final int RAPID_ROUNDEL_IMAGE_ID = 5;
	}

	/**
	 * Values for _dialogType, passed in by CreatePINDialog's caller, except FINGERPRINT, which
	 * CreateFingerprintDialog sets.
	 */
	private interface DialogType {
		public static int MESSAGE = 0;
		public static int PIN = 1;
		public static int PASSWORD = 2;
		public static int YES_NO = 3;
		public static int CANCEL = 4;
		public static int FINGERPRINT = 5;
	}

	/**
	 * A non-blocking rename dialog, opened over the certificate list. It saves the name to user
	 * settings and reports it through the listener, without signalling the waiting thread.
	 */
	public class EditCredentialName {

		/*
		 * Views
		 */
		private int ID_DEFAULT_NAME_LABEL = 1;
		/**
		 * These ids only need to be unique within the rename layout. OK looks up ID_NAME in that
		 * layout alone.
		 */
		private int ID_DEFAULT_NAME = 2;
		private int ID_NAME_LABEL = 3;
		private int ID_NAME = 4;
		private int ID_RESET = 5;

		/**
		 * Shows the default name read-only and the current name editable. Next to the field is a
		 * clear button whose grey X is drawn in code.
		 */
		private LinearLayout createLayout(final String userDefinedName, final String defaultUserDefinedName) {

			LinearLayout layout = new LinearLayout(_context);
			layout.setBackgroundColor(Color.WHITE);
			layout.setOrientation(LinearLayout.VERTICAL);
			layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

			LinearLayout.LayoutParams mainL = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			mainL.setMargins(ToPixels(10), ToPixels(10), ToPixels(10), ToPixels(0));
			LinearLayout.LayoutParams subL = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			subL.setMargins(ToPixels(10), ToPixels(3), ToPixels(10), ToPixels(0));

			TextView defaultNameLabel = new TextView(_context);
			defaultNameLabel.setTextColor(Color.BLACK);
			defaultNameLabel.setId(ID_DEFAULT_NAME_LABEL);
			defaultNameLabel.setText(TextStrings.getText(8));
			defaultNameLabel.setLayoutParams(mainL);
			defaultNameLabel.setTypeface(null, Typeface.BOLD);
			final TextView defaultName = new TextView(_context);
			defaultName.setTextColor(Color.BLACK);
			defaultName.setId(ID_DEFAULT_NAME);
			defaultName.setText(defaultUserDefinedName);
			defaultName.setSingleLine(true);
			defaultName.setEllipsize(TextUtils.TruncateAt.END);
			defaultName.setLayoutParams(subL);
			TextView userDefinedNameLabel = new TextView(_context);
			userDefinedNameLabel.setTextColor(Color.BLACK);
			userDefinedNameLabel.setId(ID_NAME_LABEL);
			userDefinedNameLabel.setText(TextStrings.getText(7));
			userDefinedNameLabel.setLayoutParams(mainL);
			userDefinedNameLabel.setTypeface(null, Typeface.BOLD);

			LinearLayout editLayout = new LinearLayout(_context);
			LinearLayout.LayoutParams editL = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			editL.setMargins(ToPixels(0), ToPixels(0),
					ToPixels(0), ToPixels(10));
			editLayout.setLayoutParams(editL);

			final EditText editNameId = new EditText(_context);
			editNameId.setId(ID_NAME);
			editNameId.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			editNameId.setText(userDefinedName);
			editNameId.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE);
			editNameId.setSingleLine(false);
			editNameId.setLines(2);
			editNameId.setTextColor(Color.BLACK);

			// Set filter to restrict input length to 50 characters
			EditText editName = editNameId;
			// The name is capped at 50 characters as typed or pasted.
			editName.setFilters(new InputFilter[]{
					new InputFilter.LengthFilter(50)
			});

			LinearLayout.LayoutParams editNameLpA = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
			editNameLpA.setMargins(ToPixels(10), ToPixels(0), ToPixels(0), ToPixels(0));
			editNameId.setLayoutParams(editNameLpA);
			// A white 100dp square with two grey diagonals 12dp wide, which ImageButton then
			// scales to fit.
			Bitmap bitmap = Bitmap.createBitmap(ToPixels(100), ToPixels(100),
					Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(bitmap);
			Paint bitmapPaint = new Paint();
			bitmapPaint.setColor(Color.WHITE);
			Paint cross = new Paint();
			cross.setColor(Color.argb(255, 170, 170, 170));
			cross.setStrokeWidth(ToPixels(12));
			canvas.drawRect(0, 0, ToPixels(100), ToPixels(100), bitmapPaint);
			canvas.drawLine(0, 0, ToPixels(100), ToPixels(100), cross);
			canvas.drawLine(0, ToPixels(100), ToPixels(100), 0, cross);

			ImageButton imageButton = new ImageButton(_context);
			imageButton.setImageBitmap(bitmap);
			imageButton.setScaleType(ScaleType.CENTER_INSIDE);
			// Clearing leaves an empty field with the default as a hint, so pressing OK then saves
			// the default name.
			imageButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					editNameId.setText("");
					editNameId.setHint(defaultUserDefinedName);
				}
			});

			LinearLayout.LayoutParams imageButtonLpA = new LinearLayout.LayoutParams(ToPixels(90), LinearLayout.LayoutParams.MATCH_PARENT,1f);
			imageButtonLpA.setMargins(ToPixels(0), ToPixels(0), ToPixels(10), ToPixels(0));
			imageButton.setLayoutParams(imageButtonLpA);
			imageButton.setBackgroundColor(Color.WHITE);
			imageButton.setId(ID_RESET);

			layout.addView(defaultNameLabel);
			layout.addView(defaultName);
			layout.addView(userDefinedNameLabel);
			layout.addView(editLayout);
			editLayout.addView(editNameId);
			editLayout.addView(imageButton);
			return layout;

		}

		private void updateUserDefinedName(final String deviceId, final String certSerialNo, final String newName) {
			AndroidUserSettings userSettings = new AndroidUserSettings();
			userSettings.SetUserDefinedName(deviceId, certSerialNo, newName);
		}

		/**
		 * Shows the rename dialog. Each way of closing it sets the light theme on _context again,
		 * so the list dialog's later views keep that theme.
		 */
		void Edit(final String userName, final String defaultName, final String certSerialNo,
				final String deviceId, final EditCredentialNameListener userNameUpdated) {

			_context.setTheme(GetLightTheme());

			final LinearLayout newLayout = createLayout(userName, defaultName);

			LinearLayout title = createCustomTitle(TextStrings.getText(6), true);

			AlertDialog.Builder alertDialog = new AlertDialog.Builder(_context, GetLightTheme());

			alertDialog.setCustomTitle(title).setNegativeButton(TextStrings.getText(3), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

					_context.setTheme(GetLightTheme());

				}
			}).setPositiveButton(TextStrings.getText(2), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

					_context.setTheme(GetLightTheme());

					EditText editNameId = (EditText) newLayout.findViewById(ID_NAME);
					String newName = editNameId.getText().toString();
					// An empty name means use the default, so a stored name is never blank.
					if (newName.length() == 0) {
						newName = defaultName;
					}
					updateUserDefinedName(deviceId, certSerialNo, newName);

					userNameUpdated.Ok(newName);
				}
			}).setOnCancelListener(new OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {

					_context.setTheme(GetLightTheme());

				}
			});

			alertDialog.setView(newLayout);
			alertDialog.show();
		}
	}

	/**
	 * get native image data
	 *
	 * @param resourceId the id of the resource
	 * @return image data or null
	 */

	private static native byte[] getNativeImageData(int resourceId);

	/**
	 * Hides the keyboard for the PIN field and returns that field, or null when the dialog has
	 * none. It dereferences _dialog, so it expects the dialog to exist.
	 */
	private EditText hidePinEditTextViewsKeyboard() {
		EditText editText = (EditText) _dialog.findViewById(DialogIDs.PIN_EDIT_TEXT);
		if (editText == null) {
			return null;
		} else {
			InputMethodManager imm = (InputMethodManager) (_context.getSystemService(Context.INPUT_METHOD_SERVICE));
			imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
			return editText;
		}
	}

	/*
	 * end PIN / all dialogs
	 */

	//--------------------------------------------------------------------------------------------------
	// ConcurrencyUtilities.SignallingInterface implementation
	//
	// These methods form the interface presented to
	// ConcurrencyUtilities.WaitAndSignal which AndroidUI uses as the
	// implementation for its two methods WaitForAnswer() and SignalAnswered()
	//

	@Override
	public boolean getCurrentSignallingValue() {
		// Together with setNewSignallingValue, exposes _dialogComplete as the shared flag that
		// _waitAndSignal reads and writes.
		return _dialogComplete;
	}

	@Override
	public void setNewSignallingValue(boolean newValue) {
		_dialogComplete = newValue;
	}

	//--------------------------------------------------------------------------------------------------
	// Methods called from native code

	private Context getContext() {
		return _context;
	}

	/**
	 * Replaces the context as given, without the ContextThemeWrapper the constructor applies.
	 * _scale is not recomputed.
	 */
	private void setContext(Context context) {
		Log.v("myIDSecurityLibrary", "AndroidUI: context changing");
		_context = context;		
	}
	/**
	 * Restores the fingerprint icon and the white prompt after a help, fail or lockout message has
	 * been shown for its delay. It does nothing once the dialog is gone or is not a fingerprint
	 * dialog.
	 */
	private Runnable mResetErrorTextRunnable = new Runnable() {
		@Override
		public void run() {
			if (_dialog != null) {

				if (_dialogType == DialogType.FINGERPRINT) {
					if (_fingerPrint == null) {
						Bitmap fingerPrintBitmap = CreateBitmapForIcon(DialogIDs.FINGERPRINT_IMAGE_ID, FINGER_PRINT_DP_SIZE);
						if (fingerPrintBitmap != null) {
							_fingerPrint = new BitmapDrawable(Resources.getSystem(), fingerPrintBitmap);
						}
					}

					ImageView imageView = (ImageView) _dialog.findViewById(DialogIDs.FINGERPRINT_IMAGEVIEW_ID);
					imageView.setImageDrawable(_fingerPrint);

					TextView textView = (TextView) _dialog.findViewById(DialogIDs.FINGERPRINT_TEXTVIEW_ID);
					int textColor = Color.WHITE;

					String mMessage = "Please touch to authorize";
					textView.setTextColor(textColor);
					textView.setText(mMessage);

				}

			}
		}
	};

	/**
	 * Runs after the success delay. It records "success", closes the dialog and wakes the waiting
	 * thread.
	 */
	private Runnable mFingerprintSuccessRunnable = new Runnable() {
		@Override
		public void run() {
			if (_dialog != null) {

				if (_dialogType == DialogType.FINGERPRINT) {

					_dialogResponse = "success";
					_dialog.dismiss();
					SignalAnswered();
				}

			}
		}
	};

	/**
	 * Runs after the lockout delay. It records "failed" and ends the dialog the same way as
	 * success.
	 */
	private Runnable mFingerprintFailureRunnable = new Runnable() {
		@Override
		public void run() {
			if (_dialog != null) {

				if (_dialogType == DialogType.FINGERPRINT) {

					_dialogResponse = "failed";
					_dialog.dismiss();
					SignalAnswered();
				}

			}
		}
	};



	/*
	 * FINGER PRINT STUFF
	 */

	private static final int FINGER_PRINT_STROKE_WIDTH = 4;
	/**
	 * Sizes in dp, converted with ToPixels. Both the feedback icons and the logos are 50dp
	 * squares.
	 */
	private static final int FINGER_PRINT_DP_SIZE = 50;
	private static final int LOGO_DP_SIZE = 50;


	/**
	 * Swaps the fingerprint image for a coloured circle with a white exclamation mark: a short
	 * stroke near two thirds of the height and a bar from half to a quarter of the height. At
	 * 100px with an 8px stroke, the stroke runs from (50, 66.7) to (50, 58.7) and the bar from
	 * (50, 50) to (50, 25).
	 */
	private void fingerPrintErrorIcon() {
		int iconPixelSize = ToPixels(FINGER_PRINT_DP_SIZE);
		int startWidth = iconPixelSize;
		int startHeight = iconPixelSize;
		int strokePixelSize = ToPixels(FINGER_PRINT_STROKE_WIDTH);
		ShapeDrawable errorShapeDrawable = new ShapeDrawable(new OvalShape());
		errorShapeDrawable.setIntrinsicHeight(startHeight);
		errorShapeDrawable.setIntrinsicWidth(startWidth);
		errorShapeDrawable.setBounds(new Rect(0, 0, startWidth, startHeight));

		int errorColor = 0xfff4511e;
		errorShapeDrawable.getPaint().setColor(errorColor);
		int tickColor = 0xffffffff;

		// <-- Begin Make Exclamation -->
		Path pathExclamation = new Path();
		/*
		 * Ranges for X/Y values on screen are (0,0) topLeft to (width,height) bottomRight.
		 */
		pathExclamation.moveTo((3.0f / 6) * startWidth, (4.0f / 6) * startHeight );
		pathExclamation.lineTo((3.0f / 6) * startWidth, (4.0f / 6) * startHeight - strokePixelSize);
		pathExclamation.moveTo((3.0f / 6) * startWidth, (3.0f / 6) * startHeight);
		pathExclamation.lineTo((3.0f / 6) * startWidth, (1.0f / 4) * startHeight);

		ShapeDrawable errorPathDrawable = new ShapeDrawable(new PathShape(pathExclamation,
				startHeight,
				startWidth));
		errorPathDrawable.setIntrinsicHeight(startHeight);
		errorPathDrawable.setIntrinsicWidth(startWidth);
		errorPathDrawable.getPaint().setColor(tickColor);
		errorPathDrawable.getPaint().setStyle(Paint.Style.STROKE);
		errorPathDrawable.getPaint().setStrokeWidth(strokePixelSize);
		// <-- End Make Exclamation -->

		Drawable [] layers = new Drawable[2];
		layers[0] = errorShapeDrawable;
		layers[1] = errorPathDrawable;
		LayerDrawable layerDrawable = new LayerDrawable(layers);

		// This view exists only in the fingerprint layout. Callers check _dialog and the
		// FINGERPRINT type first.
		ImageView imageView = (ImageView) _dialog.findViewById(DialogIDs.FINGERPRINT_IMAGEVIEW_ID);
		imageView.setImageDrawable(layerDrawable);

	}


	/**
	 * Swaps the fingerprint image for a coloured circle with a white tick. At 100px the tick runs
	 * through (25, 50), (50, 75) and (75, 25).
	 */
	private void fingerPrintSuccessIcon() {
		int iconPixelSize = ToPixels(FINGER_PRINT_DP_SIZE);
		int startWidth = iconPixelSize;
		int startHeight = iconPixelSize ;
		int strokePixelSize = ToPixels(FINGER_PRINT_STROKE_WIDTH);
		ShapeDrawable successShapeDrawable = new ShapeDrawable(new OvalShape());
		successShapeDrawable.setIntrinsicHeight(startHeight);
		successShapeDrawable.setIntrinsicWidth(startWidth);
		successShapeDrawable.setBounds(new Rect(0, 0, startWidth, startHeight));

		int successColor = 0xff009688;
		successShapeDrawable.getPaint().setColor(successColor);
		int tickColor = 0xffffffff;

		// <-- Begin Make Tick -->
		Path pathTick = new Path();
		/*
		 * Ranges for X/Y values on screen are (0,0) topLeft to (width,height) bottomRight.
		 */
		pathTick.moveTo((1f / 4) * startWidth, (2f / 4) * startHeight);
		pathTick.lineTo((2f / 4) * startWidth, (3f / 4) * startHeight);
		pathTick.lineTo((3f / 4) * startWidth, (1f / 4) * startHeight);

		ShapeDrawable tickPathDrawable = new ShapeDrawable(new PathShape(pathTick,
				startHeight,
				startWidth));
		tickPathDrawable.setIntrinsicHeight(startHeight);
		tickPathDrawable.setIntrinsicWidth(startWidth);
		tickPathDrawable.getPaint().setColor(tickColor);
		tickPathDrawable.getPaint().setStyle(Paint.Style.STROKE);
		tickPathDrawable.getPaint().setStrokeWidth(strokePixelSize);
		// <-- End Make Tick -->

		Drawable [] layers = new Drawable[2];
		layers[0] = successShapeDrawable;
		layers[1] = tickPathDrawable;
		LayerDrawable layerDrawable = new LayerDrawable(layers);

		ImageView imageView = (ImageView) _dialog.findViewById(DialogIDs.FINGERPRINT_IMAGEVIEW_ID);
		imageView.setImageDrawable(layerDrawable);

	}

	private BitmapDrawable _fingerPrintLogo;

	/**
	 * Builds an icon-plus-title header for the fingerprint dialog. Unlike createCustomTitle, it
	 * always uses the MYID_ROUNDEL_IMAGE_ID logo, caches it in _fingerPrintLogo, and sets no
	 * vertical margins on the title.
	 */
	private LinearLayout createFingerprintTitle(
			String title,
			Boolean isCredentialCheck) {

		LinearLayout linearLayout;
		linearLayout = new LinearLayout(_context);
		if (isCredentialCheck) {
			linearLayout.setBackgroundColor(Color.WHITE);
		}

		LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT
				);

		linearLayout.setLayoutParams(linearLayoutParams);

		if (_fingerPrintLogo == null) {
			Bitmap fingerPrintCreatedBitmap = CreateBitmapForIcon(DialogIDs.MYID_ROUNDEL_IMAGE_ID, LOGO_DP_SIZE);
			if (fingerPrintCreatedBitmap != null) {
				_fingerPrintLogo = new BitmapDrawable(Resources.getSystem(), fingerPrintCreatedBitmap);
			}
		}

		ImageView imageViewForMyIDImage = new ImageView(_context);
		imageViewForMyIDImage.setId(DialogIDs.MYID_ROUNDEL_IMAGE_ID);
		imageViewForMyIDImage.setImageDrawable(_fingerPrintLogo);
		imageViewForMyIDImage.setScaleType(ImageView.ScaleType.FIT_CENTER);

		LinearLayout.LayoutParams imgViewGroupLayoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT
				);
		imgViewGroupLayoutParams.setMargins(
				ToPixels(10),
				ToPixels(10),
				ToPixels(10),
				ToPixels(10)
				);
		imageViewForMyIDImage.setLayoutParams(imgViewGroupLayoutParams);

		TextView dialogTitle = new TextView(_context);
		dialogTitle.setId(2);
		dialogTitle.setText(title);
		dialogTitle.setMaxLines(1);
		dialogTitle.setGravity(Gravity.CENTER_VERTICAL);
		SetTextAppearance(dialogTitle, GetDialogWindowTitle());
		// Uniform auto-sizing together with one max line shrinks long titles to fit beside the
		// logo.
		TextViewCompat.setAutoSizeTextTypeWithDefaults(dialogTitle, 1);
		LinearLayout.LayoutParams dialogTitleParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT
				);
		dialogTitleParams.setMargins(
				0,
				0,
				ToPixels(10),
				0
				);
		dialogTitle.setLayoutParams(dialogTitleParams);
		dialogTitle.setGravity(Gravity.CENTER_VERTICAL);
		linearLayout.addView(imageViewForMyIDImage);
		linearLayout.addView(dialogTitle);
		return linearLayout;
	}

	private FingerprintAuthenticator mFingerprintAuthenticator = null;





	/**
	 * Builds the logo-plus-title header used by the PIN, certificate, insert-credential and rename
	 * dialogs. isCredentialCheck gives it a white background. The logo comes from imageResourceID
	 * the first time and is cached in _myIDRoundel.
	 */
	private LinearLayout createCustomTitle(
			String title,
			Boolean isCredentialCheck) {

		LinearLayout linearLayout;
		linearLayout = new LinearLayout(_context);
		if (isCredentialCheck) {
			linearLayout.setBackgroundColor(Color.WHITE);
		}

		LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT
				);

		linearLayout.setLayoutParams(linearLayoutParams);


		if (_myIDRoundel == null) {
			Bitmap myIDRoundel = CreateBitmapForIcon(imageResourceID, LOGO_DP_SIZE);
			if (myIDRoundel != null) {
				_myIDRoundel = new BitmapDrawable(Resources.getSystem(), myIDRoundel);
			}
		}

		ImageView imageViewForMyIDImage = new ImageView(_context);
		imageViewForMyIDImage.setId(DialogIDs.MYID_ROUNDEL_IMAGE_ID);
		imageViewForMyIDImage.setImageDrawable(_myIDRoundel);
		imageViewForMyIDImage.setScaleType(ImageView.ScaleType.FIT_CENTER);

		LinearLayout.LayoutParams imgViewGroupLayoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT
				);
		imgViewGroupLayoutParams.setMargins(
				ToPixels(10),
				ToPixels(10),
				ToPixels(10),
				ToPixels(10)
				);
		imageViewForMyIDImage.setLayoutParams(imgViewGroupLayoutParams);

		TextView dialogTitle = new TextView(_context);
		dialogTitle.setId(2);
		dialogTitle.setText(title);
		dialogTitle.setMaxLines(1);
		dialogTitle.setGravity(Gravity.CENTER_VERTICAL);
		SetTextAppearance(dialogTitle, GetDialogWindowTitle());
		TextViewCompat.setAutoSizeTextTypeWithDefaults(dialogTitle, 1);
		LinearLayout.LayoutParams dialogTitleParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT
				);
		// The 20dp top and bottom margins give the title its height when it sits beside the logo.
		dialogTitleParams.setMargins(
				0,
				ToPixels(20),
				ToPixels(10),
				ToPixels(20)
				);
		dialogTitle.setLayoutParams(dialogTitleParams);


		linearLayout.addView(imageViewForMyIDImage);
		linearLayout.addView(dialogTitle);
		return linearLayout;
	}


	/**
	 * Prepares the authenticator, blocks while the fingerprint dialog is shown, then stops
	 * listening. The returned text is the authenticator's result turned into a string, not the
	 * dialog's response.
	 */
	private String displayFingerprintDialog(String title,
											String fallbackTitle,
											String message,
											String negativeButton,
											boolean hasFallback,
											long expiry)
	{
		mFingerprintAuthenticator.prepareFingerprintAuthentication(this);
		CreateFingerprintDialog(title, fallbackTitle, message,negativeButton, hasFallback, expiry);
		mFingerprintAuthenticator.stopListening();
		return String.valueOf(mFingerprintAuthenticator.getFingerprintResult());
	}

	/**
	 * Shows the tick and a green message, cancels any pending error reset, and closes the dialog
	 * as a success after delay ms.
	 */
	void onAuthenticationSucceeded(long delay) {
		if (_dialog != null) {
			if (_dialogType == DialogType.FINGERPRINT) {
				fingerPrintSuccessIcon();

				TextView v = (TextView) _dialog.findViewById(DialogIDs.FINGERPRINT_TEXTVIEW_ID);
				// Removing the reset first stops an earlier error's Runnable from overwriting the
				// success message before the dialog closes.
				v.removeCallbacks(mResetErrorTextRunnable);

				int mTextColorSuccess = 0xff009688;
				v.setTextColor(mTextColorSuccess);

				String mMessageSuccess = "Fingerprint recognized";
				v.setText(mMessageSuccess);
				v.postDelayed(mFingerprintSuccessRunnable, delay);

			}
		}
	}

	/**
	 * Shows helpString in the error colour with the error icon, then restores the normal prompt
	 * after delay ms. Any earlier pending reset is cancelled, so only the latest message's timer
	 * runs.
	 */
	void showHelp(CharSequence helpString, long delay) {
		if (_dialog != null) {
			if (_dialogType == DialogType.FINGERPRINT) {
				fingerPrintErrorIcon();
				TextView v = (TextView) _dialog.findViewById(DialogIDs.FINGERPRINT_TEXTVIEW_ID);
				v.setText(helpString);
				int mTextColorFail = 0xfff4511e;
				v.setTextColor(mTextColorFail);
				v.removeCallbacks(mResetErrorTextRunnable);
				v.postDelayed(mResetErrorTextRunnable,
						delay);

			}
		}

	}

	/**
	 * Same display as showHelp, for a failed match. The dialog stays open for another try.
	 */
	void showFail(CharSequence failString, long delay) {
		if (_dialog != null) {
			if (_dialogType == DialogType.FINGERPRINT) {
				fingerPrintErrorIcon();
				TextView v = (TextView) _dialog.findViewById(DialogIDs.FINGERPRINT_TEXTVIEW_ID);
				v.setText(failString);
				int mTextColorFail = 0xfff4511e;
				v.setTextColor(mTextColorFail);
				v.removeCallbacks(mResetErrorTextRunnable);
				v.postDelayed(mResetErrorTextRunnable,
						delay);

			}
		}

	}

	/**
	 * Shows the lockout message like showHelp, then, after the same delay, both restores the
	 * prompt and ends the dialog with "failed".
	 */
	void showLockout(CharSequence lockoutString, long delay) {
		if (_dialog != null) {
			if (_dialogType == DialogType.FINGERPRINT) {
				fingerPrintErrorIcon();
				TextView v = (TextView) _dialog.findViewById(DialogIDs.FINGERPRINT_TEXTVIEW_ID);
				v.setText(lockoutString);
				int mTextColorFail = 0xfff4511e;
				v.setTextColor(mTextColorFail);
				v.removeCallbacks(mResetErrorTextRunnable);
				v.postDelayed(mResetErrorTextRunnable,
						delay);
				v.postDelayed(mFingerprintFailureRunnable,
						delay);

			}
		}

	}

	/*
	 * END FINGER PRINT STUFF
	 */

}
