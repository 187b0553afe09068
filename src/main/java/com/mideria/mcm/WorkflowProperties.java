package com.mideria.mcm;

import android.content.Context;
import android.content.pm.PackageManager;

import com.mideria.device.SerialNumberHelper;
import com.mideria.util.LogHelper;

/**
 * A class used for obtaining and returning properties needed for workflow
 */
public class WorkflowProperties
{	
  /**
   * Strings default to empty so getters and toString never yield null; apiLevel is the exception
   * until initVersion or setApiLevel runs.
   */
  private String url="";
  private String language="";
  private String serverName = "";
  private String job = "";
  private String guid = "";
  private String deviceSerialNumber = "";
  private String deviceType = "";
  private String versionNumber = "";
  private String apiLevel;
  private String hashedTranslations = "";
  private String carrierId = "";
  /**
   * eMaxEvents marks that no workflow state has been set yet.
   */
  private WorkflowState state = WorkflowState.eMaxEvents;
  private boolean provisionViaQrCode; 
  
  private static native String getFrameworkVersionNumber();

  /**
   * Constructs a WorkflowProperties instance
   */
  public WorkflowProperties()
  {
  }

  /**
   * Gets the URL
   * 
   * @return the URL
   */
  public String getUrl() 
  {
    return url;
  }
  public void setState(WorkflowState newState)
  {
    state = newState;
  }
  /**
   * Sets the URL
   * 
   * @param url the URL
   */
  public void setUrl(String url) 
  {
	this.url = url;
  }
  
  public void initVersion(String frameworkApiLevel, Context context)
  {
    String packageName = context.getPackageName();

    // Only the package with this exact name, compared ignoring case, reports its own manifest
    // version, and uses it as the API level too; any other package, or a failed lookup, falls back
    // to the native framework version and the API level passed in.
    if (packageName.equalsIgnoreCase("com.mideria.mcm"))
    {
      try
      {
        versionNumber = context.getPackageManager().getPackageInfo(packageName, 0).versionName;
        apiLevel = versionNumber;
        return;
      }
      catch (PackageManager.NameNotFoundException e)
      {
        LogHelper.error("Failed to recover version number from Identity Agent manifest");
      }
    }
    versionNumber = WorkflowProperties.getFrameworkVersionNumber();
    apiLevel = frameworkApiLevel;
  }

  public void setProvisionViaQrCode(boolean provisionedViaQrcode)
  {
    this.provisionViaQrCode = provisionedViaQrcode;
  }
  
  /**
   * Gets the language
   * 
   * @return the language
   */
  public String getLanguage() 
  {
	return language;
  }

  /**
   * Sets the language
   * 
   * @param language the language
   */
  public void setLanguage(String language) 
  {
	this.language = language;
  }
  
  
  /**
   * Gets the Server Name
   * 
   * @return the Server Name
   */
  public String getServerName() 
  {
	return serverName;
  }

  /**
   * Sets the Server Name
   * 
   * @param serverName the Server Name
   */
  public void setServerName(String serverName) 
  {
	this.serverName = serverName;
  }    
  
  
  
  /**
   * Gets the Job 
   * 
   * @return the job
   */
  public String getJob() 
  {
	return job;
  }

  /**
   * Sets the Job
   * 
   * @param job the job
   */
  public void setJob(String job) 
  {
	this.job = job;
  }
  
  
  /**
   * Gets the Job GUID 
   * 
   * @return the GUID
   */
  public String getGuid() 
  {
	return guid;
  }

  /**
   * Sets the Job GUID
   * 
   * @param guid the GUID
   */
  public void setGuid(String guid) 
  {
	this.guid = guid;
  }

  /**
   * Returns the device serial number combined with the job
   * 
   * @return the modified device serial number
   */
  public String getDeviceSerialNumber()
  {
    // The stored serial is combined with the current job on every call, so changing the job
    // changes the returned value.
    return SerialNumberHelper.applyJob(deviceSerialNumber, job);
  }

  /**
   * Sets the Device Serial Number
   * 
   * @param deviceSerialNumber the device serial number
   */
  public void setDeviceSerialNumber(String deviceSerialNumber) 
  {
	this.deviceSerialNumber = deviceSerialNumber;
  }

  public String getCarrierId()
  {
    return carrierId;
  }

  public void setCarrierId(String carrierId)
  {
    this.carrierId = carrierId;
  }
  
  /**
   * Gets the Device Type
   * 
   * @return the device type
   */
  public String getDeviceType()
  {
	return deviceType;
  }
  
  /**
   * Sets the Device Type
   * 
   * @param deviceType the device type
   */
  public void setDeviceType(String deviceType)
  {
	this.deviceType = deviceType;
  }
  
  public String getApiLevel()
  {
    return apiLevel;
  }

  public void setApiLevel(String apiLevel)
  {
    this.apiLevel = apiLevel;
  }

  public String getVersionSummary()
  {
    return "Version: "+ versionNumber + ", API Level: " + apiLevel;
  }
  
  /**
   * Sets the hashed translations
   * 
   * @param hashedTranslations the hashed translations
   */
  public void setHashedTranslations(String hashedTranslations)
  {
	this.hashedTranslations = hashedTranslations;
  }

  /**
   * Gets the hashed translations
   * 
   * @return hashed translations
   */
  public String getHashedTranslations()
  {
    return hashedTranslations;
  }
  
  public WorkflowState getState()  {
    return state;
  }
  
  /**
   * Whether an error screen of the current workflow offers a retry: provisioning and collection
   * can be retried.
   */
  public boolean isRetryVisible()
  {
    return state == WorkflowState.eProvisionDevice || state == WorkflowState.eGetJobs
        || state == WorkflowState.eCollectUpdates;
  }

  public boolean isProvisionViaQrCode()
  {
    return provisionViaQrCode;
  }
  
  /**
   * Carrier ID, server name, API level and QR flag are not included in this output.
   */
  @Override
  public String toString()
  {
    StringBuilder builder = new StringBuilder();    
    builder.append(" url \t=");
    builder.append(url);
    builder.append("\n job \t=");
    builder.append(job);
    builder.append("\n guid \t=");
    builder.append(guid);
    builder.append("\nlanguage \t=");
    builder.append(language);
    builder.append("\n\n device serial number \t=");
    builder.append(deviceSerialNumber);
    builder.append("\n device type \t=");
    builder.append(deviceType);
    builder.append("\n version number \t=");
    builder.append(versionNumber);
    builder.append("\n hashed translations \t=");
    builder.append(hashedTranslations);

    // Every call also writes the summary to the debug log.
    LogHelper.debug(this,builder.toString());
    return builder.toString();
  }
}
