/*
 * Scans for Bluetooth LE peripherals that advertise one service UUID, connects to one, and relays
 * its card-protocol commands to a software credential, sending the replies back over GATT.
 * connect() starts the connection and a 30 s timer, then blocks on this object's monitor until a
 * disconnect or connection-established result is stored by notifyWaitingThread. From there the
 * GATT callbacks drive a fixed chain: MTU request, service discovery, indications on the open
 * characteristic, a device-name reply, session setup in initBtSession, then indications on the
 * auth characteristic. Auth notifications are put back together into whole frames for
 * handleCommand, whose responses sendInPieces splits into MTU-sized chunks; onCharacteristicWrite
 * then writes the remaining chunks one at a time. The gatt, the two characteristics, the chunk and
 * reassembly buffers, the session crypto and the connection state all live in fields shared by
 * these callbacks, so only one active connection is tracked.
 */
package com.solrator.identityGuard.mobilesc.sdk.bluetooth.bluetoothLE;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.os.PowerManager;

import androidx.annotation.NonNull;

import com.solrator.identityGuard.mobilesc.sdk.DataStore;
import com.solrator.identityGuard.mobilesc.sdk.bluetooth.BluetoothConnectionDetail;
import com.solrator.identityGuard.mobilesc.sdk.bluetooth.BluetoothConnectionStatus;
import com.solrator.identityGuard.mobilesc.sdk.btprotocol.BtException;
import com.solrator.identityGuard.mobilesc.sdk.btprotocol.BtSessionCrypto;
import com.solrator.identityGuard.mobilesc.sdk.btprotocol.EntBTSessionOptions;
import com.solrator.identityGuard.mobilesc.sdk.btprotocol.HexUtil;
import com.solrator.identityGuard.mobilesc.sdk.btprotocol.ProtocolMessage;
import com.solrator.identityGuard.mobilesc.sdk.credential.JavaScriptCredential;
import com.solrator.identityGuard.mobilesc.sdk.exception.IdentityGuardSCException;
import com.solrator.identityGuard.mobilesc.sdk.exception.InitializationException;
import com.solrator.identityGuard.mobilesc.sdk.model.NamedBluetoothDevice;
import com.solrator.identityGuard.mobilesc.sdk.util.RsaPublicKeyParser;
import com.solrator.identityGuard.mobilesc.sdk.util.SdkLog;

import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * A single instance, reached through getInstance, owns all connection state. Most GATT work is
 * re-posted to the main looper, while connect() blocks its caller on this object's monitor.
 */
@TargetApi(18)
public final class BluetoothLEService {
    /**
     * Created lazily by getInstance with no synchronization.
     */
    private static BluetoothLEService instance = null;

    /**
     * INITIALIZED is set by initialize, CONNECTED by onConnectionEstablished on the first type 2,
     * 3 or 4 command, and DISCONNECTED when a disconnect is not retried.
     */
    private enum ConnectionStatus {INITIALIZED, CONNECTED, DISCONNECTED}


    private final static String logTag = BluetoothLEService.class
            .getSimpleName();

    private Context ctx;

    private BluetoothAdapter mBluetoothAdapter;


    private Handler mHandler;


