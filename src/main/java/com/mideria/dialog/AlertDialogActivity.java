/*
 * Shows a non-cancelable alert whose title and message come from the launching intent's extras,
 * with one OK button whose label is translated. Pressing OK finishes the activity and then unlocks
 * the lock obtained from getHostThread().
 */
package com.mideria.dialog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.Button;

import com.mideria.i18n.TranslateHelper;
import com.mideria.mcm.BaseActivity;
import com.mideria.mcm_framework.R;

public class AlertDialogActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final String sOkTxt = TranslateHelper.translate(getHostThread(), "891507",R.string.btn_ok);
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final Bundle oExtras = getIntent().getExtras();
	    // setCancelable(false) stops back presses and outside taps from dismissing the dialog, so
	    // the OK listener is its only dismissal path.
	    AlertDialog alert = builder.setTitle(oExtras.getString(BaseActivity.EXTRA_TITLE))
	    	.setCancelable( false )
	    	.setMessage(oExtras.getString(BaseActivity.EXTRA_MESSAGE))
	    	.setPositiveButton(sOkTxt, new DialogInterface.OnClickListener() {
	    		public void onClick( DialogInterface dialog, int id ) {
	    			finish();
					getHostThread().getLock().unlock();
	    		}
	    	}).show();
	    trackDialog(alert);
		Button okButton = alert.getButton(AlertDialog.BUTTON_POSITIVE);
		okButton.setContentDescription("Okay button");
	}


}
