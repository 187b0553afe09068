/*
 * Routes a workflow request, chosen by a numeric start mode read from the launch intent or a new
 * intent, to the matching step: a QR code scan, a provision, collect-updates or unlock request,
 * holder recovery, the fingerprint or change-PIN screen, or a terminal success, error or cancel
 * outcome passed to the notify methods. Child activities report back through onActivityResult,
 * where a request code equal to the starting mode decides whether to continue on the host thread
 * or to finish and notify. The provisionViaQrCode flag links a successful scan to the provision
 * request that follows, and it survives recreation through the saved instance state. Permission
 * results for request code 1 either finish with a result or show an explanatory dialog first.
 */
package com.mideria.mcm;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;

import com.mideria.CollectUpdatesResponseCallback;
import com.mideria.ProvisionResponseCallback;
import com.mideria.UnlockResponseCallback;
import com.mideria.dialog.ChangePinActivity;
import com.mideria.dialog.EnableFingerprintActivity;
import com.mideria.dialog.ErrorActivity;
import com.mideria.dialog.QRCodeActivity;
import com.mideria.i18n.TranslateHelper;
import com.mideria.mcm_framework.R;
import com.mideria.util.TextHelper;

/**
 * A very small activity class that hosts a number of workflow dialogs.
 */
public class WorkflowControlActivity extends BaseActivity
{      
  /**
   * State variables
   */
  private String dialogMessage;
  /**
   * Mode last read from an intent; 0 means there is nothing to do. onCreate resets it to 0 before
   * the first intent is read.
   */
  private int startMode;	
  /**
   * Set true only when the QR scan returns RESULT_OK. processProvisionIntent copies it into the
   * workflow properties, and start mode 12 reads it to pick its route.
   */
  private boolean provisionViaQrCode = false;
  /**
   * Value 1 serves as the QR scan start mode, and the same number is used as the scan's request
   * code.
   */
  private final int initialMode = 1;		
	    
