/*
 * Watches the USB bus for smart card readers that the ACS Reader library supports, asks the user
 * for permission to use each one, and registers or closes an ACR38 identity source on
 * MyIDSecurityLibraryPrivate. The constructor registers a broadcast receiver for permission,
 * attach and detach intents, then starts a one-off thread that scans devices already connected.
 * Both the receiver and the scan send the same permission request, and the answer comes back to
 * the receiver. On a grant the receiver runs DeviceTask on the thread pool to build and register
 * an ACR38USBReader; when that same device is detached it runs DeviceTask to close the source. The
 * receiver and the scan share one Reader and one set of device names to skip, and stop unregisters
 * the receiver.
 */
package com.mideria.myIDSecurityLibrary;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.AsyncTask;
import android.util.Log;

import com.acs.smartcard.Reader;

import java.util.HashSet;
import java.util.Set;

class ACR38Monitor
{
    /**
     * The same action string is used in the receiver's filter and in every PendingIntent, so the
     * user's permission answer is delivered back to this receiver.
     */
    private static final String ACTION_USB_PERMISSION = "com.mideria.myIDSecurityLibrary.USB_PERMISSION";
    private UsbManager _usbManager;
    private MyIDSecurityLibraryPrivate _myIDSecurityLibraryPrivate;
    /**
     * Replaced on every permission request, by both the scan thread and the receiver.
     */
    private PendingIntent _permissionIntent;
    private BroadcastReceiver _broadcastReceiver;
    private Context _context;

    // ASyncTask to register or close the ACR38 identity source in the background
    private class DeviceTask extends AsyncTask<Object, Void, Exception>
    {
        @Override
        protected Exception doInBackground(Object... objects)
        {
            try
            {
                boolean openUSBReader = (Boolean)objects[0];
                if (openUSBReader)
                {
                    UsbDevice usbDevice = (UsbDevice)objects[1];
                    Reader acsReader = (Reader)objects[2];
                    // A grant intent with no device yields USBReaderCreationFailureException, and
                    // nothing is registered.
                    if (usbDevice == null)
                    {
                        return new USBReaderCreationFailureException();
                    }
                    ACR38USBReader usbReader = new ACR38USBReader(_context, acsReader, usbDevice.getDeviceName());
                    _myIDSecurityLibraryPrivate.registerACR38IdentitySource(usbReader, usbDevice);
                }
                else // Shutting identity sources down
                {
                    _myIDSecurityLibraryPrivate.closeACR38IdentitySource();
                }
                return null;
            }
            catch (Exception e)
            {
                MyIDSecurityLibraryPrivate.log(Log.ERROR, "DeviceTask: " + e.toString());
                return e;
            }
        }
    }