    /**
     * Receives every GATT event for connections made in connectGatt. Writes and descriptor writes
     * that follow from these events are posted to the main looper rather than issued inline.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        // Takes one complete, reassembled frame from onCharacteristicChanged and dispatches on its
        // type code. Every branch, except one that throws, ends with a response sent back on the
        // auth characteristic through sendInPieces.
        void handleCommand(byte[] command, int len, NamedBluetoothDevice dev) {
            // A short command is only logged; processing then goes on with the same array.
            if (command.length < 4) {
                SdkLog.error(logTag,"command is too short!!!");
            }

            // The frame is parsed with the validateMessages mode flag, and getType supplies the
            // dispatch code.
            ProtocolMessage pmsg =  new ProtocolMessage(ProtocolMessage.validateMessages, command);
                int cmd = pmsg.getType();

                //Delay the response while a previous message is still being sent.
                int timeDelay = isSending ? 100 : 0;


                // timeDelay becomes the postDelayed delay in sendInPieces: 100 ms if a previous
                // chunk chain is still marked as sending, otherwise 0.
                try  {
                    ProtocolMessage respMsg;
                    // Type codes 1 to 6 are handled below. Any other code gets a type 9 reply with
                    // no body.
                    switch (cmd){
                        case 1://CmdPresence
                            SdkLog.debug(logTag, "CmdPresence " + toHexString(pmsg.getData()));
                            byte[] publicKey = null;
                            // m_btSessionOptions is loaded in initBtSession and stays null when
                            // DataStore threw.
                            if (m_btSessionOptions != null) {
                                String publicKeyString = m_btSessionOptions.getBLEPublicKey();
                                if(publicKeyString != null) {
                                    publicKey = HexUtil.fromHex(publicKeyString);
                                }
                            }
                            // With no stored DER key, the default fingerprint from btSession is
                            // sent. Otherwise the fingerprint is computed over the DER key that
                            // case 2 stored in an earlier session.
                            if (publicKey == null) {
                                //This means that we don't have a public key yet, so the hash sent over will be the default.
                                respMsg = pmsg.compareKeyHash(btSession.getKeyFingerprint());
                            } else {
                                //We have a public key so we need to send a hash of that
                                respMsg = pmsg.compareKeyHash(btSession.computeFingerprint(publicKey));
                            }
                            // From here on, buildResponse and decryptResponse pass bodies through
                            // btSession. initBtSession sets the flag back to false for each new
                            // session.
                            isAPDUsEncrypted = true; //subsequent APDUs are encrypted
                            break;
                        // The peripheral supplies its RSA public key. Cases 2, 3 and 4 each call
                        // onConnectionEstablished, which acts only on the first call per
                        // connection.
                        case 2://CmdReqSessKeyWithPubKey
                            SdkLog.debug(logTag, "CmdReqSessKeyWithPubKey " + toHexString(pmsg.getData()));
                            onConnectionEstablished(dev);
                            // The DER-encoded key comes from the message, and
                            // parsePublicKeyModulus keeps the first component that
                            // RsaPublicKeyParser returns.
                            byte[] derEncodedKey = pmsg.getKeyModulus(false);
                            byte[] modulus = parsePublicKeyModulus(derEncodedKey);
                            String key = HexUtil.toHex(modulus);

                            // Both forms are stored. initBtSession reads the modulus to build the
                            // next session, and case 1 fingerprints the DER bytes.
                            if (m_btSessionOptions != null) {
                                m_btSessionOptions.setBLEPublicKeyModulus(key);
                                m_btSessionOptions.setBLEPublicKey(HexUtil.toHex(derEncodedKey));
                            } else {
                               SdkLog.error(logTag, "Not storing public key: options null.");
                            }
                            // The session key is wrapped under the peripheral's modulus. The reply
                            // is built directly rather than through buildResponse, so it is never
                            // passed through aesEncrypt.
                            byte[] returnBytes = btSession.wrapSessionKey(modulus);
                            respMsg = new ProtocolMessage(ProtocolMessage.defaultRequestMode, 2, returnBytes);
                            break;

                        case 3://CmdReqSessKeyNoPubKey
                            SdkLog.debug(logTag, "CmdReqSessKeyNoPubKey " + toHexString(pmsg.getData()));
                            onConnectionEstablished(dev);
                            // With no peripheral key, wrapSessionKey gets null and btSession
                            // decides what to wrap with.
                            byte[] response = btSession.wrapSessionKey(null);
                            respMsg = new ProtocolMessage(ProtocolMessage.defaultRequestMode, 3, response);
                            break;

                        case 4://CmdRequestATR
                            SdkLog.debug(logTag, "CmdRequestATR " + toHexString(pmsg.getData()));
                            // The ATR is a constant. It goes through buildResponse, so it is
                            // encrypted once case 1 has set isAPDUsEncrypted.
                            onConnectionEstablished(dev);
                            //fixed ATR
                            String atr = "3BFF1300008131FE4580F9A0000003080000100053454E5429";
                            byte[] b = hexToBytes(atr);
                            respMsg = buildResponse(4, b);
                            break;

                        case 5://CmdSendData
                            SdkLog.debug(logTag, "CmdSendData " + toHexString(pmsg.getData()));

                            // The timeout is 5 * 60 * 1000 = 300000 ms, which bounds how long the
                            // lock can stay held. The finally below releases it after transceive.
                            wakeLock.acquire(5 * 60 * 1000);//five minutes

                            byte[] req = pmsg.getBody();
                            // The body goes through decryptResponse, which uses btSession only
                            // while isAPDUsEncrypted is true.
                            req = decryptResponse(req);
                            SdkLog.debug(logTag,"Request data received:"+req.length+" bytes");
                            SdkLog.debug(logTag,"C-APDU (" + req.length + ") " + toHexString(HexUtil.formatCApdu(req)));

                            // resp stays null when no credential has been set by connect.
                            byte[] resp = null;
                            try {
                                if (softwareCredential == null) {
                                    SdkLog.error(logTag, "SC is null");
                                } else {
                                    resp = softwareCredential.transceive(req);
                                    SdkLog.debug(logTag, "R-APDU (" + resp.length + ") " + toHexString(HexUtil.formatRApdu(resp)));
                                }

                            } catch (Exception e) {
                                SdkLog.debug(logTag, "Bluetooth Service: Transceive Exception = " + e.toString());
                                // Any exception from transceive is replaced by the fixed two-byte
                                // status word, so the peripheral still gets a type 5 reply.
                                resp = SW_EXCEPTION_OCCURRED;
                                SdkLog.error(logTag, "R-APDU (exception) " + toHexString(HexUtil.formatRApdu(resp)));
                            } finally {
                                wakeLock.release();
                            }

                            // The reply keeps the request's type code 5 and is encrypted when the
                            // session flag is set.
                            respMsg = buildResponse(5, resp);
                            break;
                        case 6://CmdReset
                            SdkLog.debug(logTag, "CmdReset " + toHexString(pmsg.getData()));
                            // The reset is forwarded only if a credential exists. The type 6 reply
                            // has no body and is built directly, so it is never encrypted.
                            if (softwareCredential != null) {
                                softwareCredential.reset();
                            }

                            respMsg = new ProtocolMessage(ProtocolMessage.defaultRequestMode, 6, null);
                            break;

                        default:
                            SdkLog.error(logTag,"Bad command: " + toHexString(pmsg.getData()));
                            respMsg = new ProtocolMessage(ProtocolMessage.defaultRequestMode, 9, null);
                            break;
                    }
                    // All responses go out on auth_characteristic through the service's current
                    // mBluetoothGatt.
                    sendInPieces(respMsg.getData(), auth_characteristic, mBluetoothGatt, timeDelay);
                } catch (BtException e) {
                    SdkLog.error(logTag, "Bluetooth LE Service: Session Exception: " + e.getMessage());
                    disconnect(mBluetoothGatt.getDevice().getAddress());
                }catch (IdentityGuardSCException e) {
                    SdkLog.error(logTag, "Bluetooth LE Service: Failed to parse RSA public key from driver: " + e.getMessage());
                    disconnect(mBluetoothGatt.getDevice().getAddress());
                }
                // The first type 4, 5 or 6 command while CONNECTED sends APDU_PROCESS_STARTED once
                // and stamps the time. Example: stamp 10000. A command at 11500 takes neither
                // branch, since 11500 is not above 12000. A command at 12500 clears the flag and
                // resets the stamp, so a type 5 command at 12600 sends the event again.
                if((cmd == 5 || cmd == 4 || cmd == 6) && !animationStarted && connectionEstablished == ConnectionStatus.CONNECTED) {
                    SdkLog.debug(logTag, "APDU animation start");
                    animationStarted = true;
                    notifyStatusListeners(BluetoothConnectionStatus.CONNECTED, BluetoothConnectionDetail.APDU_PROCESS_STARTED, dev, 0);
                    lastAnimationRequestedTime = System.currentTimeMillis();
                }else if (System.currentTimeMillis() > lastAnimationRequestedTime + MAX_COMPLETION_TIME  && connectionEstablished == ConnectionStatus.CONNECTED){
                    animationStarted = false;
                    // The sentinel plus MAX_COMPLETION_TIME equals Long.MAX_VALUE exactly, so the
                    // addition above cannot overflow and the clock never passes it.
                    lastAnimationRequestedTime = Long.MAX_VALUE - MAX_COMPLETION_TIME;//prevents overflow when MAX_COMPLETION_TIME is added
                }
        }
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status,
                                            int newState) {

            // On connect, negotiation starts. On disconnect, the cache is refreshed and the link
            // is either retried or reported.
            SdkLog.debug(logTag, "onConnectionStateChange:" + gatt.getDevice().getName() + "status:" + status + " newState:" + newState);
            BluetoothDevice dev = gatt.getDevice();
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                SdkLog.debug(logTag, dev.getName() + ":STATE_CONNECTED");
                // negotiateConnection begins the MTU and service-discovery chain that ends in
                // onServicesDiscovered.
                negotiateConnection();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                SdkLog.debug(logTag, dev.getName() + "Refresh Device cache on disconnect");
                refreshGattCache(gatt);
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_BALANCED);
                SdkLog.debug(logTag,dev.getName() + ":STATE_DISCONNECTED;Status:"+status);
                // A local limit of 2 reconnects.
                int MAX_RETRY_ATTEMPTS=2;
                SdkLog.debug(logTag,"Attempts Remaining :"+(MAX_RETRY_ATTEMPTS-failed_attempt));
                // Only status 133 is retried, and failed_attempt counts across successive
                // disconnects. Example: the first 133 sets it to 1 and reconnects, the second sets
                // it to 2 and reconnects, and the third fails 2 < 2, so it falls to the else
                // branch and resets to 0.
                if (status == 133 && failed_attempt<MAX_RETRY_ATTEMPTS){
                    ++failed_attempt;
                    SdkLog.debug(logTag,"Retry Attempt:"+failed_attempt);
                    try {
                        // The old gatt is closed before connectGatt creates and stores a new one.
                        // The timer started by connect keeps running through the retries.
                        closeGatt();
                        connectGatt(dev);//Note that we are not starting the timer again here.
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                else{
                    //All attempts failed or non retryable status.Reset retry to zero
                    failed_attempt=0;
                    SdkLog.debug(logTag,"Retry attempts initialized again:"+failed_attempt);
                    // A null timer means it has already fired or been cancelled, so this callback
                    // reports the disconnect itself. If the timer is still running,
                    // cancelConnectionTimer(true, dev) below reports it through
                    // handleConnectionTimeout instead, so the event is reported once either way.
                    if(connectionTimer == null){//Notify Disconnected status only once
                        NamedBluetoothDevice namedBluetoothDevice = new NamedBluetoothDevice(dev, dev.getName(), dev.getAddress(), dev.getType());
                        // The detail comes from getConnectionDetail. Because the status is
                        // DISCONNECTED, this also wakes a thread blocked in connect().
                        notifyStatusListeners(BluetoothConnectionStatus.DISCONNECTED, getConnectionDetail(BluetoothConnectionStatus.DISCONNECTED,  status), namedBluetoothDevice, status);
                        closeGatt();
                    }
                    connectionEstablished = ConnectionStatus.DISCONNECTED;
                    cancelConnectionTimer(true, dev);
                }

            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            // pieceLength is static, so the size set here stays in effect for later connections
            // until the next MTU change.
            super.onMtuChanged(gatt, mtu, status);
            SdkLog.debug(logTag, "onMtuChanged call,mtu changed to:" + mtu);
            if(status==BluetoothGatt.GATT_SUCCESS){
                // The 3-byte ATT header is taken off. Example: an MTU of 512 gives 509-byte
                // pieces. If the request failed, the previous size is kept (20 at first).
                BluetoothLEService.pieceLength=mtu-3;//Subtract 3 bytes for ATT Op+ ATT Handle
            }
            SdkLog.debug(logTag, "Discovering services..");
            // On API 21+, discovery starts only after the MTU answer, so pieces are sized before
            // the first write.
            mBluetoothGatt.discoverServices();
        }

        @Override
        // New services discovered
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Finds the service by UUID, picks out the auth and open characteristics, and
            // subscribes to the open one. A device lacking any of these is disconnected.
            SdkLog.debug(logTag, "On services discovered..");
            String err_msg;
            if (status == BluetoothGatt.GATT_SUCCESS) {
                List<BluetoothGattCharacteristic> characteristics = new ArrayList<BluetoothGattCharacteristic>();

                if (getGattServices() != null) {
                    for (BluetoothGattService gattService :  getGattServices()) {
                        // The service UUID is compared as a string, ignoring case.
                        if (gattService.getUuid().toString().equalsIgnoreCase(BleUuids.SERVICE_UUID)) {
                            SdkLog.debug(logTag,"Discovered Entrust BT reader Service");
                            characteristics = gattService.getCharacteristics();
                            break;
                        }
                    }

                    if (!characteristics.isEmpty()) {
                        for (BluetoothGattCharacteristic characteristic : characteristics) {
                            // Characteristics are matched by the name BleUuids maps their UUID to.
                            // The "none" default means an unknown UUID matches neither name.
                            if (BleUuids.getNameForUuid(characteristic.getUuid().toString(), "none").equals("BT_SERVICE_AUTH_CHARACTERISTIC_UUID")) {
                                auth_characteristic = characteristic;
                            }

                            if (BleUuids.getNameForUuid(characteristic.getUuid().toString(), "none").equals("BT_SERVICE_OPEN_CHARACTERISTIC_UUID")) {
                                open_characteristic = characteristic;
                            }
                        }
                        // Both characteristics are required before any subscription is made.
                        if((auth_characteristic == null) || (open_characteristic == null)) {
                            SdkLog.error(logTag, "Connected to device without Entrust characteristics.  Disconnecting.");
                            disconnect(gatt.getDevice().getAddress());
                            return;
                        }
                    } else {
                        SdkLog.error(logTag, "Connected to device without Entrust service.  Disconnecting.");
                        disconnect(gatt.getDevice().getAddress());
                        return;
                    }
                    SdkLog.debug(logTag, "Subscribing to unauthenticated characteristic.");
                    // Only the open characteristic is subscribed here. The auth subscription waits
                    // until the device-name reply has been fully written.
                    setNotification(open_characteristic, true);
                } else {
                    SdkLog.error(logTag, "onServicesDiscovered failed: " + status);
                }
            } else {
                err_msg="onServicesDiscovered failed: gatt is null";
                SdkLog.error(logTag, err_msg);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            SdkLog.debug(logTag, "onCharacteristicRead:" + characteristic.getUuid() + " status:" + status);
        }

        @Override
        public void onCharacteristicWrite(final BluetoothGatt ble_gatt, final BluetoothGattCharacteristic characteristic, int status) {
            // Continues the chunk chain that sendInPieces started. Each finished write posts the
            // next piece whatever the status is, and the status is only logged.
            SdkLog.debug(logTag, "onCharacteristicWrite:" + characteristic.getUuid());
            String result = status == BluetoothGatt.GATT_SUCCESS ? "Success" : "Failure";
            String message = "Write operation on " + characteristic.getUuid().toString() + " : " + result;
            SdkLog.debug(logTag, "Write status: " + status + " : " + message);
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                public void run() {

                    // Once every piece has been written, the sending flag clears, which removes
                    // the 100 ms delay on the next response.
                    if (iteration >= pieceSize) {
                        isSending = false;

                    }

                    if (iteration < pieceSize) {

                        // pieces and iteration are shared with sendInPieces. iteration is advanced
                        // before the write is issued.
                        characteristic.setValue(pieces[iteration]);
                        characteristic.setWriteType(getWriteType(characteristic));
                        SdkLog.debug(logTag,"Write characteristic value:"+iteration);
                        ++iteration;
                        isSending = true;
                        ble_gatt.writeCharacteristic(characteristic);
                    } else if (characteristic.equals(open_characteristic)
                            ) {
                        // This branch is reached after the last piece of a message on the open
                        // characteristic, which is the device-name reply. The session is built
                        // before the auth subscription, so btSession exists before any auth
                        // command arrives.
                        mBluetoothGatt.getDevice();
                        // open characteristic write finished: set up the session and subscribe to auth
                        initBtSession();
                        SdkLog.debug(logTag,"Subscribe to auth characteristic:"+auth_characteristic);
                        setNotification(auth_characteristic, true);
                    }
                }
            }, 0);
        }

        // Handle notifications.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            // The device is taken from mBluetoothGatt and not from the gatt parameter.
            final BluetoothDevice dev = mBluetoothGatt.getDevice();
            final NamedBluetoothDevice namedBluetoothDevice = new NamedBluetoothDevice(dev, dev.getName(), dev.getAddress(), dev.getType());
            byte[] value = characteristic.getValue();
            // Empty or null values are ignored.
            if (value == null || value.length == 0) {
                return;
            }

            if(characteristic.getUuid().equals(open_characteristic.getUuid())){
                SdkLog.debug(logTag,"Process open characteristic value..");
                byte[] data = characteristic.getValue();
                // The first two bytes are read as a big-endian count. Masking with 0xff00 drops
                // sign extension: data[0] of 0x80 gives -32768 << 0, then 0x8000 after the mask. A
                // non-zero count makes the phone send its adapter name.
                if (data != null && data.length > 0 && ((data[0] << 8)&0xff00) + (data[1]&0xff) > 0) {
                    final String devName = BluetoothAdapter.getDefaultAdapter().getName();

                    SdkLog.debug(logTag, "Send device name:" + devName);
                    // The name is encoded as UTF-8. StandardCharsets is used only from KitKat on.
                    byte[] b = devName.getBytes(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? StandardCharsets.UTF_8 : Charset.forName("UTF-8"));

                    // Type 100 is written back on the same open characteristic with no delay.
                    ProtocolMessage pmsg = new ProtocolMessage(ProtocolMessage.defaultRequestMode, 100, b);
                    sendInPieces(pmsg.getData(), characteristic, gatt, 0);
                }
            }

            // Frames on the auth characteristic can span several notifications.
            if (characteristic.getUuid().equals(auth_characteristic.getUuid())) {
                    SdkLog.debug(logTag,"on auth characteristic changed");
                    byte[] communication = characteristic.getValue();
                    if (bluetoothCommand == null) {
                        // The first two bytes give the payload length, plus 2 for the header.
                        // Example: a first value of 20 bytes starting 0x00 0x1E gives length 32.
                        // The first value copies 20 bytes. A next value of 20 bytes copies min(12,
                        // 20) = 12, the offset reaches 32, and its last 8 bytes are not copied.
                        bluetoothCommandLength = ((communication[0] & 0xff) << 8) + (communication[1] & 0xff) + 2;
                        bluetoothCommand = new ArrayList<Byte>();

                        bluetoothCommandOffset = 0;
                    }

                    // The copy is capped at what the frame still needs, so bytes past the declared
                    // length are dropped.
                    int i = Math.min(bluetoothCommandLength - bluetoothCommandOffset, characteristic.getValue().length);
                    for (int j = 0; j < i; j++) {
                        bluetoothCommand.add(characteristic.getValue()[j]);
                    }
                    bluetoothCommandOffset += i;

                    if (bluetoothCommandOffset == bluetoothCommandLength) {
                        byte[] command = new byte[bluetoothCommandLength];

                        for (int j = 0; j < command.length; j++) {
                            command[j] = bluetoothCommand.get(j);
                        }
                        handleCommand(command, bluetoothCommandLength, namedBluetoothDevice);
                        // Clearing the buffer makes the next notification start a new frame with
                        // its own length header.
                        bluetoothCommand = null;
                    }
                }
            }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            SdkLog.debug(logTag, "onDescriptorWrite:" + descriptor.getUuid() + " status:" + status);

            // Status 5 is only logged, together with the bond state. The flow does not change.
            if (status == 5) {
                int bondState = gatt.getDevice().getBondState();
                if (bondState == BluetoothDevice.BOND_NONE) {
                    SdkLog.debug(logTag,"Bond State None");
                } else {
                    SdkLog.error(logTag, "The phone is trying to read from paired device without encryption. Android Bug?");
                }
            }
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorRead(gatt, descriptor, status);
        }

    };
    private BluetoothManager mBluetoothManager;
    private BluetoothGatt mBluetoothGatt;
    /**
     * Used only in setNotification to pick which descriptor path to take. Other code matches
     * characteristics through BleUuids names.
     */
    private final static UUID authUuid = UUID
            .fromString("0000ff00-0000-1000-8000-00805f9b34fb");
    private final static UUID openUuid = UUID
            .fromString("0000ff01-0000-1000-8000-00805f9b34fb");
    private ScanCallback scanCallback;
    private boolean mScanning;
    private List<NamedBluetoothDevice> mScannedPeripherals;
    /**
     * Listeners get connection events and scan results in the order they were added.
     */
    private List<BluetoothLEServiceListener> bluetoothServiceListenerList = new ArrayList<>();
    private  PowerManager.WakeLock wakeLock;
    /**
     * Static chunk size in bytes, 20 until onMtuChanged sets it.
     */
    private static Integer pieceLength = 20;
    /**
     * Non-null while the 30 s connection timer runs. Null means it fired or was cancelled, which
     * is how the disconnect callback decides who reports.
     */
    private CountDownTimer connectionTimer;
    /**
     * The result connect() waits for. initialize clears it, and every buildStatusDetail call
     * overwrites it.
     */
    private BluetoothLEConnectionResult bleStatusDetail;
    private JavaScriptCredential softwareCredential;
    /**
     * Gatts keyed by device address. disconnect uses this map, while most other code uses
     * mBluetoothGatt.
     */
    private Map<String, BluetoothGatt> mBluetoothGatts = new HashMap<>();
    private BluetoothGattCharacteristic auth_characteristic;
    private boolean isAutoConnect;
    private BluetoothGattCharacteristic open_characteristic;
    /**
     * bluetoothCommand is null between frames. Length and offset count bytes of the frame being
     * assembled.
     */
    private ArrayList<Byte> bluetoothCommand;
    private int bluetoothCommandLength;
    private int bluetoothCommandOffset;
    private boolean animationStarted = false;
    private ConnectionStatus connectionEstablished;
    /**
     * The window in ms after APDU_PROCESS_STARTED before a later command resets animationStarted.
     */
    private final long MAX_COMPLETION_TIME = 2000l;    //max of 2 seconds to complete an APDU
    private long lastAnimationRequestedTime = Long.MAX_VALUE - MAX_COMPLETION_TIME;    //prevents overflow when MAX_COMPLETION_TIME is added
    private final byte[] SW_EXCEPTION_OCCURRED = new byte[] {(byte) 0x64, 0x24}; //status word returned when the transceive throws
    /**
     * Counts status-133 retries across disconnect callbacks and is reset when the retries are used
     * up.
     */
    private int failed_attempt=0;
    /**
     * pieceSize, iteration and pieces hold the one chunk chain in flight, shared by sendInPieces
     * and onCharacteristicWrite.
     */
    private Integer pieceSize=0;
    private int iteration=0;
    private EntBTSessionOptions m_btSessionOptions;
    private byte[][] pieces=null;
    private BtSessionCrypto btSession = null;
    /**
     * False at session start, set by the type 1 command, and tested by buildResponse and
     * decryptResponse.
     */
    private boolean isAPDUsEncrypted = false;
    /**
     * True while chunks are still being written. handleCommand reads it to choose its response
     * delay.
     */
    private boolean isSending = false;

