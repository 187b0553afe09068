/*
 * Exposes a UICC secure element reached through the Android OMAPI as an IdentitySource, keeping
 * its reader, session and service in the shared SecureElementAPI object. The constructor checks
 * whether the element is present and reports it. establishSourceConnection opens a session on
 * demand, and sendAPDU turns each SELECT-by-AID command into a new logical channel that later
 * commands travel on. closeReader closes channels, the session and reader sessions, reports
 * removal and shuts down the service, after which the object no longer holds the API.
 */
package com.mideria.myIDSecurityLibrary;

import android.util.Log;

import java.io.IOException;
import java.util.Locale;

import android.se.omapi.Channel;

class UiccIdentitySource extends IdentitySource {
    private SecureElementAPI _api;
    /**
     * Logical channel opened by the last SELECT by AID; null before that and after close, which
     * makes non-SELECT commands fail.
     */
    Channel _channel;

    public UiccIdentitySource(SecureElementAPI api) {
        _api = api;
        if ((_api != null) && (_api._reader != null)) {
            openReader();
        }
    }

    /**
     * Two upper-case hex digits per byte: OR-ing 0x100 keeps the leading zero, e.g. 0x0A becomes
     * "10a", substring gives "0a", upper-casing gives "0A". A null array gives an empty string.
     */
    private String bytesToHexString(byte[] bytes) {
        StringBuffer b = new StringBuffer();
        if (bytes != null) {
            for (byte curByte : bytes) {
                b.append(Integer.toHexString(0x100 | (curByte & 0xff)).substring(1, 3).toUpperCase(Locale.US));
            }
        }
        return b.toString();
    }

    /**
     * Runtime errors while closing are only logged, so the session and reader fields are still
     * cleared afterwards.
     */
    private void closeChannelsAndSession() {
        MyIDSecurityLibraryPrivate.log(Log.DEBUG, "Closing channels and session");
        _channel = null;
        try {
            // Close the session
            if (_api._session != null) {
                _api._session.closeChannels();
                _api._session.close();
            }

            // Close the SE itself
            if (_api._reader != null) {
                _api._reader.closeSessions();
            }
        } catch (final RuntimeException e) {
            MyIDSecurityLibraryPrivate.log(Log.DEBUG, "Caught RuntimeException: " + e.getMessage());
        }
        _api._session = null;
        _api._reader = null;
    }

    @Override
    public void closeReader() {
        MyIDSecurityLibraryPrivate.log(Log.DEBUG, "Entering UICC closeReader");
        closeChannelsAndSession();
        detectedCardRemoval();
        registerClosedReader();
        _api._seService.shutdown();
        _api._seService = null;
        _api = null;
        MyIDSecurityLibraryPrivate.log(Log.DEBUG, "Exiting UICC closeReader");
    }

    @Override
    public int establishSourceConnection() {
        int status;
        try {
            if ((_api == null) || (_api._reader == null)) {
                MyIDSecurityLibraryPrivate.log(Log.DEBUG, "No reader established");
                status = 2;
            }
            else {
                if (_api._session == null) {
                    _api._session = _api._reader.openSession();
                    if (_api._session == null) {
                        MyIDSecurityLibraryPrivate.log(Log.DEBUG, "Session is null - bad reader");
                        status = 0;
                    } else {
                        MyIDSecurityLibraryPrivate.log(Log.DEBUG, "Opened session OK");
                        status = 3;
                    }
                } else {
                    status = 3;
                }
            }
        } catch (IOException e) {
            _api._session = null;
            MyIDSecurityLibraryPrivate.log(Log.DEBUG, "Open session fail: " + e.getMessage());
            status = 0;
        }
        return status;
    }

    @Override
    public byte[] getATR() {
        return (_api != null) && (_api._session != null) ? _api._session.getATR() : new byte[0];
    }