  /**
   * Check which intent the activity has been launched with, and record it.
   * 
   * @param intent the start Intent received by the Activity.
   */  
  private void handleStartIntent(Intent intent)
  { 
    WorkflowProperties workflowProperties;
     
    // The extra is removed and the intent is stored again, so a later getIntent() in this instance
    // finds no start mode and reads 0.
    startMode = intent.getIntExtra("com.mideria.mcm.WorkflowControlActivity.StartMode", 0);
    intent.removeExtra("com.mideria.mcm.WorkflowControlActivity.StartMode");
    setIntent(intent);
    
    workflowProperties = HostThreadWrapper.getInstance().getWorkflowProperties();
    
    // Start mode 12 selects the QR code scan or the provision request
    if (startMode == 12)
    {
      // Example: if an earlier scan succeeded (flag true), mode 12 becomes 1 and the scanner opens
      // again. Otherwise it becomes 6, and this intent's own extras serve as the provision
      // request.
      startMode = provisionViaQrCode ? initialMode : 6;
    }
    
    switch (startMode)
    {
      // No start mode, or one already consumed, so nothing happens.
      case 0:
        break;
        
      case initialMode:
        {
          Intent collectCertStarter;
          collectCertStarter = new Intent(this, QRCodeActivity.class);
          // The provisioner name is set before the scanner starts. A missing extra defaults to
          // false, which picks the name used with a user PIN.
          applyProvisionerName(intent.getBooleanExtra("com.interecede.mcm.WorkflowControlActivity.ProvisionForExport", false));
          startActivityForResult(collectCertStarter, 1);          
        }
        break;
        
      // Modes 2, 4 and 5 end the workflow. Each sets the state to done and sets the result before
      // finish so the caller receives it. All three notify methods then get the same status:
      // Error, Success or UserAborted.
      case 2:
        workflowProperties.setState(WorkflowState.eDone);
        setResult(2, intent);
        finish();
        notifyProvisionResult(ProvisionResponseCallback.ResponseStatus.Error);
        notifyUnlockResult(UnlockResponseCallback.ResponseStatus.Error);
        notifyCollectUpdatesResult(CollectUpdatesResponseCallback.ResponseStatus.Error);
        // Only the error path hands recorded SOAP send failures to the host thread wrapper.
        if (HostThreadWrapper.getInstance().getSoapStatus().hasAtLeastOneSendSoapRequestFailure())
        {
          HostThreadWrapper.getInstance().handleSoapRequestFailures();
        }
        break;
        
      case 3:
        // Mode 3 closes the activity without a result or any notification.
        finish();
        break;
        
      case 4:
        workflowProperties.setState(WorkflowState.eDone);
        setResult(RESULT_OK, intent);
        finish();
        notifyProvisionResult(ProvisionResponseCallback.ResponseStatus.Success);
        notifyUnlockResult(UnlockResponseCallback.ResponseStatus.Success);
        notifyCollectUpdatesResult(CollectUpdatesResponseCallback.ResponseStatus.Success);
        break;
        
      case 5:
        workflowProperties.setState(WorkflowState.eDone);
        setResult(RESULT_CANCELED, intent);
        finish();
        notifyProvisionResult(ProvisionResponseCallback.ResponseStatus.UserAborted);
        notifyUnlockResult(UnlockResponseCallback.ResponseStatus.UserAborted);
        notifyCollectUpdatesResult(CollectUpdatesResponseCallback.ResponseStatus.UserAborted);
        break;
        
      case 6:
        // The flag is cleared so this provision, built from the intent's own extras, is recorded
        // as not coming from a QR scan.
        provisionViaQrCode = false;
        processProvisionIntent(intent);
        break;
        
      case 7:
        {
          String collectUpdatesParam;

          // Modes 7 to 11 all clear the QR provisioning flag in the shared workflow properties
          // before they start.
          workflowProperties.setProvisionViaQrCode(false);
          
          collectUpdatesParam = intent.getStringExtra("com.mideria.mcm.WorkflowControlActivity.intentExtraCollectUpdatesParam1");
          
          // "email" goes straight to collect updates, anything else goes through the collect updates request
          if (collectUpdatesParam.equals("email")) 
          {
            getHostThread().collectUpdates("email");
          }
          else
          {
            // This goes through a request with code 7, and its result comes back to
            // onActivityResult case 7.
            startCollectUpdates(collectUpdatesParam);
          }          
          break;
        }
        
      case 8:
        workflowProperties.setProvisionViaQrCode(false);
        startUnlock();
        break;
        
      case 9:
        workflowProperties.setProvisionViaQrCode(false);
        // Recovery runs directly on the host thread, with no child activity and no result to wait
        // for.
        getHostThread().recoverHolder();
        break;        
        
      case 10:
        {
          Intent fingerprintIntent = new Intent(this, EnableFingerprintActivity.class);
          workflowProperties.setProvisionViaQrCode(false);
          // The fingerprint and change-PIN screens are started without a request code, so
          // onActivityResult never sees their results.
          startActivity(fingerprintIntent);
        }
        break;
        
      case 11:
        {
          Intent changePinIntent = new Intent(this, ChangePinActivity.class);
          workflowProperties.setProvisionViaQrCode(false);
          startActivity(changePinIntent);
        }
        break;
    }   
  }
	 
  
  private void startCollectUpdates(String collectUpdatesParam) 
  {
    // Request code 7 matches the case in onActivityResult, which reads this parameter back from
    // the returned intent.
    startRequestWithParam(7, collectUpdatesParam);
  }

  /**
   * A true argument selects the provisioner name for provisioning without a user PIN. Either name
   * is stored in the keystore, which holds it for the provisioning that follows.
   */
  private void applyProvisionerName(boolean provisionWithoutUserPin)
  {
	  String provisionerName;
	  
	  if (provisionWithoutUserPin)
	  {
		  provisionerName = "MideriaSoftProvisionerWithoutUserPinName";
	  }
	  else
	  {
		  provisionerName = "MideriaSoftProvisionerName";
	  }
	  HostJavaSecureKeystore.setProvisionerName(provisionerName);
  }
  
  /**
   * Starts the unlock request
   */
  private void startUnlock() 
  {
    // The result arrives in onActivityResult case 8, which unlocks on RESULT_OK.
    startRequest(8);
  }
  
