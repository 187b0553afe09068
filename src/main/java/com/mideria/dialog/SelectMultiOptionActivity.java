/*
 * Lists the strings from the "options" extra as radio buttons and selects the first. On submit, it
 * stores the chosen option's position in the host thread's prompt result and resumes the host
 * thread. The header and sub-header take the "title" and "subHeaderText" extras. The menu button
 * and the back key cancel with prompt id "891204".
 */
package com.mideria.dialog;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.mideria.util.CryptoEngine;
import com.mideria.i18n.TranslateHelper;
import com.mideria.mcm.BaseActivity;
import com.mideria.mcm_framework.R;

public class SelectMultiOptionActivity extends BaseActivity implements View.OnClickListener
{
   @Override
   protected void onCreate(Bundle savedInstanceState) 
   {
	 super.onCreate(savedInstanceState);
	 setContentView(R.layout.activity_select_multi_option);
	 View submitButton = findViewById(R.id.submitButton);
	 TranslateHelper.translateView(submitButton, getHostThread(), "891503", R.string.submitText);
	 Bundle b = getIntent().getExtras();
     String[] options = b.getStringArray("options");
     String headerText = b.getString("title");
     setTextIfPresent(R.id.headerText, headerText);
     String subHeaderText = b.getString("subHeaderText");
     setTextIfPresent(R.id.subHeaderText, subHeaderText);
     
     ImageButton backButton = (ImageButton) findViewById(R.id.backToMenuBtn);
     getActionBar().hide();
     
     RadioGroup radioGrp = (RadioGroup)findViewById(R.id.radioGroup1);
     
     for (int i=0; i<options.length;)
     {
        RadioButton button1 = new RadioButton(this);
        // The button is added to the group before it is styled, so its child position equals the
        // loop index.
        radioGrp.addView(button1);
        button1.setTextSize(18);
        
        button1.setTextColor(Color.BLACK);
        button1.setText(options[i]);
        // Ids equal option indexes, so check(0) below selects the first option.
        button1.setId(i);
        
        ++i;	
     }
     
     radioGrp.check(0); //auto select the first
     radioGrp.invalidate();
	}
   
   private void setTextIfPresent(int id, String text)
   {
		TextView theView = (TextView)findViewById(id);
		// Text is set only when CryptoEngine.stringDigest returns true; otherwise the layout's own
		// text stays.
		if (CryptoEngine.stringDigest(text))
			theView.setText(text);	   
   }
   
   @Override
   public void onClick(View v) 
   {
   
    int id = v.getId();
    if (id == R.id.backToMenuBtn)
    {
	    	 cancelFromMenuButton("891204", true);
    }
    else if (id == R.id.submitButton)
    {
	      selectMultiOption(v);
    }
	}

   @Override
   public void onBackPressed() 
   {
	  cancelFromBackKey("891204", true);
	}
	

   public final void selectMultiOption(View theButton)
   {
	   	// determine which of the radio buttons has been selected
	   	RadioGroup grp = (RadioGroup)findViewById(R.id.radioGroup1);
	   	// Finds the checked button and uses its position in the group as the result, so the first
	   	// option gives 0.
	   	View radioButton = grp.findViewById(grp.getCheckedRadioButtonId());
	   	int userSelection = grp.indexOfChild(radioButton);
      	
	   	//Store the option selected by the user 
	   	getHostThread().getPromptResult().setSelectedOption(userSelection);
      	
	   	//Pass control back to the calling thread
	   	resumeHostThread();
    }
   
}