    /**
     * CONNECTED separates auto-connect from a normal connection. For DISCONNECTED, GATT_SUCCESS
     * means lost, and any other status means out of range when auto-connecting and not reachable
     * otherwise. Other statuses give null.
     */
    private BluetoothConnectionDetail getConnectionDetail(BluetoothConnectionStatus btConnectionStatus, int gattStatus) {
        switch (btConnectionStatus) {
            case CONNECTED:
                return isAutoConnect ? BluetoothConnectionDetail.DEVICE_AUTO_CONNECT_CONNECTION_ESTABLISHED : BluetoothConnectionDetail.DEVICE_CONNECTION_ESTABLISHED;
            case DISCONNECTED:
                return gattStatus == BluetoothGatt.GATT_SUCCESS ? BluetoothConnectionDetail.DEVICE_CONNECTION_LOST :
                    isAutoConnect ? BluetoothConnectionDetail.DEVICE_OUT_OF_RANGE : BluetoothConnectionDetail.DEVICE_NOT_REACHABLE;
        }
        return null;
    }

    /**
     * Used for pre-Lollipop scans started with startLeScan.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

        @Override
        public void onLeScan(final BluetoothDevice device, int rssi,
                             byte[] scanRecord) {
            SdkLog.debug(logTag,"Scanned peripheral device:"+device.getName()+" with address:"+device.getAddress());
            addScannedDevice(device);
        }
    };

    /**
     * Use the static class instantiator so that this can only be done via the factory. Declared
     * private and final to take complete control over it.
     *
     * @param appContext Context from the caller.
     */
    private BluetoothLEService(Context appContext) {
        ctx = appContext;
    }

