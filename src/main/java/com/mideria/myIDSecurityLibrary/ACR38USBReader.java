/*
 * Drives one USB smartcard reader through the Reader library, always on slot 0, as a USBReader
 * subclass. openReader opens the device, registers it and subscribes to slot state changes, which
 * onStateChange turns into card insertion and removal notices; closeReader undoes those steps.
 * establishSourceConnection powers a present card with up to three resets, picks T=0 or T=1 from
 * the ATR when the reader has no protocol yet, and reports the outcome as a small integer code.
 * sendAPDU then exchanges commands with the powered card and returns null on every failure.
 */
package com.mideria.myIDSecurityLibrary;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.os.Build;
import android.util.Log;

import com.acs.smartcard.Reader;
import com.acs.smartcard.ReaderException;
import com.acs.smartcard.RemovedCardException;
import com.acs.smartcard.UnresponsiveCardException;

@TargetApi( Build.VERSION_CODES.HONEYCOMB_MR1 )
final class ACR38USBReader extends USBReader implements Reader.OnStateChangeListener
{
    private static final String ACR38_NAME = "ACS ACR38 USB Reader";
    private static final int SLOT_NUMBER = 0;

    private Reader _acsReader;

    public ACR38USBReader(Context context, Reader acsReader, String unique_name)
    {
        super(context, unique_name);
        _name = ACR38_NAME;
        _acsReader = acsReader;
    }

    /**
     * Reads the ATR format byte as laid out in ISO/IEC 7816-3: bit 7 flags TD1, and bits 4 to 6
     * flag TA1, TB1 and TC1, which sit between the format byte and TD1. Example: format byte 0xB0
     * sets bits 7, 5 and 4, so the index starts at 2 and moves past TA1 and TB1 to 4; if byte 4 is
     * 0x81, its low bit selects T=1. With no TD1 the result stays T=0, and only the low bit of TD1
     * is tested.
     */
    private int deduceProtocol(byte[] atrBytes)
    {
        int protocol = Reader.PROTOCOL_T0;

        // Is there a TD1?
        if (atrBytes.length > 1 && ((atrBytes[1] & (1 << 7)) == (1 << 7)))
        {
            int index = 2;
            if ((atrBytes[1] & (1 << 4)) == (1 << 4))
            {
                index++;
            }
            if ((atrBytes[1] & (1 << 5)) == (1 << 5))
            {
                index++;
            }
            if ((atrBytes[1] & (1 << 6)) == (1 << 6))
            {
                index++;
            }
            if ((atrBytes[index] & (1)) == (1))
            {
                protocol = Reader.PROTOCOL_T1;
            }
            // Bit 4 of TD1 flags TA2; its presence is only logged and the chosen protocol is kept.
            if ((atrBytes[index] & (1 << 4)) == (1 << 4))
            {
                // TA2 is present
                MyIDSecurityLibraryPrivate.log(Log.DEBUG, "TA2 is present, the protocol setting may be wrong!");
            }
        }

        return protocol;
    }

    /**
     * True only for the powered, negotiable and specific states; an unopened reader counts as
     * closed without querying the slot.
     */
    private boolean isCardOpen()
    {
        boolean ret = false;

        if (!_acsReader.isOpened())
        {
            return false;
        }

        int state = _acsReader.getState(SLOT_NUMBER);
        switch (state) {
            case Reader.CARD_SPECIFIC:
            case Reader.CARD_POWERED:
            case Reader.CARD_NEGOTIABLE:
                ret = true;
                break;
        }

        return ret;
    }

    /**
     * Any slot state other than absent counts as present, so a card that is inserted but unpowered
     * passes here while failing isCardOpen.
     */
    private boolean isCardPresent()
    {
        boolean ret = false;

        if (!_acsReader.isOpened())
        {
            return false;
        }

        int state = _acsReader.getState(SLOT_NUMBER);
        switch (state) {
            case Reader.CARD_ABSENT:
                break;
            default:
                ret = true;
                break;
        }

        return ret;
    }

    /**
     * Closes the device only when it is open, then deregisters and clears the listener so no
     * further slot events reach onStateChange; the state ends as UNAVAILABLE.
     */
    @Override
    public void closeReader()
    {
        MyIDSecurityLibraryPrivate.log(Log.DEBUG, "Entering ACR38USBReader closeReader");
        if (_acsReader.isOpened())
        {
            _acsReader.close();
        }
        registerClosedReader();
        _acsReader.setOnStateChangeListener(null);
        _readerState = ReaderStates.UNAVAILABLE;
        MyIDSecurityLibraryPrivate.log(Log.DEBUG, "Exiting ACR38USBReader closeReader");
    }

