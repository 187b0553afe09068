/*
 * Shows a waiting screen with a spinner while the host thread initialises, then finishes with a
 * result code that tells the caller the outcome. A local broadcast receiver does the work: it
 * handles initialisation-state and network-exception broadcasts, and it retries on a ten-second
 * timer while the host is not yet initialised. The receiver, the timer task and the lifecycle
 * methods share the flags cancelled, started, retryPending and initializing. onStart must run
 * before events are acted on. Events that arrive while stopped are held as retryPending and
 * replayed by the next onStart.
 */
package com.mideria.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.mideria.i18n.TranslateHelper;
import com.mideria.mcm.HostThread;
import com.mideria.mcm.HostThreadWrapper;
import com.mideria.mcm_framework.R;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Result codes set here are 3 for a network exception (carrying its intent), 2 for initialised but
 * not managed, RESULT_OK when managed, and RESULT_CANCELED after the user confirms cancelling.
 */
public class WaitingForValidClientActivity extends SpinnerAnimationActivity implements View.OnClickListener
{
    private TextView headerView; 
    private TextView subHeaderView;
    private Button cancelButton;
    /**
     * Set only when the user confirms the cancel dialog; while true, both the receiver and a
     * pending retry do nothing until onStart resets it.
     */
    private boolean cancelled;
    private ScheduledThreadPoolExecutor executor2;
    /**
     * Records that a retry was owed while the activity was stopped; onStart consumes it once and
     * clears it.
     */
    private boolean retryPending;
    /**
     * Chooses which pair of texts updateStatusText shows: true right after start, false once an
     * uninitialised state has been reported.
     */
    private boolean initializing;
    /**
     * True only between onStart and onStop; decides whether events are acted on now or deferred.
     */
    private boolean started;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_waiting_for_valid_client);
        getActionBar().hide();
        
        headerView = (TextView) findViewById(R.id.headerText);
        // These texts are replaced by updateStatusText when onStart runs.
        String explainText = TranslateHelper.translateWithDefault(getHostThread(), "891442",R.string.ensureNetworkConnectivity);
        headerView.setText(explainText);
     
        subHeaderView = (TextView) findViewById(R.id.subHeaderText);
        String subText = TranslateHelper.translateWithDefault(getHostThread(), "891443",R.string.attemptingReconnect);
        subHeaderView.setText(subText);
   
        ImageButton backButton = (ImageButton) findViewById(R.id.backToMenuBtn);
        backButton.setOnClickListener(this);
       
        cancelButton = (Button) findViewById(R.id.cancelBtn);
        final String cancelText = TranslateHelper.translateWithDefault(getHostThread(), "891505",R.string.btn_cancel);
        cancelButton.setText(cancelText);
        cancelButton.setOnClickListener(this);
        
        setSpinnerView((ImageView) findViewById(R.id.imageToRotate));
        retryPending = false;
    }
    
    
    @Override
    protected void onNewIntent(Intent intent) 
    {
   	super.onNewIntent(intent); 
    }
    
    @Override
    protected void onResume()
    {
	    super.onResume();
	        
	    // notify listeners that this activity has appeared
	    Intent notificationIntent = new Intent("WaitingForValidClientHasAppeared");
	    // Sent on every resume, so listeners also hear about it when the activity returns from the
	    // background.
	    androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).sendBroadcast(notificationIntent);
    }

    @Override
    protected void onStart()
    {
    	super.onStart();
    	cancelled = false;
    	// One executor is kept across starts; a new one is made only when none is usable.
    	if (executor2 == null || executor2.isShutdown())
    		executor2 = new ScheduledThreadPoolExecutor(1);
    	started = true;
    	
    	// register for the appropriate notifications
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("CommandThreadInitialisationStateChange"));
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("NetworkExceptionNotification"));
        // Replays a retry that was deferred because the timer or a broadcast fired while the
        // activity was stopped.
        if (retryPending) {
        	HostThreadWrapper.getInstance().retryInitialisation();
        	retryPending = false;
        }
        initializing = true;
        updateStatusText();
    }
    
    @Override
    protected void onStop() {
    	super.onStop();
    	// From here on, the receiver and the timer task set retryPending and unregister instead of
    	// acting.
    	started = false;
    	initializing = false;
    }
    
    @Override
    protected void onDestroy() {
    	// Receiver removal and executor shutdown happen before super.onDestroy so no late
    	// broadcast or timer task reaches a destroyed activity.
    	androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    	if (executor2 != null)
    		executor2.shutdownNow();
    	super.onDestroy();
    }
    
    /**
     * The task runs on the executor's single thread, not the UI thread. For example, an
     * uninitialised report at t=0 runs the task at about t=10s. If still started, it asks for
     * another initialisation attempt, whose outcome arrives as a new broadcast. If stopped, it
     * marks retryPending, and the next onStart retries at once.
     */
    private void scheduleRetry(final Context context) {
        executor2.schedule(new Runnable()
        {
          public void run()
          {
           if (!cancelled) {
        	   if (started) {
        		   Log.d("com.mideria.mcm", "Waited ten seconds, now trying again");
        		   HostThreadWrapper.getInstance().retryInitialisation();
        	   }
        	   else {
        		   retryPending = true;
                   // we no longer want to be notified of things
                   androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        	   }
           }
          }
        }, 10, TimeUnit.SECONDS);
    }
   
    /**
     * Called from onStart and from the receiver; it must run on the UI thread because it touches
     * views.
     */
    private void updateStatusText() {
        if (initializing) {
            headerView.setText(TranslateHelper.translateWithDefault(getHostThread(), "891321",R.string.text_please_wait));
            subHeaderView.setText(TranslateHelper.translateWithDefault(getHostThread(), "891066",R.string.initializing));
            cancelButton.setVisibility(View.GONE);
        }
        else {
            headerView.setText(TranslateHelper.translateWithDefault(getHostThread(), "891442",R.string.ensureNetworkConnectivity));
            subHeaderView.setText(TranslateHelper.translateWithDefault(getHostThread(), "2000022",R.string.attemptingToConnect));
            cancelButton.setVisibility(View.VISIBLE);
        }
        
    }
    // this receiver is how we listen out for stuff from the broadcast manager
    private BroadcastReceiver receiver = new BroadcastReceiver() 
    {
	    @Override
	    public void onReceive(Context context, Intent intent) 
	    {
	    	if (!cancelled) {
	    		if (started) {
			        // A network exception finishes at once with code 3 and passes the broadcast
			        // intent back to the caller.
			        if (intent.getAction().equals("NetworkExceptionNotification"))
			        	WaitingForValidClientActivity.this.setResult(3, intent);
			        else {
			          // Not initialised yet: the screen shows the connect prompt with Cancel
			          // visible, and a retry is scheduled; the receiver stays registered for the
			          // next broadcast.
			          if (!HostThread.isInitialised()) {
			        	  Log.d("com.mideria.mcm", "Waiting for ten seconds");
			              initializing = false;
			              updateStatusText();
			              scheduleRetry(context);
			              return;
			          }
			          
			          if (!HostThread.isManaged()) {
			            WaitingForValidClientActivity.this.setResult(2);
			          }
			          else {
			        	Intent returnIntent = null;
			        	// A non-empty value of this extra from the launching intent is copied into
			        	// the result; when it is null or empty, the OK result carries no intent.
			        	String extraParam = getIntent().getStringExtra("com.mideria.mcm.WorkflowControlActivity.intentExtraCollectUpdatesParam1");
			            if ((extraParam != null) && (!extraParam.isEmpty())) {
			              returnIntent = new Intent();
			              returnIntent.putExtra("com.mideria.mcm.WorkflowControlActivity.intentExtraCollectUpdatesParam1", extraParam);
			            }
			            
			            WaitingForValidClientActivity.this.setResult(Activity.RESULT_OK, returnIntent);
			          }
			        }
			        
		            // we no longer want to be notified of things
		            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
		            // Reached after any final result, so exactly one result is set before
		            // finishing.
		            finish();
	    		}
	    		else {
	    			// While stopped, the event is not acted on; the next onStart retries
	    			// initialisation and re-registers the receiver.
	    			retryPending = true;
		            // we no longer want to be notified of things
		            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
	    		}
		    }
	    }
    };



    /**
     * Both the back-to-menu button and the Cancel button lead to the same confirmation.
     */
    public void onClick(View v)
    {
	  	  int id = v.getId();
	  	  if (id == R.id.backToMenuBtn || id == R.id.cancelBtn)
	  	  {
	  	    	showCancelDialog();
	  	  }
    }
    
    @Override
    public void onBackPressed() 
    {
    	// Back press does not finish directly; the activity leaves only through the dialog or a
    	// final result.
    	showCancelDialog();
    }

    private void showCancelDialog() {
      final String title = TranslateHelper.translateWithDefault(getHostThread(), "891505",R.string.btn_cancel);
      final String theQuestion = TranslateHelper.translateWithDefault(getHostThread(), "891204",R.string.default_cancel_prompt);
      final String button1String = TranslateHelper.translateWithDefault(getHostThread(), "891508",R.string.btn_yes);
      final String button2String = TranslateHelper.translateWithDefault(getHostThread(), "891509",R.string.btn_no);
           
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder
        .setTitle(title)
        .setMessage(theQuestion)
        .setPositiveButton(button1String, new DialogInterface.OnClickListener()
        {
          public void onClick(DialogInterface dialog, int which)
          {
      	    if (which == DialogInterface.BUTTON_POSITIVE)
      	    {
                cancelled = true;
      	        // shutdownNow discards a scheduled retry so it cannot fire after cancelling; a
      	        // later onStart would create a fresh executor.
      	        executor2.shutdownNow(); 
      	        setResult(Activity.RESULT_CANCELED);
      	        finish();
      	    }
            dialog.cancel();
          }
        })
        .setNegativeButton(button2String, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which)
          {  
            dialog.cancel();
          }
        });
      
      AlertDialog cancelDialog = builder.show();
      trackDialog(cancelDialog);
    }      
}