  /**
   * Each extra that is null or empty is skipped, so any value already in the workflow properties
   * is kept. Only then is the provision state set and request 6 started.
   */
  private void processProvisionIntent(Intent intent)
  {
    WorkflowProperties workflowProperties;

    workflowProperties = HostThreadWrapper.getInstance().getWorkflowProperties();
    String jobNumber = intent.getStringExtra(IntentExtras.job);
    if (TextHelper.isNotEmpty(jobNumber))
    {
      workflowProperties.setJob(jobNumber);
    }
    String jobGuid = intent.getStringExtra(IntentExtras.guid);
    if (TextHelper.isNotEmpty(jobGuid))
    {
      workflowProperties.setGuid(jobGuid);
    }
    String serverHost = intent.getStringExtra(IntentExtras.otp);
    if (TextHelper.isNotEmpty(serverHost))
    {
      workflowProperties.setServerName(serverHost);
    }
    String serverurl = intent.getStringExtra(IntentExtras.url);
    if (TextHelper.isNotEmpty(serverurl))
    {
      workflowProperties.setUrl(serverurl);
    }
    String nonAndroidIdDeviceId = intent.getStringExtra("com.mideria.mcm.EXTRA_CARRIER_ID");
    // If the keystore rejects the carrier ID, the method returns before the state is set and no
    // provision request starts.
    if (nonAndroidIdDeviceId != null && !nonAndroidIdDeviceId.isEmpty())
    {
      // Carrier ID is set as the non-Android ID device identifier
      if (!HostJavaSecureKeystore.setNonAndroidIdDeviceIdentifier(nonAndroidIdDeviceId))
      {
        Log.w("com.mideria.mcm.WCA", "Failed to set the non-Android ID device identifier");
        return;
      }
      workflowProperties.setCarrierId(nonAndroidIdDeviceId);
    }

    // Unlike mode 1, the provisioner name here changes only when the extra is present, so an
    // earlier choice stays otherwise.
    if(intent.hasExtra("com.interecede.mcm.WorkflowControlActivity.ProvisionForExport"))
    {
      applyProvisionerName(intent.getBooleanExtra("com.interecede.mcm.WorkflowControlActivity.ProvisionForExport", false));
    }

    workflowProperties.setState(WorkflowState.eProvisionDevice);
    // The flag must already hold its final value here. Result case 1 sets it true before calling
    // this method, and mode 6 sets it false.
    workflowProperties.setProvisionViaQrCode(provisionViaQrCode);
    startRequest(6);
  }
  