    @Override
    public String getName() {
        return (_api != null) && (_api._reader != null) ? _api._reader.getName() : "";
    }

    @Override
    public boolean isT0() {
        return false;
    }

    /**
     * Registers the reader whether or not the element is present and reports an insertion only
     * when it is; a RuntimeException drops the reader, so later calls report that no reader is
     * established.
     */
    protected void openReader() {
        MyIDSecurityLibraryPrivate.log(Log.DEBUG, "Entering UICC openReader");
        boolean readerOpened = false;
        try {
            if (_api._reader.isSecureElementPresent()) {
                readerOpened = true;
            }
        } catch (final RuntimeException e) {
            _api._reader = null;
            MyIDSecurityLibraryPrivate.log(Log.DEBUG, "Caught exception in UICC openReader: " + e.getMessage());
        }
        registerOpenedReader(0);
        if (readerOpened) {
            detectedCardInsertion();
        } else {
            MyIDSecurityLibraryPrivate.log(Log.DEBUG, "Secure element not present in reader");
        }
        MyIDSecurityLibraryPrivate.log(Log.DEBUG, "Exiting UICC openReader");
    }

    @Override
    public byte[] sendAPDU(byte[] commandApdu) {
        if ((_api != null) && (_api._session != null) && !_api._session.isClosed()) {
            byte[] response = null;
            final byte[] OKResponse = { (byte)0x90, (byte)0x00 };
            try {
            	MyIDSecurityLibraryPrivate.log(Log.DEBUG, "::TX APDU::");
            	MyIDSecurityLibraryPrivate.log(Log.VERBOSE, bytesToHexString(commandApdu));
            	MyIDSecurityLibraryPrivate.log(Log.DEBUG, "::END::0");
            	// INS, P1 and Lc are read by their ISO 7816 positions; a command shorter than five
            	// bytes takes Lc as 0, so such a SELECT opens no channel and returns null.
            	final byte savedIns = commandApdu[1];
            	final byte savedP1 = commandApdu[2];
            	final byte savedLc = commandApdu.length > 4 ? commandApdu[4] : 0;
                // SELECT by AID opens a new logical channel
                if ((savedIns == (byte)0xA4) && (savedP1 == 0x04)) {
                    if (savedLc > 0) {
                        byte[] theData = new byte[savedLc];
                        System.arraycopy(commandApdu, 5, theData, 0, theData.length);
                        // Earlier channels are closed first so only one logical channel is open at
                        // a time; e.g. a SELECT with Lc 7 copies bytes 5 to 11 as the AID.
                        _api._session.closeChannels();
                        _channel = _api._session.openLogicalChannel(theData);
                        if (_channel != null) {
                            response = _channel.getSelectResponse();
                            if (response == null) {
                                // no select response, so report success
                                MyIDSecurityLibraryPrivate.log(Log.DEBUG, "select response is null: return 9000");
                                response = OKResponse;
                            }
                        } else {
                            MyIDSecurityLibraryPrivate.log(Log.ERROR, "send APDU fail: no logical channel");
                            return null;
                        }
                    }
                } else {
                    if (_channel != null) {
                        response = _channel.transmit(commandApdu);
                    } else {
                        MyIDSecurityLibraryPrivate.log(Log.ERROR, "No AID selected so no channel present");
                        return null;
                    }
                }

                MyIDSecurityLibraryPrivate.log(Log.DEBUG, "::RX APDU::");
                MyIDSecurityLibraryPrivate.log(Log.VERBOSE, bytesToHexString(response));
                MyIDSecurityLibraryPrivate.log(Log.DEBUG, "::END::0");
            } catch (final Exception e) {
                MyIDSecurityLibraryPrivate.log(Log.ERROR, "send APDU exception: " + e.getMessage());
            }
            return response;
        }
        MyIDSecurityLibraryPrivate.log(Log.DEBUG, "No session therefore not sending APDU sequence");
        return null;
    }
}
