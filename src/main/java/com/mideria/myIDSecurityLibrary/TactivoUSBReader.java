/*
 * Adapts an MTK smart-card terminal to the USBReader base so the library can talk to a card
 * inserted in it. openReader marks the reader available, allocates a fixed response buffer and
 * starts a CardStateChangeTask that waits for insertion and removal and reports each change
 * through the base class. establishSourceConnection connects to the card on demand and caches the
 * Card and its basic channel, which sendAPDU then uses. closeCard drops both after any transmit
 * failure, so the next connection attempt reconnects. closeReader cancels the waiting task and
 * releases the terminal.
 */
package com.mideria.myIDSecurityLibrary;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.os.AsyncTask;
import android.util.Log;

import com.galnevan.android.mtk.api.smartcardio.Card;
import com.galnevan.android.mtk.api.smartcardio.CardChannel;
import com.galnevan.android.mtk.api.smartcardio.CardException;
import com.galnevan.android.mtk.api.smartcardio.CardTerminal;

import java.nio.BufferOverflowException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

class TactivoUSBReader extends USBReader {
    private static final String TACTIVO_NAME = "Precise Tactivo";
    /**
     * Largest reply sendAPDU can return; a longer reply overflows the buffer and fails the
     * command.
     */
    private static final int RESPONSE_BUFFER_SIZE = 512;
    /**
     * Each wait in the polling loop lasts at most this long, which bounds how long a cancelled
     * task takes to notice cancellation.
     */
    private static final long CARD_STATE_CHANGE_TIMEOUT_MILLI_SECONDS = 1000;
    private CardStateChangeTask _cardStateChangeTask;
    /**
     * Cleared by closeReader before it takes the lock, so an openReader still running sees it and
     * skips starting the polling task.
     */
    private boolean _useCardStateChangeTask;
    private CardChannel _cardChannel;
    private CardTerminal _cardTerminal;
    private Card _card;
    private ByteBuffer _responseBuffer;