  /**
   * Maps the returned intent's keys onto the error screen's keys, for example DetailMessage
   * becomes errorText and ErrorCode becomes DiagnosticCode. This activity is not finished, so it
   * stays beneath the error screen.
   */
  private void showErrorActivity(Intent errorReturnIntent)
  {
    Intent errorIntent = new Intent(this, ErrorActivity.class);
    errorIntent.putExtra("CaptionText", errorReturnIntent.getStringExtra("CaptionText"));
    errorIntent.putExtra("errorText", errorReturnIntent.getStringExtra("DetailMessage"));
    errorIntent.putExtra("HttpStatus", errorReturnIntent.getStringExtra("HTTPStatus"));
    errorIntent.putExtra("DiagnosticCode", errorReturnIntent.getStringExtra("ErrorCode"));
    errorIntent.putExtra("StayOnThisActivity", false);
    errorIntent.putExtra("RetryVisbility", true);
    startActivity(errorIntent);	  	
  }
  
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
	  // Each request code equals the start mode that launched it: 1 for the QR scan, 6 provision,
	  // 7 collect updates, 8 unlock.
	  switch(requestCode)
	  {
	    case 1:
        switch (resultCode)
        {
          case RESULT_OK:
            // The flag is set before processProvisionIntent so the provision is recorded as coming
            // from a QR scan. The provision parameters are read from the scanner's returned
            // extras.
            provisionViaQrCode = true;
            processProvisionIntent(data);       
            break;
            
          default:
            // Any scan result other than RESULT_OK, including an error, is reported as a user
            // abort.
            finish();
            notifyProvisionResult(ProvisionResponseCallback.ResponseStatus.UserAborted);      
            break;
        }
        break;      
        
      case 6:
        switch (resultCode)
        {
          case RESULT_OK:             
            HostThreadWrapper.getInstance().startProvisioning();
            break;

          // Result 3 shows the error screen and sends no notification, leaving the workflow open.
          case 3:
            showErrorActivity(data);
            break;

          default:
            finish();            
            // Example: result code 2 reports Error, while RESULT_CANCELED (0) or any other code
            // reports UserAborted.
            notifyProvisionResult((resultCode == 2) ?
                ProvisionResponseCallback.ResponseStatus.Error : ProvisionResponseCallback.ResponseStatus.UserAborted);      
            break;            
        }
        break;
      
	    case 7:
	      switch (resultCode)		               
	      {
          case RESULT_OK:        
          {         
            HostThread thisHostThread = getHostThread();
            String collectUpdatesParam;
            
            collectUpdatesParam = data.getStringExtra("com.mideria.mcm.WorkflowControlActivity.intentExtraCollectUpdatesParam1");
            
            // requests made via the Identity Agent interface collect updates with the "email" parameter
            if (collectUpdatesParam != null && collectUpdatesParam.equalsIgnoreCase("viaIdentityAgentInterface"))
            {
            	thisHostThread.collectUpdates("email");
            }
            else
            {
            	thisHostThread.collectUpdates("yes");
            }
            break;
          }
          default:
            finish();
            notifyCollectUpdatesResult((resultCode == 2) ?
                CollectUpdatesResponseCallback.ResponseStatus.Error : CollectUpdatesResponseCallback.ResponseStatus.UserAborted);
            break;
        }
        break;   
        
	    case 8:
        switch (resultCode)
        {
          case RESULT_OK:          
            getHostThread().unlock();
            break;
            
          default:            
            finish();
            // Here too result code 2 maps to Error and every other code to UserAborted.
            notifyUnlockResult((resultCode == 2) ? UnlockResponseCallback.ResponseStatus.Error : UnlockResponseCallback.ResponseStatus.UserAborted);
            break;
        }
	      break;      
	    
      default:
        // Request codes not handled above are passed to the base class.
        super.onActivityResult(requestCode, resultCode, data);
	  }
	}

	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
	  super.onCreate(savedInstanceState);
	  // A fresh start clears the flag. A recreated activity restores the value written in
	  // onSaveInstanceState.
	  if (savedInstanceState == null)
	  {
	    provisionViaQrCode = false;
	  }
	  else
	  {
	    provisionViaQrCode = savedInstanceState.getBoolean("provisionViaQRCode");
	  }
	  
	  startMode = 0;
	  
	  handleStartIntent(getIntent());
	}
	
	@Override
	protected void onDestroy()
	{
	  // Only the value saved in onSaveInstanceState outlives this instance; the field itself is
	  // cleared here.
	  provisionViaQrCode = false;
	  super.onDestroy();
	}

  @Override
  protected void onNewIntent(Intent intent)
  {
    super.onNewIntent(intent);
    // The new intent is stored before it is handled, and handleStartIntent stores it again once
    // the start-mode extra is removed.
    setIntent(intent);
    handleStartIntent(intent);
  }

  @Override
  @TargetApi(23)
  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
  {     
    switch (requestCode)
    {
      case 1:        
        // Empty or mismatched arrays, as from an interrupted request, are ignored, and the
        // activity then stays open with no result.
        if ((permissions.length != 0) && (grantResults.length != 0) && (permissions.length == grantResults.length))
        {
          boolean allPermissionsGranted = true;
          AlertDialog.Builder permissionExplainerBuilder = null;
                    
          for (int i = 0; i < permissions.length; i++)
          {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED)
            {
              allPermissionsGranted = false;
              
              // It is possible that the user checked "don't ask again" on a previous permission prompt
              if (permissionExplainerBuilder == null && !shouldShowRequestPermissionRationale(permissions[i]))
              {
                // Give an explanation and how the user can enable permission
                String ok;
                String title;
                
                ok = TranslateHelper.getTranslation(getHostThread(), "891507", R.string.btn_ok);
                title = TranslateHelper.getTranslation(getHostThread(), "891331", R.string.myid_contact_admin);
                permissionExplainerBuilder = new AlertDialog.Builder(this);
                permissionExplainerBuilder.setTitle(title);
                // The message is read now because the field is set to null once the loop ends.
                permissionExplainerBuilder.setMessage(dialogMessage);
                
                permissionExplainerBuilder.setPositiveButton(ok, new DialogInterface.OnClickListener()
                {
                  @Override
                  public void onClick(DialogInterface dialog, int which)
                  {
                    dialog.cancel();
                    // Pressing OK ends the activity with RESULT_CANCELED for the caller.
                    setResult(RESULT_CANCELED);
                    finish();
                  }
                });                
              }
            }
          }
          dialogMessage = null;
          // Example: if one of two permissions is denied but its rationale may still be shown, no
          // dialog is built, so the result is RESULT_CANCELED and the activity finishes at once.
          if (permissionExplainerBuilder == null)
          {
            setResult(allPermissionsGranted ? RESULT_OK : RESULT_CANCELED);
            finish();
          }
          else
          {
            // With a dialog showing, the activity finishes only through the OK button's handler.
            trackDialog(permissionExplainerBuilder.show());
          }          
        }
        break;
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    // The key must match the one read back in onCreate.
    outState.putBoolean("provisionViaQRCode", provisionViaQrCode);
  }
}
