/*
 * Holds device capabilities and open reader state for the security library, and routes its log
 * output. The constructor records whether UICC is supported (API level 21 or lower) and whether
 * USB host mode exists. scanUSB creates the two USB monitors, and scanForUicc posts a runnable to
 * the main thread that starts a ScanForUiccTask on the thread pool. The register methods store the
 * opened readers, and onStop closes each reader and stops the monitors. A static threshold filters
 * log(); native code sets it by passing SDK levels that are mapped to Android priorities, and
 * every printed message has its line breaks scrubbed.
 */
package com.mideria.myIDSecurityLibrary;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

final class MyIDSecurityLibraryPrivate {
    public MyIDSecurityLibraryPrivate(Context context) {
        _context = context;

        // UICC is only supported up to API level 21
        _deviceSupportsUICC = (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP);

        // scanUSB creates reader monitors only when this flag is true.
        _deviceHasUsbHostFeature = (_context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST));
        if (_deviceHasUsbHostFeature) {
            log(Log.INFO, "This device supports USB Host mode scanning for recognized readers");
            log(Log.DEBUG, "Precise Biometrics library version: PBVERSION_R1H00");
        } else {
            log(Log.INFO, "USB Host mode is not available on this device");
        }

        log(Log.INFO, _deviceSupportsUICC ? "This device supports UICC" : "UICC is not available on this device");
    }

    private static void approvedLogMessage(int level, String message)
    {
        // Scrub message content to prevent commonly seen/used techniques for use as a log forging attack
        String scrubbedMessage = message.replaceAll("\r", "");
        // Carriage returns are dropped and newlines become spaces, so "a\r\nb" is printed as the
        // single line "a b".
        scrubbedMessage = scrubbedMessage.replace('\n', ' ');

        // Assert-level messages go through Log.wtf instead of println.
        if (level != Log.ASSERT) {
            Log.println(level, tag, scrubbedMessage);
        } else {
            Log.wtf(tag, scrubbedMessage);
        }
    }

    // Called from native code
    @SuppressWarnings("unused")
    private static void approvedLogMessageFromJNI(int level, String message) {
        // This path goes straight to approvedLogMessage, so the log() threshold is not applied to
        // messages coming from native code.
        approvedLogMessage(sdkLoggingLevelToAndroidLoggingLevel(level), message);
    }

    // Called from native code
    @SuppressWarnings("unused")
    private static int buildVersion() {
        return Build.VERSION.SDK_INT;
    }

    public static void log(int level, String message) {
        // Android priorities rise from VERBOSE (2) to ASSERT (7). A threshold of WARN (5)
        // therefore passes ERROR (6) but drops INFO (4).
        if (level >= securityLibraryLoggingLevel) {
            approvedLogMessage(level, message);
        }
    }

    private class ScanForUiccRunnable implements Runnable {

        private MyIDSecurityLibraryPrivate _myIDSecurityLibraryPrivate;

        ScanForUiccRunnable(final MyIDSecurityLibraryPrivate msl) {
            _myIDSecurityLibraryPrivate = msl;
        }

        @Override
        public void run() {
            // The task is kept in the field so that closeUiccIdentitySource can cancel it while it
            // is running.
            _scanForUiccTask = new ScanForUiccTask();
            _scanForUiccTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, _context, _myIDSecurityLibraryPrivate);
        }
    }

    // Starts a UICC scan from the main thread if the device supports UICC
    private void scanForUicc()
    {
        // Cleared first, so the field stays null until the posted runnable has actually started a
        // new task.
        _scanForUiccTask = null;

        if (_deviceSupportsUICC) {
            new Handler(Looper.getMainLooper()).post(new ScanForUiccRunnable(this));
        }
    }

    private void scanUSB() {

        if (!_deviceHasUsbHostFeature) {
            return;
        }

        _acr38Monitor = new ACR38Monitor(_context, this);
        _tactivoMonitor = new TactivoMonitor(_context, this);
    }

    private static int sdkLoggingLevelToAndroidLoggingLevel (int sdkLoggingLevel) {
        switch(sdkLoggingLevel)
        {
            case 0:  // fatalLogging
            case 1:  // errorLogging
                return Log.ERROR;
            case 2:  // warningLogging
                return Log.WARN;
            case 3:  // infoLogging
                return Log.INFO;
            case 4:  // debugLogging
                return Log.DEBUG;
            // Level 6 has no SDK enum entry and maps to VERBOSE. Any unlisted value, for example
            // 99, falls to the default case and maps to ASSERT.
            case 6:
                return Log.VERBOSE;
            default:
            case 5: // noLogging
                return Log.ASSERT; // only assertions pass
        }
    }

    // Called from native code
    @SuppressWarnings("unused")
    public static void setSecurityLibraryLoggingLevel(int securityLibraryLoggingLevelPriority) {
        // Stores an Android priority, not the SDK level. For example, SDK level 2 becomes
        // Log.WARN, and log() compares against that value.
        securityLibraryLoggingLevel = sdkLoggingLevelToAndroidLoggingLevel(securityLibraryLoggingLevelPriority);
    }

    public void closeACR38IdentitySource() {
        if (_acr38IdentitySource != null) {
            _acr38IdentitySource.closeReader();
            _acr38IdentitySource = null;
        }
    }

    public void closeTactivoIdentitySource() {
        if (_tactivoIdentitySource != null) {
            _tactivoIdentitySource.closeReader();
            _tactivoIdentitySource = null;
        }
    }

    public void closeUiccIdentitySource() {
        // Only a scan that is currently running is cancelled. A pending or finished task is left
        // alone, and only the reader is closed.
        if (_scanForUiccTask != null && _scanForUiccTask.getStatus() == AsyncTask.Status.RUNNING) {
            log(Log.DEBUG, "Calling cancel on scan for UICC");
            _scanForUiccTask.doCancel();
        }
        else {
            log(Log.DEBUG, "Scan for UICC not present or not running");
        }
        if (_uiccIdentitySource != null) {
            _uiccIdentitySource.closeReader();
            _uiccIdentitySource = null;
        }
    }

    public void onStop() {
        log(Log.DEBUG, "Entering onStop");

        // The readers are closed before the monitors are stopped. Each close method is a no-op
        // when its reader is not set.
        closeACR38IdentitySource();
        closeTactivoIdentitySource();
        closeUiccIdentitySource();
        if (_acr38Monitor != null) { _acr38Monitor.stop(); }
        if (_tactivoMonitor != null) { _tactivoMonitor.stop(); }

        log(Log.DEBUG, "Exiting onStop");
    }

    // these methods can be used to provide notification of complete task and the IdentitySourceObject
    // that it was completed on
    public void registerACR38IdentitySource(final ACR38USBReader acr38IdentitySource, UsbDevice usbDevice) {
        _acr38IdentitySource = acr38IdentitySource;
        acr38IdentitySource.openReader(usbDevice);
    }

    public void registerTactivoIdentitySource(final TactivoUSBReader tactivoIdentitySource) {
        _tactivoIdentitySource = tactivoIdentitySource;
        // The Tactivo reader is opened with a null device, whereas the ACR38 reader is given the
        // UsbDevice it was found on.
        tactivoIdentitySource.openReader(null);
    }

    public void registerUiccIdentitySource(final UiccIdentitySource uiccIdentitySource) {
        // Clearing the task marks the scan as finished, so a later closeUiccIdentitySource does
        // not try to cancel it.
        _scanForUiccTask = null;
        _uiccIdentitySource = uiccIdentitySource;
    }

    private Context _context;
    private boolean _deviceSupportsUICC;
    private boolean _deviceHasUsbHostFeature;
    private ACR38Monitor _acr38Monitor;
    private USBReader _acr38IdentitySource;
    private TactivoMonitor _tactivoMonitor;
    private USBReader _tactivoIdentitySource;
    private ScanForUiccTask _scanForUiccTask;
    private UiccIdentitySource _uiccIdentitySource;
    private static final String tag = "myIDSecurityLibrary";
    /**
     * Starts at ASSERT, so log() prints only assert-level messages until native code sets a level.
     */
    private static int securityLibraryLoggingLevel = Log.ASSERT;
}
