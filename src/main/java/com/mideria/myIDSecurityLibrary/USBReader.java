/*
 * Base class for USB smartcard readers, holding the OS device name, display name, T=0 flag and a
 * three-state reader status. The constructor starts in UNINITIALISED; subclasses move the status
 * to AVAILABLE when opened and to UNAVAILABLE when closed, and finishedWith() also forces
 * UNAVAILABLE.
 */
package com.mideria.myIDSecurityLibrary;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.util.Log;

abstract class USBReader extends IdentitySource {
    protected enum ReaderStates {
        UNINITIALISED,
        UNAVAILABLE,
        AVAILABLE
    };

    protected Context _context;
    protected String _osDeviceName;
    protected ReaderStates _readerState;
    protected String _name;
    protected boolean _isT0;

    protected USBReader(Context context,
                        String osDeviceName) {
        MyIDSecurityLibraryPrivate.log(Log.DEBUG, "Entering USBReader ctor");
        _context = context;
        _osDeviceName = osDeviceName;
        _readerState = ReaderStates.UNINITIALISED;
    }

    public void finishedWith() {
        _readerState = ReaderStates.UNAVAILABLE;
    }

    public String getDeviceName() {
        return _osDeviceName;
    }

    @Override
    public String getName() {
        return _name;
    }

    @Override
    public boolean isT0() {
        return _isT0;
    }

    protected abstract void openReader(UsbDevice usbDevice);

    protected abstract void powerDownReader();

    /**
     * True only in UNAVAILABLE; an uninitialised reader does not count as unavailable.
     */
    public boolean readerUnAvailable() {
        return _readerState == ReaderStates.UNAVAILABLE;
    }

    /**
     * Each byte becomes two lowercase hex digits and a space, negatives shown unsigned, so {0x3B,
     * -1} gives "3b ff ".
     */
    protected String toHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x ", b));
        }
        return sb.toString();
    }
}