    /**
     * Number of extra power-up attempts after an unresponsive card, giving at most three attempts
     * in total.
     */
    private static final int UNRESPONSIVE_CARD_RESET_LIMIT = 2;

    /**
     * Returns 1 when uninitialised and 2 for any state other than AVAILABLE; when AVAILABLE it
     * returns 3 for an open card, 0 for no card, and 4 when power-up fails or leaves the card
     * closed.
     */
    @Override
    public int establishSourceConnection()
    {
        int ret = 0;
        int powerCardRetryCount = 0;

        switch (_readerState)
        {
            case UNINITIALISED:
                ret = 1;
                break;
            case AVAILABLE:
                if (isCardOpen())
                {
                    ret = 3;
                }
                else if (isCardPresent())
                {
                    MyIDSecurityLibraryPrivate.log(Log.DEBUG, "Card is present but not yet open");
                    String msg = null;

                    // The loop repeats only while the retry count is positive, and a first-time
                    // success breaks straight out. Trace: warm reset unresponsive, count 1; cold
                    // reset unresponsive, count 2; cold reset unresponsive again with the count at
                    // the limit, so the message is set and 4 is returned.
                    do
                    {
                        try
                        {
                            // The first attempt uses a warm reset; every retry switches to a cold
                            // reset.
                            int resetMode = (powerCardRetryCount > 0 ?
                                    Reader.CARD_COLD_RESET : Reader.CARD_WARM_RESET);
                            byte[] atrBytes = _acsReader.power(SLOT_NUMBER, resetMode);
                            // The protocol is deduced only when the reader reports none; _isT0 is
                            // set only when setProtocol returns the requested value, otherwise it
                            // keeps its earlier value.
                            if (_acsReader.getProtocol(SLOT_NUMBER) == Reader.PROTOCOL_UNDEFINED)
                            {
                                int associatedProtocol = deduceProtocol(atrBytes);
                                int setReturn = _acsReader.setProtocol(SLOT_NUMBER, associatedProtocol);
                                if (setReturn == associatedProtocol)
                                {
                                    MyIDSecurityLibraryPrivate.log(Log.INFO, "Protocol set to " +
                                            (associatedProtocol == Reader.PROTOCOL_T0 ? "T0" : "T1"));
                                    _isT0 = (associatedProtocol == Reader.PROTOCOL_T0);
                                }
                                else
                                {
                                    MyIDSecurityLibraryPrivate.log(Log.ERROR, "Failed to set protocol to " +
                                    (associatedProtocol == Reader.PROTOCOL_T0 ? "T0" : "T1"));
                                }
                            }
                            MyIDSecurityLibraryPrivate.log(Log.DEBUG, "ATR: " +
                                    toHexString(atrBytes));
                            break; // No need to retry
                        }
                        catch (UnresponsiveCardException e)
                        {
                            MyIDSecurityLibraryPrivate.log(Log.WARN, "Card failed to respond to warm reset");
                            if (powerCardRetryCount < UNRESPONSIVE_CARD_RESET_LIMIT)
                            {
                                MyIDSecurityLibraryPrivate.log(Log.INFO, "Retrying power up warm reset");
                                powerCardRetryCount++;
                            }
                            else
                            {
                                msg = "Remove card and try again";
                            }
                        }
                        catch (Exception e)
                        {
                            // Any error other than an unresponsive card fails at once, without a
                            // retry.
                            msg = "Reset error " + e.toString();
                        }
                        if (msg != null) // Power up failed
                        {
                            MyIDSecurityLibraryPrivate.log(Log.WARN, msg);
                            return 4;
                        }

                    } while (powerCardRetryCount > 0);
                    // Power can return without error yet leave the slot outside the open states,
                    // so the state is read again.
                    if (isCardOpen())
                    {
                        ret = 3;
                    }
                    else
                    {
                        ret = 4;
                    }
                }
                else
                {
                    ret = 0;
                }
                break;
            default:
                MyIDSecurityLibraryPrivate.log(Log.DEBUG, "establishCardConnection: reader state is unavailable");
                ret = 2;
                break;
        }

        return ret;
    }