    /**
     * Waits for removal or insertion depending on current presence, reports each change to the
     * base class, and loops until cancelled; a CardException ends the loop for good.
     */
    private class CardStateChangeTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(final Void... params) {
            final CardTerminal cardTerminal = _cardTerminal;
            while (!isCancelled()) {
                if (isCardPresent()) {
                    try {
                        // A true result is treated as the card having gone; false just loops and
                        // waits again.
                        final boolean timedOut = cardTerminal.waitForCardAbsent(CARD_STATE_CHANGE_TIMEOUT_MILLI_SECONDS);
                        if (timedOut && !isCancelled()) {
                            detectedCardRemoval();
                        }
                    }
                    catch (final CardException e) {
                        MyIDSecurityLibraryPrivate.log(Log.DEBUG, "CardException whilst waiting for card removal");
                        break;
                    }
                }
                else {
                    try {
                        boolean timedOut = cardTerminal.waitForCardPresent(CARD_STATE_CHANGE_TIMEOUT_MILLI_SECONDS);
                        if (timedOut && !isCancelled()) {
                            detectedCardInsertion();
                        }
                    }
                    catch (final CardException e) {
                        MyIDSecurityLibraryPrivate.log(Log.DEBUG, "CardException whilst waiting for card insertion");
                        break;
                    }
                }
            }
            return null;
        }
    }

    public TactivoUSBReader(Context context,
                            CardTerminal cardTerminal,
                            String osDeviceName) {
        super(context, osDeviceName);
        _name = TACTIVO_NAME;
        _cardTerminal = cardTerminal;
    }

    /**
     * Closes the channel before disconnecting the card and ignores errors from either, so both
     * fields end up null.
     */
    private void closeCard() {
        if (_cardChannel != null) {
            try {
                _cardChannel.close();
            }
            catch (CardException e) {
            }
            _cardChannel = null;
        }
        if (_card != null) {
            try {
                _card.disconnect(true);
            }
            catch (CardException e) {
            }
            _card = null;
        }
    }

    /**
     * Any exception, including one from a terminal nulled by closeReader, counts as no card.
     */
    private boolean isCardPresent() {
        boolean result;
        try {
            result = _cardTerminal.isCardPresent();
        }
        catch (Exception e) {
            result = false;
        }
        return result;
    }

    @Override
    public void closeReader() {
        // cancel(false) does not interrupt the current wait, so the task ends within one timeout
        // period.
        _useCardStateChangeTask = false;
        synchronized (this) {
            if (_cardStateChangeTask != null) {
                _cardStateChangeTask.cancel(false);
            }
        }
        registerClosedReader();
        _readerState = ReaderStates.UNAVAILABLE;
        closeCard();
        _cardTerminal = null;
        _responseBuffer = null;
    }

    /**
     * Returns 1 when uninitialised, 2 when unavailable, 3 when a card is connected (already or
     * just now), 4 when connecting fails and 0 when no card is inserted.
     */
    @Override
    public int establishSourceConnection() {
        int result;
        switch (_readerState) {
            case UNINITIALISED:
                result = 1;
                break;
            case UNAVAILABLE:
                MyIDSecurityLibraryPrivate.log(Log.DEBUG, "establishCardConnection: reader state is unavailable");
                result = 2;
                break;
            default:
                if (_card != null) {
                    result = 3;
                    break;
                }
                if (isCardPresent()) {
                    MyIDSecurityLibraryPrivate.log(Log.DEBUG, "Card is present but not yet open");
                    try {
                        // "*" accepts any protocol; the one negotiated decides _isT0 below.
                        _card = _cardTerminal.connect("*");
                    }
                    catch (CardException e) {
                        // tried to connect but failed
                        MyIDSecurityLibraryPrivate.log(Log.WARN, "Failed to connect to card");
                        _card = null;
                        result = 4;
                        break;
                    }
                    _isT0 = _card.getProtocol().compareToIgnoreCase("T=0") == 0;
                    MyIDSecurityLibraryPrivate.log(Log.DEBUG, "ATR: " + toHexString(_card.getATR().getBytes()));
                    _cardChannel = _card.getBasicChannel();
                    result = 3;
                }
                else {
                    result = 0;
                }
        }
        return result;
    }

    @Override
    public byte[] getATR() {
        return _card.getATR().getBytes();
    }

    /**
     * Resets card state before the reader is announced, and reports an already-inserted card
     * immediately because the polling task only reports later changes.
     */
    @Override
    protected void openReader(UsbDevice usbDevice) {
        _card = null;
        _cardChannel = null;
        _readerState = ReaderStates.AVAILABLE;
        _responseBuffer = ByteBuffer.allocate(RESPONSE_BUFFER_SIZE);
        _useCardStateChangeTask = true;
        registerOpenedReader(4);
        if (isCardPresent()) {
            detectedCardInsertion();
        }
        // Synchronized with closeReader: if closing already began, _useCardStateChangeTask is
        // false and no task starts.
        synchronized (this) {
            if (_useCardStateChangeTask) {
                _cardStateChangeTask = new CardStateChangeTask();
                _cardStateChangeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
            else {
                _cardStateChangeTask = null;
            }
        }
    }

    @Override
    protected void powerDownReader() {
        if (isCardPresent()) {
            closeCard();
        }
    }

    @Override
    public byte[] sendAPDU(byte[] apduCommand) {
        String errorMessage;
        if (apduCommand.length == 0) {
            errorMessage = "Empty data to send";
        }
        else if ((_card != null) && (_cardChannel != null)) {
            boolean failed = false;
            // Preset because a BufferOverflowException carries no useful message; a CardException
            // replaces it.
            errorMessage = "Buffer has overflown " + RESPONSE_BUFFER_SIZE + " bytes";
            try {
                _responseBuffer.rewind();
                _cardChannel.transmit(ByteBuffer.wrap(apduCommand), _responseBuffer);
            }
            catch (CardException e) {
                errorMessage = "CardException on transmit: " + e.getMessage();
                failed = true;
            }
            catch (BufferOverflowException e) {
                failed = true;
            }
            if (failed) {
                MyIDSecurityLibraryPrivate.log(Log.ERROR, errorMessage);
                // After a failed transmit the card is dropped, so the caller must establish the
                // connection again.
                closeCard();
                return null;
            }
            byte[] response = new byte[_responseBuffer.position()];
            try {
                errorMessage = "ByteBuffer has underflowed";
                _responseBuffer.rewind();
                _responseBuffer.get(response);
                return response;
            }
            catch (BufferUnderflowException e) {
                // fall through
            }
        }
        else {
            errorMessage = "Failed to send APDU command because card is not opened";
        }
        MyIDSecurityLibraryPrivate.log(Log.ERROR, errorMessage);
        return null; 
    }
}
