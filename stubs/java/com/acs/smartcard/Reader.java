package com.acs.smartcard;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

/**
 * Stand-in for the ACS smart card reader library (outside code that drives ACR38 USB readers). No
 * USB reader can be attached to this host: no device is a supported reader, opening one fails,
 * and a reader reports no card.
 */
public class Reader {
    public static final int CARD_UNKNOWN = 0;
    public static final int CARD_ABSENT = 1;
    public static final int CARD_PRESENT = 2;
    public static final int CARD_SWALLOWED = 3;
    public static final int CARD_POWERED = 4;
    public static final int CARD_NEGOTIABLE = 5;
    public static final int CARD_SPECIFIC = 6;

    public static final int CARD_POWER_DOWN = 0;
    public static final int CARD_COLD_RESET = 1;
    public static final int CARD_WARM_RESET = 2;

    public static final int PROTOCOL_UNDEFINED = 0;
    public static final int PROTOCOL_T0 = 1;
    public static final int PROTOCOL_T1 = 2;

    /** Hears the card state changes of a slot. */
    public interface OnStateChangeListener {
        void onStateChange(int slotNumber, int prevState, int currState);
    }

    private boolean opened;
    private OnStateChangeListener listener;

    public Reader(UsbManager manager) {
    }

    public boolean isSupported(UsbDevice device) {
        return false;
    }

    public void open(UsbDevice device) {
        throw new IllegalArgumentException("No supported reader: " + (device != null ? device.getDeviceName() : null));
    }

    public boolean isOpened() {
        return opened;
    }

    public void close() {
        opened = false;
    }

    public void setOnStateChangeListener(OnStateChangeListener listener) {
        this.listener = listener;
    }

    public int getState(int slotNumber) {
        return CARD_ABSENT;
    }

    public byte[] power(int slotNumber, int action) throws ReaderException {
        throw new RemovedCardException("No card in slot " + slotNumber);
    }

    public byte[] getAtr(int slotNumber) {
        return null;
    }

    public int getProtocol(int slotNumber) {
        return PROTOCOL_UNDEFINED;
    }

    public int setProtocol(int slotNumber, int preferredProtocols) throws ReaderException {
        throw new RemovedCardException("No card in slot " + slotNumber);
    }

    public int transmit(int slotNumber, byte[] sendBuffer, int sendBufferLength, byte[] recvBuffer,
                        int recvBufferLength) throws ReaderException {
        throw new RemovedCardException("No card in slot " + slotNumber);
    }
}