    @Override
    public byte[] getATR()
    {
        return _acsReader.getAtr(SLOT_NUMBER);
    }

    /**
     * Only changes into or out of the absent state are reported; changes among the powered,
     * negotiable and specific states, and events for other slots, are ignored.
     */
    @Override
    public void onStateChange(int slotNumber, int prevState, int currentState)
    {
        if (slotNumber == SLOT_NUMBER)
        {
            MyIDSecurityLibraryPrivate.log(Log.DEBUG, "Enter onStateChange " + prevState + " " + currentState);
            if (prevState == Reader.CARD_ABSENT &&
                    currentState != Reader.CARD_ABSENT)
            {
                MyIDSecurityLibraryPrivate.log(Log.INFO, "Detected card insertion");
                detectedCardInsertion();
            }
            else if (prevState != Reader.CARD_ABSENT &&
                    currentState == Reader.CARD_ABSENT)
            {
                MyIDSecurityLibraryPrivate.log(Log.INFO, "Detected card removal");
                detectedCardRemoval();
            }
        }
    }

    /**
     * A reader that is already open is not reopened, but registration, the listener and the state
     * are set again on every call; the listener is attached only after the device is open.
     */
    @Override
    public void openReader(UsbDevice usbDevice)
    {
        MyIDSecurityLibraryPrivate.log(Log.DEBUG, "Entering ACR38USBReader openReader");

        // Only open the reader if it is not already open
        if (!_acsReader.isOpened())
        {
            _acsReader.open(usbDevice);
        }
        registerOpenedReader(2);
        _acsReader.setOnStateChangeListener(this);
        _readerState = ReaderStates.AVAILABLE;
        MyIDSecurityLibraryPrivate.log(Log.DEBUG, "Exiting ACR38USBReader openReader");
    }

    /**
     * Powers down only when a card is in the slot; failures are logged and swallowed, so callers
     * see no error.
     */
    @Override
    protected void powerDownReader()
    {
        if (isCardPresent())
        {
            try
            {
                MyIDSecurityLibraryPrivate.log(Log.INFO, "Powering down card");
                _acsReader.power(SLOT_NUMBER, Reader.CARD_POWER_DOWN);
            }
            catch (Exception e)
            {
                MyIDSecurityLibraryPrivate.log(Log.ERROR, "Powering down causes exception: " + e.toString());
            }
        }
    }

    /**
     * Returns null for empty input, a closed card, a zero-length response or any error; otherwise
     * returns a copy trimmed to the length transmit reported.
     */
    @Override
    public byte[] sendAPDU(byte[] inputData)
    {
        byte[] outputData = null;
        if (inputData.length == 0)
        {
            MyIDSecurityLibraryPrivate.log(Log.ERROR, "Empty data to send");
        }
        else
        {
            // This fixed 300-byte buffer bounds the response length passed to transmit.
            byte[] apduResponse = new byte[300];
            int responseLength = 0;

            try
            {
                if (!isCardOpen())
                {
                    MyIDSecurityLibraryPrivate.log(Log.ERROR, "Failed to send APDU command because card is not opened");
                }
                else
                {
                    int state = _acsReader.getState(SLOT_NUMBER);
                    // Powered or negotiable cards are still sent the command; the non-specific
                    // state is only logged.
                    if (state != Reader.CARD_SPECIFIC)
                    {
                        MyIDSecurityLibraryPrivate.log(Log.WARN, "Reader state is not 'Specific' (" + state + ")");
                    }
                    responseLength = _acsReader.transmit(SLOT_NUMBER,
                            inputData, inputData.length,
                            apduResponse, apduResponse.length);
                    if (responseLength != 0)
                    {
                        outputData = new byte[responseLength];
                        System.arraycopy(apduResponse, 0, outputData, 0, responseLength);
                    }
                }
            }
            catch (RemovedCardException e)
            {
                MyIDSecurityLibraryPrivate.log(Log.ERROR, "Failed to send APDU command: " + e.toString());
                try
                {
                    // After a card-removed error a cold reset is tried; its ReaderException is
                    // ignored and the method still returns null.
                    _acsReader.power(SLOT_NUMBER, Reader.CARD_COLD_RESET);
                }
                catch (ReaderException ignored) { }
            }
            catch (Exception e)
            {
                MyIDSecurityLibraryPrivate.log(Log.ERROR, "Failed to send APDU command: " + e.toString());
            }
        }
        return outputData;
    }
}