    private class ACR38BroadcastReceiver extends BroadcastReceiver
    {
        /**
         * Name of the device whose permission was last granted; detach events for any other device
         * are ignored.
         */
        private String _usbReaderDeviceName;
        /**
         * The same set instance the scan thread uses; on attach, names already in it are skipped.
         */
        private Set<String> _devicesFound;
        private Reader _receiversAcsReader;
        ACR38BroadcastReceiver(Reader acsReader, Set<String> devicesFound)
        {
            _devicesFound = devicesFound;
            _receiversAcsReader = acsReader;
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            MyIDSecurityLibraryPrivate.log(Log.DEBUG, "Entering ACR-38's BroadcastReceiver's onReceive");
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action))
            {
                // Serialises permission handling on this receiver, so two grants cannot update
                // _usbReaderDeviceName at the same time.
                synchronized (this)
                {
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    String deviceName = device.getDeviceName();

                    // A missing extra defaults to false and is treated as a refusal.
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false))
                    {
                        _usbReaderDeviceName = deviceName;
                        MyIDSecurityLibraryPrivate.log(Log.INFO, "Permission to use USB reader " +
                                _usbReaderDeviceName +
                                " granted");
                        DeviceTask deviceTask = new DeviceTask();
                        // Registration is moved off the main thread, where onReceive runs for a
                        // receiver registered without a handler.
                        deviceTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Boolean.TRUE, device, _receiversAcsReader);
                    }
                    else
                    {
                        MyIDSecurityLibraryPrivate.log(Log.WARN, "Permission to use USB reader " +
                                deviceName +
                                " refused");
                    }
                }
            }
            else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action))
            {
                MyIDSecurityLibraryPrivate.log(Log.DEBUG, "Device has been attached");
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                String deviceName = device.getDeviceName();
                // Known names are skipped; otherwise a permission request is sent only if the ACS
                // Reader reports the device as supported, and the answer arrives later as
                // ACTION_USB_PERMISSION.
                if (_devicesFound.contains(deviceName))
                {
                    MyIDSecurityLibraryPrivate.log(Log.DEBUG, "Ignoring attached device " + deviceName);
                }
                else if (_receiversAcsReader.isSupported(device))
                {
                    _permissionIntent = PendingIntent.getBroadcast(context, 0,
                            new Intent(ACTION_USB_PERMISSION), 0);
                    _usbManager.requestPermission(device, _permissionIntent);
                }
            }
            else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action))
            {
                MyIDSecurityLibraryPrivate.log(Log.DEBUG, "Device has been detached");
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                // The null check means a detach before any grant, or a second detach of the same
                // device, does nothing.
                if (_usbReaderDeviceName != null && _usbReaderDeviceName.equals(device.getDeviceName()))
                {
                    // The name is dropped from the skip set, so a later attach under the same name
                    // is not ignored.
                    _devicesFound.remove(_usbReaderDeviceName);
                    _usbReaderDeviceName = null;

                    DeviceTask deviceTask = new DeviceTask();
                    // Only the flag is passed, because the close branch reads no other arguments.
                    deviceTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Boolean.FALSE);
                }
            }
        }
    }

    private class ScanUsbBusRunnable implements Runnable
    {
        private Reader _acsReader;
        private Set<String> _devicesFound;

        public ScanUsbBusRunnable(Reader acsReader, Set<String> devicesFound)
        {
            _acsReader = acsReader;
            _devicesFound = devicesFound;
        }

        @Override
        public void run()
        {
            // The try wraps the whole loop, so one failing device ends the scan for the devices
            // after it.
            try
            {
                for (UsbDevice device : _usbManager.getDeviceList().values())
                {
                    String deviceName = device.getDeviceName();

                    MyIDSecurityLibraryPrivate.log(Log.DEBUG, "Scan found a USB device called " + deviceName);
                    // The same skip and support checks as the receiver's attach branch, applied to
                    // devices already present when the monitor starts.
                    if (_devicesFound.contains(deviceName))
                    {
                        // ignore device
                        MyIDSecurityLibraryPrivate.log(Log.DEBUG, "Ignoring " + deviceName);
                    }
                    else if (_acsReader.isSupported(device))
                    {
                        _permissionIntent = PendingIntent.getBroadcast(_context, 0,
                                new Intent(ACTION_USB_PERMISSION), 0);
                        _usbManager.requestPermission(device, _permissionIntent);
                    }
                }
            }
            catch (Exception e)
            {
                MyIDSecurityLibraryPrivate.log(Log.ERROR, "openReader: " + e.toString());
            }
        }
    }

    public ACR38Monitor(Context context, MyIDSecurityLibraryPrivate myIDSecurityLibraryPrivate)
    {
        _context = context;
        _myIDSecurityLibraryPrivate = myIDSecurityLibraryPrivate;
        _usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        Reader acsReader = new Reader(_usbManager);
        Set<String> devicesFound = new HashSet<String>();

        // The receiver is registered before the scan thread starts, so the answers to the scan's
        // permission requests have somewhere to arrive.
        _broadcastReceiver = new ACR38BroadcastReceiver(acsReader, devicesFound);
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        context.registerReceiver(_broadcastReceiver, filter);

        // The scan runs on its own thread, so the constructor returns without waiting for the bus
        // to be enumerated.
        Thread thread = new Thread(new ScanUsbBusRunnable(acsReader, devicesFound));
        thread.start();
    }

    public void stop()
    {
        // Clearing the field after unregistering makes a second call to stop do nothing.
        if (_broadcastReceiver != null)
        {
            _context.unregisterReceiver(_broadcastReceiver);
            _broadcastReceiver = null;
        }
    }
}
