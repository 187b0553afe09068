/*
 * Shows the security questions passed in the "questions" string array extra, adding one question
 * label and one answer field per question to the question panel, with a prompt whose wording
 * depends on the question count. When the user presses the keyboard's "next" action on the last
 * answer field and every field holds at least one character, the answers are read in question
 * order and stored in the host thread's prompt result, and then the host thread is resumed. Each
 * answer field has a reveal icon that switches it between masked and visible text. The back button
 * and the back key both cancel through the base activity with prompt id "891204".
 */
package com.mideria.dialog;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.InputType;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mideria.util.CryptoEngine;
import com.mideria.i18n.TranslateHelper;
import com.mideria.mcm.BaseActivity;
import com.mideria.mcm_framework.R;

public class SecurityQuestionsActivity extends BaseActivity implements View.OnClickListener
{

	
   @Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_security_questions);
        getActionBar().hide();
        ImageButton backButton = (ImageButton) findViewById(R.id.backToMenuBtn);
        backButton.setOnClickListener(this);
        
       Bundle b = getIntent().getExtras();
       // The caller must supply a "questions" array; with no extras or no such key, reading its
       // length below throws.
       String[] questions = b.getStringArray("questions");
       int questionsCount = questions.length;
       
       TextView prompt = (TextView)findViewById(R.id.TvSecQuestPrompt);
       prompt.setText(buildPromptText(questionsCount));
       
       // With zero questions only the prompt is shown, no answer fields or listeners exist, and
       // nothing can be submitted from this screen.
       if (questions.length > 0)
       {
		
		 final EditText[] answers = new EditText[questionsCount];
		
		 addQuestions(answers, questions);
		
		 final int count = questionsCount;
		 // Only the last field can submit, so the answers are checked only after the user reaches
		 // the final question.
		 EditText lastAnswer = answers[count - 1];
		 lastAnswer.setOnEditorActionListener(new TextView.OnEditorActionListener() 
			{  	
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
				{
					//hide keyboard
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				   		// The keyboard is hidden on any editor action from the last field, even
				   		// when the answers are not submitted.
				   		imm.hideSoftInputFromWindow(answers[count - 1].getWindowToken(), 0);
				   		
					//if "next" pressed, and all answers have been entered
					if ((actionId == EditorInfo.IME_ACTION_NEXT) && allFilled(answers))
					{
						String[] ansArray = getAnswers(answers);
						saveSecurityQuestions(ansArray);
						// Returning true consumes the action; the false below leaves an incomplete
						// or non-"next" action to the default handling.
						return true;
					}
					
					return false;
				}
			});
		 
		 // This callback is attached only to the last answer field.
		 lastAnswer.setCustomSelectionActionModeCallback(new ActionMode.Callback()
		  {
				
			   public boolean onPrepareActionMode(ActionMode mode, Menu menu)
			  	{
			   	return false;  //preventing user selection/copy of text etc in answers field
			  	}
			  
			   public void onDestroyActionMode(ActionMode mode) {
				   
			   }
			
			   // Returning false stops the contextual action mode from starting, so no copy, cut
			   // or paste menu appears.
			   public boolean onCreateActionMode(ActionMode mode, Menu menu) {
				   return false;
			   }
			
			   public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
				   return false;
			   }
		  });
       }
	
	  
	}
	   
   /**
    * Picks the translation by count: 0 gives the unconfigured text, 1 the single-question text,
    * and anything above 1 passes the "891441" text and the count to CryptoEngine.hashToString, so
    * 3 questions pass 3 as the only argument.
    */
   private String buildPromptText(int questionsCount)
   {		
		  String theText = "";
		  if (questionsCount == 0)
			  theText = TranslateHelper.translateWithDefault(getHostThread(), "891040", R.string.security_questions_unconfigured);
		  else if (questionsCount == 1)
			  theText = TranslateHelper.translateWithDefault(getHostThread(), "891440", R.string.oneConfiguredSecurityQuestion);
		  else if (questionsCount > 1)
			  theText = CryptoEngine.hashToString(TranslateHelper.translateWithDefault(getHostThread(), "891441", R.string.multipleSecurityQuestions), new Object[]{questionsCount});
		  return theText;
   }
   
   /**
    * Fills the caller's answers array in place, so it needs at least questions.length slots.
    */
   private void addQuestions(final EditText[] answers, String[] questions)
	   {
		    LinearLayout secQuests = (LinearLayout)findViewById(R.id.questionPanel);
		    
		    TextView theQuestion;
		    for (int i=0; i < questions.length; i++)
		    {
		       theQuestion = (TextView)getLayoutInflater().inflate(R.layout.sec_question, null);
		       theQuestion.setText(questions[i]);
		       
		       answers[i] = (EditText)getLayoutInflater().inflate(R.layout.seq_answer, null);
		       
		       // Each field gets its own reveal listeners, bound to that field through the final
		       // parameter.
		       setupRevealToggle(answers[i]);
		       
		       // The index is zero-based, so the first field is described as "Security Answer 0".
		       answers[i].setContentDescription("Security Answer " + i);
		       
		       // The label is added before its answer, so the panel alternates question and
		       // answer.
		       secQuests.addView(theQuestion);
		       secQuests.addView(answers[i]);
		    }
	   }
   
   /**
    * Two paths toggle the field. A click toggles and announces the new state only when
    * accessibility is enabled. A press on the right-hand icon toggles without any announcement.
    */
   private void setupRevealToggle(final EditText answer)
   {

       answer.setOnClickListener(new View.OnClickListener()
       {	
		    public void onClick(View v)
		    {
		    	AccessibilityManager manager = (AccessibilityManager) getApplicationContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
		    	// With accessibility off a click does nothing here, and only the icon press
		    	// toggles.
		    	if (manager.isEnabled())
		    	{
		    		AccessibilityEvent e = AccessibilityEvent.obtain();
		    		e.setEventType(AccessibilityEvent.TYPE_ANNOUNCEMENT);
		    		Drawable revealIcon;
		    		// The field counts as revealed only when its input type equals the
		    		// visible-password value set in the else branch; any other type is treated as
		    		// masked.
		    		if (answer.getInputType() == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)
		    		{
		    			revealIcon = getResources().getDrawable(R.drawable.not_revealed_icon);
		    			answer.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		                // Keeps the cursor at the end of the text after the input type change.
		                answer.setSelection(answer.length());
		                e.getText().add(TranslateHelper.translate(getHostThread(), "2000039"));
		    		}
		    		else
		    		{
		    			 revealIcon = getResources().getDrawable(R.drawable.reveal_icon);
		    			 answer.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
		                 answer.setSelection(answer.length());
		                 e.getText().add(TranslateHelper.translate(getHostThread(), "2000040"));
		    		}
		    		// The new icon copies the current right drawable's bounds (index 2 of left,
		    		// top, right, bottom), because setCompoundDrawables draws a drawable at its
		    		// own bounds. The field's layout must therefore provide a right drawable.
		    		revealIcon.setBounds(answer.getCompoundDrawables()[2].getBounds()); 
                    answer.setCompoundDrawables(null, null, revealIcon, null);
                    manager.sendAccessibilityEvent(e);
		    	}
		    }
       });
       
       answer.setOnTouchListener(new View.OnTouchListener() 
       {
        
           public boolean onTouch(View v, MotionEvent event) 
               {
                  if (event.getAction() == MotionEvent.ACTION_DOWN)
                  {
                	 // A press counts as on the icon when its X is within the icon's width of the
                	 // field's right edge; for a right edge of 600 and a 48-wide icon, that is X
                	 // of 552 or more.
                	 if (event.getRawX() >= (answer.getRight() - answer.getCompoundDrawables()[2].getBounds().width())) 
                     { 
                        // toggle reveal icon
                    	 Drawable revealIcon;
                         if (answer.getInputType() == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)
                         {
                            revealIcon = getResources().getDrawable(R.drawable.not_revealed_icon);
                            answer.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                            answer.setSelection(answer.length());
                         }
                         else
                         {
                        	 revealIcon = getResources().getDrawable(R.drawable.reveal_icon);
                        	 answer.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                             answer.setSelection(answer.length());
                          }
                         
                         revealIcon.setBounds(answer.getCompoundDrawables()[2].getBounds()); 
                         answer.setCompoundDrawables(null, null, revealIcon, null);
                         
                        // Consuming the press keeps it from reaching the field's normal touch
                        // handling; other touches return false and are edited as usual.
                        return true;
                      } 
                   }
                  return false;
                }
        });
       
   }
    
   /**
    * Stops at the first empty field; an empty array counts as filled.
    */
   public boolean allFilled(EditText[] answers)
   {
		//test whether at least 1 character has been entered in each answer field
		for (EditText answer : answers)
			if ((answer.getText() == null) || (answer.getText().length() < 1))
				return false;
			
		return true;
   
   }
   
   private String[] getAnswers(EditText[] answers)
   {
		//retrieve and return the answers entered by the user
		String[] answersArray = new String[answers.length];
		
		for (int i=0; i < answers.length; i++)
			answersArray[i] = answers[i].getText().toString();
		
		return answersArray;
   }
   
   /**
    * The answers must be stored before the resume, so the host thread finds them in its prompt
    * result when it continues.
    */
   public final void saveSecurityQuestions(String[] answers)
   {
     //Store the answers entered by the user for the security questions          	
		getHostThread().getPromptResult().setSecurityQuestions(answers);
   	
		//Pass control back to the calling thread
		resumeHostThread();
   }
   
    public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event)
    {
    	/**
    	 * We are announcing what the title of the screen is.
    	 */
	    TextView textView = (TextView)findViewById(R.id.TvSecQuestPrompt);
	    // Returning true reports the event as fully populated, so only the prompt text is
	    // announced.
	    event.getText().add(textView.getText());
    	return true;
    }
	  
	  
	 @Override
 	 public void onClick(View v) 
	 {
		  if (v.getId() == R.id.backToMenuBtn)
		  {
		    	 cancelFromMenuButton("891204", true);
		  }
		 }
		 
	 @Override
	 public void onBackPressed() 
	 {
		  cancelFromBackKey("891204", true);
	 }
		   

}