    /**
     * The static factory method that will be used to ensure that there is a single instance of the BluetoothLEService class
     *
     * @param context to be used to create the instance
     */
    public static BluetoothLEService getInstance(Context context) {
        // The first context passed in is kept. Contexts given in later calls are ignored.
        if (null == instance) {
            // Create a new instance; note that this is only valid if the application is run in a single thread.
            instance = new BluetoothLEService(context);
        }
        return instance;
    }

    /**
     * The response body is encrypted with aesEncrypt while the session flag is set, and is then
     * wrapped with the given type code.
     */
    private ProtocolMessage buildResponse(int integer, byte[] resp) throws BtException {
        byte[] respBytes = resp;
        if(isAPDUsEncrypted){
            respBytes = btSession.aesEncrypt(resp);
        }

        return new ProtocolMessage(ProtocolMessage.defaultRequestMode, integer, respBytes);
    }

    private void connectGatt(final BluetoothDevice dev) {
        // Posting to the main looper means this returns before the gatt exists. autoConnect is
        // false, and TRANSPORT_LE is requested from API 23.
        SdkLog.debug(logTag, "Connecting " + softwareCredential + " via LE to peripheral:" + dev.getAddress());
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            public void run() {
                mBluetoothGatt = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                        dev.connectGatt(ctx, false, mGattCallback, BluetoothDevice.TRANSPORT_LE) :
                        dev.connectGatt(ctx, false, mGattCallback);
                //Store gatt object to the map keyed by device addr
                mBluetoothGatts.put(dev.getAddress(), mBluetoothGatt);
                // The new gatt's cache is refreshed right after it is created, just as on each
                // disconnect.
                refreshGattCache(mBluetoothGatt);
            }
        }, 0);
    }

    private void refreshGattCache(BluetoothGatt gatt) {
        // Calls the gatt's public refresh method through reflection. getMethod throws when the
        // method is absent, and that exception, like any from invoke, is only logged.
        try {
            Method local = gatt.getClass().getMethod("refresh");
            if (local != null) {
                local.invoke(gatt);
            }
        } catch (Exception ex) {
            SdkLog.error(logTag, "An exception occured while refreshing device");
        }
    }


    /**
     * Request a read on a given {@code BluetoothGattCharacteristic}. The read
     * result is reported asynchronously through the
     * {@code BluetoothGattCallback#onCharacteristicRead(android.bluetooth.BluetoothGatt, android.bluetooth.BluetoothGattCharacteristic, int)}
     * callback.
     *
     * @param characteristic The characteristic to read from.
     */
    private void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        // Does nothing until initialize has set an adapter and a gatt exists. The result arrives
        // in onCharacteristicRead, which only logs it.
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            return;
        }
        mBluetoothGatt.readCharacteristic(characteristic);
    }

    /**
     * Enables or disables notification on a give characteristic.
     *
     * @param characteristic Characteristic to act on.
     * @param enabled        If true, enable notification.  False otherwise.
     */
    private void setNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        // Enabling writes ENABLE_INDICATION_VALUE to the descriptor from the main looper.
        // Disabling only calls setCharacteristicNotification, with no descriptor write.
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            SdkLog.debug(logTag, "BluetoothAdapter not initialized");
            return;
        }
        boolean ret = mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
        SdkLog.debug(logTag, "Subscribed: " + enabled + " for " + characteristic.getUuid() + " returned: " + ret);
        if (enabled) {
            if (openUuid.equals(characteristic.getUuid())) {
                // The descriptor is looked up by BleUuids.DESCRIPTOR_UUID.
                final BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(BleUuids.DESCRIPTOR_UUID));
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    public void run() {
                        boolean ret = mBluetoothGatt.writeDescriptor(descriptor);
                        SdkLog.debug(logTag,"Open characteristic Descriptor write result:" + ret);
                    }}, 0);
            } else if (authUuid.equals(characteristic.getUuid())) {
                final BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(BleUuids.DESCRIPTOR_UUID));
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    public void run() {
                        boolean ret = mBluetoothGatt.writeDescriptor(descriptor);
                        SdkLog.debug(logTag, "Auth characteristic Descriptor write result:" + ret);
                        // After the auth descriptor write is issued, the auth characteristic is
                        // read if the phone is not bonded to the peripheral.
                        if (!mBluetoothAdapter.getBondedDevices().contains(mBluetoothGatt.getDevice())) {
                            readCharacteristic(characteristic);
                        }
                    }
                }, 0);
            }

        }
    }

    private void notifyWaitingThread(BluetoothConnectionStatus status, BluetoothConnectionDetail detail,int gatt_status, NamedBluetoothDevice dev) {
        // Stores the result first and then notifies on this monitor, so the thread woken in
        // connect() finds bleStatusDetail set.
        buildStatusDetail(status, detail, gatt_status, dev);
        synchronized (this) {
            notify();
        }
    }

    private void notifyStatusListeners(BluetoothConnectionStatus status, BluetoothConnectionDetail detail, NamedBluetoothDevice dev, int gatt_status) {
        // Only a DISCONNECTED status or a connection-established detail wakes connect(). Details
        // such as REFRESH_STATUS or APDU_PROCESS_STARTED reach listeners only, though each
        // listener call still overwrites bleStatusDetail.
        if(status==BluetoothConnectionStatus.DISCONNECTED || detail == BluetoothConnectionDetail.DEVICE_CONNECTION_ESTABLISHED || detail == BluetoothConnectionDetail.DEVICE_AUTO_CONNECT_CONNECTION_ESTABLISHED)
        {
            SdkLog.debug(logTag, "Notify waiting thread with status:" + status + " and detail:" + detail);
            notifyWaitingThread(status, detail, gatt_status,dev);
        }
        if (bluetoothServiceListenerList == null || bluetoothServiceListenerList.size() == 0) {
            SdkLog.debug(logTag, "No listeners found,exiting notification..");
            return;
        }
        for (BluetoothLEServiceListener bluetoothServiceListener : this.bluetoothServiceListenerList) {
            bluetoothServiceListener.onConnectionStateChanged(buildStatusDetail(status, detail, gatt_status,dev));
        }
    }

    private void onConnectionEstablished(final NamedBluetoothDevice dev) {
        // Runs once per connection. It cancels the timer without reporting a disconnect, sends
        // REFRESH_STATUS, and then sends the established detail, which wakes connect().
        if(connectionEstablished != ConnectionStatus.CONNECTED){
            connectionEstablished = ConnectionStatus.CONNECTED;
            cancelConnectionTimer(false, null);
            notifyStatusListeners(BluetoothConnectionStatus.CONNECTED, BluetoothConnectionDetail.REFRESH_STATUS, dev, 0);
            lastAnimationRequestedTime = Long.MAX_VALUE - MAX_COMPLETION_TIME;//prevents overflow when MAX_COMPLETION_TIME is added
            notifyStatusListeners(BluetoothConnectionStatus.CONNECTED, getConnectionDetail(BluetoothConnectionStatus.CONNECTED, 0), dev, 0);
        }
    }

    private void notifyDetailListeners(NamedBluetoothDevice dev, BluetoothConnectionDetail detail) {
        if (bluetoothServiceListenerList == null || bluetoothServiceListenerList.size() == 0) {
            SdkLog.debug(logTag, "No listeners found,exiting notification..");
            return;
        }
        for (BluetoothLEServiceListener bluetoothServiceListener : this.bluetoothServiceListenerList) {
            bluetoothServiceListener.onPeripheralScanned(detail, dev);
        }
    }

    private void cancelConnectionTimer(boolean triggerDisconnected, BluetoothDevice dev) {
        // Does nothing when no timer is running. With triggerDisconnected true, dev must be
        // non-null, because handleConnectionTimeout reads its address.
        if (connectionTimer != null) {
            connectionTimer.cancel();

            if(triggerDisconnected) {
                handleConnectionTimeout(dev);
            }
            connectionTimer = null;
        }
    }

    private void sendInPieces(final byte[] data, final BluetoothGattCharacteristic characteristic, final BluetoothGatt bluetoothGatt, int timeDelay) {
        if (timeDelay != 0) {
            SdkLog.debug(logTag, "Send in progress when changed received.This is bad!! Delayed Write..");
        }
        // Splits data into pieceLength chunks after timeDelay ms on the main looper and writes the
        // first chunk. onCharacteristicWrite writes the rest. Example: 45 bytes with pieceLength
        // 20 gives pieceSize ceil(2.25) = 3, with pieces [0,20), [20,40) and [40,45), the last
        // holding 5 bytes.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {

                public void run() {
                    try {
                        pieceSize= (int) Math.ceil((double) data.length / pieceLength);
                        // The preallocated rows are replaced by copyOfRange, so the last piece is
                        // only as long as the remaining bytes.
                        pieces = new byte[pieceSize][pieceLength];
                        iteration=0;
                        for (int i = 0, j = 0; i < pieces.length; i++, j += pieceLength) {
                            int max = (j + pieceLength > data.length) ? data.length : j + pieceLength;
                            pieces[i] = Arrays.copyOfRange(data, j, max);
                        }
                        characteristic.setValue(pieces[iteration]);
                        characteristic.setWriteType(getWriteType(characteristic));
                        SdkLog.debug(logTag,"Write first characteristic value");
                        ++iteration;
                        isSending = true;
                        bluetoothGatt.writeCharacteristic(characteristic);

                    } catch (NullPointerException nulPointException) {
                        nulPointException.printStackTrace();
                    }
                }
            }
                , timeDelay);
    }

    private byte[] parsePublicKeyModulus(byte[] rsaPublicKey) throws IdentityGuardSCException {
        // Returns the first component that RsaPublicKeyParser finds in the DER key, as bytes.
        RsaPublicKeyParser parser = new RsaPublicKeyParser(rsaPublicKey);
        return parser.parseComponents()[0].toByteArray();
    }

    private int getWriteType(BluetoothGattCharacteristic charac) {
        int write_Type;
        // Writes without response if the characteristic allows it, and otherwise uses the default
        // acknowledged write.
        int prop = charac.getProperties();
        if ((prop & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0) {
            write_Type = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE;
        } else {
            write_Type = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;
        }

        return write_Type;
    }

    private BluetoothLEConnectionResult buildStatusDetail(BluetoothConnectionStatus status, BluetoothConnectionDetail detail, int gattStatus, NamedBluetoothDevice dev) {

        // Every call replaces the cached result that connect() returns.
        bleStatusDetail = new BluetoothLEConnectionResult.Builder().setStatus(status).setDetail(detail).setDevice(dev).setGattStatus(gattStatus).build();
        return bleStatusDetail;

    }

    private String toHexString(byte[] buffer) {
        // Writes two uppercase hex digits per byte, zero-padded. Example: the byte 0x0A gives
        // "0A".
        StringBuilder sb = new StringBuilder(buffer.length * 2);
        for (byte b : buffer) {
            int i = b & 0xff;
            if (i < 16) {
                sb.append('0');
            }
            sb.append(Integer.toHexString(i));
        }
        return sb.toString().toUpperCase();
    }

    private void addScannedDevice(final BluetoothDevice foundDevice) {

        // Duplicates are skipped through List.contains, that is, NamedBluetoothDevice's equals.
        // Only new devices are reported as BLE_PERIPHERAL_SCANNED.
        final NamedBluetoothDevice dev = new NamedBluetoothDevice(foundDevice, foundDevice.getName(), foundDevice.getAddress(), foundDevice.getType());
        if (!mScannedPeripherals.contains(dev)) {
            mScannedPeripherals.add(dev);
            notifyDetailListeners(dev, BluetoothConnectionDetail.BLE_PERIPHERAL_SCANNED);
        }
    }

    private byte[] hexToBytes(String hex) {
        // Reads two hex characters per byte, high nibble first. Example: "A5" gives (10 << 4) + 5
        // = 165, stored as byte -91. The string needs an even length.
        int l = hex.length();
        byte[] data = new byte[l/2];
        for (int i = 0; i < l; i += 2) {
            data[i/2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4)
                    + Character.digit(hex.charAt(i+1), 16));
        }
        return data;
    }

    private void startConnectionTimer(final BluetoothDevice device) {
        // The timer is created on the main looper so that its callbacks run there. It ticks every
        // 1000 ms for 30000 ms.
        new Handler(Looper.getMainLooper()).post(new Runnable() {

            @Override
            public void run() {
                /*Start count down timer for 30 secs and disconnect if no successful connection happens*/
                connectionTimer = new CountDownTimer(30000, 1000) {

                    public void onTick(long millisUntilFinished) {
                        SdkLog.debug(logTag, "Connection remaining time(in seconds):" + millisUntilFinished / 1000);
                    }

                    public void onFinish() {
                        switch (connectionEstablished) {
                            case CONNECTED:
                                break;
                            case DISCONNECTED:
                                break;
                            case INITIALIZED:
                                break;
                        }
                        SdkLog.debug(logTag, "Connection Timed out. Disconnect initiated!!");
                        // When the 30 s run out, the link is torn down and reported as
                        // DEVICE_NOT_REACHABLE, whatever connectionEstablished holds.
                        // onConnectionEstablished or disconnect cancel the timer before this.
                        handleConnectionTimeout(device);
                        connectionTimer = null;
                    }
                }.start();
            }
        });
    }

    private byte[] decryptResponse(byte[] req) throws BtException {
        // While the session flag is set, the body is passed through btSession.encrypt and its
        // result is returned. Otherwise the input comes back unchanged.
        byte[] reqBytes = req;
        if(isAPDUsEncrypted){
            reqBytes = btSession.encrypt(req);
        }

        return reqBytes;
    }

    private void handleConnectionTimeout(BluetoothDevice device) {
        // Drops the link by address, closes the gatt, and reports DISCONNECTED with status 133.
        // That report also wakes connect().
        disconnect(device.getAddress());
        closeGatt();
        NamedBluetoothDevice namedBluetoothDevice = new NamedBluetoothDevice(device, device.getName(), device.getAddress(), device.getType());
        notifyStatusListeners(BluetoothConnectionStatus.DISCONNECTED, BluetoothConnectionDetail.DEVICE_NOT_REACHABLE, namedBluetoothDevice, 133);
    }

    private void negotiateConnection() {
        // On API 21+, requests a 512-byte MTU and high priority, and discovery continues in
        // onMtuChanged. Below 21, pieceLength stays at 20.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
            mBluetoothGatt.requestMtu(512);

            mBluetoothGatt.requestConnectionPriority(mBluetoothGatt.CONNECTION_PRIORITY_HIGH);

        }
        else {
            //No MTU request below API 21, so discover services directly
            SdkLog.debug(logTag, "Discovering services..");
            mBluetoothGatt.discoverServices();
        }

    }

    private List<BluetoothGattService> getGattServices() {
        // Returns null when no gatt exists, which onServicesDiscovered checks.
        if (mBluetoothGatt == null) return null;

        return mBluetoothGatt.getServices();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @NonNull
    private static List<ScanFilter> buildScanFilters() {
        // A single filter on the service UUID, so the scanner reports only peripherals that
        // advertise it.
        List<ScanFilter> scanFilters = new ArrayList<>();
        ScanFilter.Builder builder = new ScanFilter.Builder();
        builder.setServiceUuid(ParcelUuid.fromString(BleUuids.SERVICE_UUID));
        scanFilters.add(builder.build());
        return scanFilters;
    }

    private void initBtSession() {
        // Builds btSession from the stored modulus if there is one, and otherwise uses the default
        // session. It also resets encryption, since the peripheral must send type 1 again.
        byte[] publicKey = null;
        isAPDUsEncrypted = false;

        try {
            m_btSessionOptions = DataStore.getBTOptionsStore();
        } catch (InitializationException e) {
            SdkLog.error(logTag, "SDK Initialization Exception",  e);
        }

        if(m_btSessionOptions != null) {
            String publicKeyString = m_btSessionOptions.getBLEPublicKeyModulus();
            if(publicKeyString != null) {
                publicKey = HexUtil.fromHex(publicKeyString);
            }
        } else {
            SdkLog.error(logTag, "Not retrieving public key: options null.");
        }


        if (publicKey == null) {
            //No public key stored yet, use the default session
            SdkLog.debug(logTag, "No public key stored on device!!.");
            try {
                // A failure of the default session is turned into an unchecked
                // IllegalArgumentException.
                btSession = new BtSessionCrypto(BtSessionCrypto.defaultEnabled);
            } catch (BtException e) {
                throw new IllegalArgumentException(e.toString());
            }
        } else {
            //we HAVE a public key so we can exchange keys
            try {
                btSession = new BtSessionCrypto(publicKey);
            } catch (BtException e) {
                // A stored modulus that BtSessionCrypto rejects is erased along with the DER key,
                // so case 1 falls back to the default fingerprint.
                if(m_btSessionOptions != null) {
                    m_btSessionOptions.setBLEPublicKeyModulus(null);
                    m_btSessionOptions.setBLEPublicKey(null);
                } else {
                    SdkLog.error(logTag, "Not storing null public key: options null.");
                }
                try {
                    btSession = new BtSessionCrypto(BtSessionCrypto.defaultEnabled);
                } catch (BtException e1) {
                    throw new IllegalArgumentException(e.toString());
                }
            }
        }
    }


    public BluetoothLEConnectionResult connect(String address, JavaScriptCredential softwareCredential, boolean isAutoConnect) {

        // initialize clears bleStatusDetail, so the wait below is for this attempt only.
        if (initialize() == false) {
            return null;
        }

        // getRemoteDevice throws IllegalArgumentException for a malformed address.
        final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        if (device ==  null || softwareCredential == null) {
            SdkLog.debug(logTag, "Device/Smart credential not found.  Unable to connect.");
            return null;
        } else {
            this.softwareCredential = softwareCredential;
            this.isAutoConnect = isAutoConnect;

            connectGatt(device);
            startConnectionTimer(device);

            synchronized (this) {
                // The loop re-checks after each wakeup. It exits only once a result is stored, and
                // returns whichever result is cached at that moment.
                while (bleStatusDetail == null) {
                    try {
                        SdkLog.debug(logTag, "Waiting for BLE connection");
                        this.wait();
                    } catch (InterruptedException e) {
                        SdkLog.warn(logTag, "BLE connection interrupted!");
                        return null;
                    }
                }
                return bleStatusDetail;
            }
        }
    }

    public void addServiceListener(BluetoothLEServiceListener bluetoothServiceListener) {
        // There is no duplicate check, so a listener added twice is called twice.
        bluetoothServiceListenerList.add(bluetoothServiceListener);
    }


    public void disconnect(String deviceAddr) {
        // Acts only on addresses in mBluetoothGatts. It turns notifications off locally, cancels
        // the timer without reporting, and asks the gatt to disconnect. The disconnect callback
        // then sees a null timer and reports and closes the gatt itself.
        SdkLog.debug(logTag, "BLE Disconnect in progress..");

        if (mBluetoothGatts != null && mBluetoothGatts.containsKey(deviceAddr)) {
            if (open_characteristic != null && auth_characteristic != null) {
                setNotification(open_characteristic, false);
                setNotification(auth_characteristic, false);
            }

            BluetoothGatt gatt = mBluetoothGatts.get(deviceAddr);

            if (gatt != null) {
                SdkLog.debug(logTag, "Stopping timer if any..");
                cancelConnectionTimer(false, gatt.getDevice());
                SdkLog.debug(logTag,"BLE Disconnected");
                gatt.disconnect();

            } else {
                SdkLog.debug(logTag,"Disconnect may not be complete.Gatt turned out null");
            }

            //Remove gatt object from the map
            mBluetoothGatts.remove(deviceAddr);
        }
    }

    /**
     * Initializes a reference to the local Bluetooth adapter.
     *
     * @return Return true if the initialization is successful.
     */
    public boolean initialize() {
        // Resets the per-connection state on every call from connect and startScan. A new wake
        // lock and scan callback are also made on each call.
        bleStatusDetail = null;
        connectionTimer = null;
        animationStarted = false;
        connectionEstablished = ConnectionStatus.INITIALIZED;
        isSending = false;

        // For API level 18 and above, get a reference to BluetoothAdapter through
        // BluetoothManager.
        if (!isBluetoothLeSupported()) {
            SdkLog.error(logTag, "Bluetooth LE not supported on this device.");
            return false;
        }

        // The manager is fetched once and cached, while the adapter is read again each time.
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) ctx.getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                SdkLog.error(logTag, "Unable to initialize BluetoothManager.");
                return false;
            }
        }

        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            SdkLog.error(logTag, "Unable to obtain a BluetoothAdapter.");
            return false;
        }
        if (!mBluetoothAdapter.isEnabled()) {
            SdkLog.error(logTag, "Bluetooth is disabled.");
            return false;
        }
        mScannedPeripherals = new ArrayList<NamedBluetoothDevice>();

        /*Partial wake lock keeps the CPU running while a command from the card is processed*/
        PowerManager powerManager = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running with the screen off. handleCommand holds it
        // only around type 5 commands.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"Entrust SC SDK");
        // The callback exists only on API 21+. It keeps all-matches results whose device type is
        // LE or dual-mode.
        scanCallback = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                new ScanCallback() {
                    @Override
                    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                    public void onScanResult(int callbackType, ScanResult result) {
                        super.onScanResult(callbackType, result);

                        if (callbackType == ScanSettings.CALLBACK_TYPE_ALL_MATCHES) {
                            BluetoothDevice bd = result.getDevice();
                            if (bd.getType() == BluetoothDevice.DEVICE_TYPE_LE
                                    || bd.getType() == BluetoothDevice.DEVICE_TYPE_DUAL) {

                                addScannedDevice(bd);
                            }
                        }
                    }
                } : null;

        return true;
    }

    /**
     * Returns true if BluetoothLE is supported on the phone.
     *
     * @return true if the device has a Bluetooth adapter and the BLE feature
     */
    public boolean isBluetoothLeSupported() {
        // Below API 18 this returns false without querying the system.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return false;
        }

        BluetoothManager bluetoothManager = (BluetoothManager) ctx.getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager == null) {
            return false;
        }
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        return bluetoothAdapter != null && ctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    public void closeGatt() {
        // Disconnects, closes and clears mBluetoothGatt, so a second call does nothing. The map
        // entry in mBluetoothGatts is left in place.
        if(mBluetoothGatt == null) {
            //return immediately if there is no gatt, e.g. if close() was called twice
            return;
        }
        SdkLog.debug(logTag,"Gatt closed");
        mBluetoothGatt.disconnect();
        if(mBluetoothGatt != null) {
            mBluetoothGatt.close();
        }
        mBluetoothGatt = null;
    }


    public void startScan() {
        SdkLog.debug(logTag,"BLE Scanning started..");
        // If a scan is marked as running, or initialize fails, the scan state is reset and
        // BLE_PERIPHERAL_SCAN_STOPPED is reported without starting a scan.
        if (mScanning == true || (initialize() == false)) {/*stop if a scan is in progress or initialization fails*/
            mScanning = false;
            mScannedPeripherals = new ArrayList<NamedBluetoothDevice>();
            notifyDetailListeners(null, BluetoothConnectionDetail.BLE_PERIPHERAL_SCAN_STOPPED);
            return;
        }

        // new Handler() binds to the calling thread's looper, so the caller needs one. stopScan
        // runs 3000 ms later on that thread.
        mHandler = new Handler();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                stopScan();
            }
        }, 3000);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mBluetoothAdapter.getBluetoothLeScanner().startScan(buildScanFilters(),
                    new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(),
                    scanCallback);
            mScanning = true;
        } else {
            // The pre-Lollipop scan filters by the same service UUID and reports through
            // mLeScanCallback.
            mBluetoothAdapter.startLeScan(new UUID[]{UUID.fromString(BleUuids.SERVICE_UUID)}, mLeScanCallback);
        }
    }

    public void stopScan() {

        // Any Throwable from stopping the scanner is swallowed. The finally block always clears
        // the scanned list and reports BLE_PERIPHERAL_SCAN_STOPPED.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mBluetoothAdapter.getBluetoothLeScanner().stopScan(scanCallback);
            } else {
                mBluetoothAdapter.stopLeScan(mLeScanCallback);
            }
        } catch (Throwable t) {

        } finally {
            mScanning = false;
            mScannedPeripherals = new ArrayList<NamedBluetoothDevice>();
            notifyDetailListeners(null, BluetoothConnectionDetail.BLE_PERIPHERAL_SCAN_STOPPED);
        }

    }

}
