/*
 * Stand-in for the computer-side Bluetooth smart-card reader companion (a desktop program that
 * can't be had): the peer at the other end of the phone's RFCOMM link. It speaks the reader
 * protocol's frames (2 byte length, 2 byte type, body): presence with the fingerprint of its RSA
 * key, session key request with its modulus (the phone answers with AES key and counter wrapped
 * under that key), ATR request, and command APDUs, sent and received under the session's AES
 * counter mode. It uses the protocol's own ProtocolMessage class for its frames.
 */
package com.solrator.identityGuard.readerpeer;

import com.solrator.identityGuard.mobilesc.sdk.btprotocol.ProtocolMessage;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAKeyGenParameterSpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class BluetoothReaderPeerStandIn {

    private final InputStream fromPhone;
    private final OutputStream toPhone;
    private final KeyPair keys;
    private Cipher aes;
    private byte[] counter;

    public BluetoothReaderPeerStandIn(InputStream fromPhone, OutputStream toPhone) throws Exception {
        this.fromPhone = fromPhone;
        this.toPhone = toPhone;
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(new RSAKeyGenParameterSpec(2048, RSAKeyGenParameterSpec.F4));
        keys = generator.generateKeyPair();
    }

    /**
     * Announces this peer, then asks for a session key under its public key.
     *
     * @return the phone's presence answer: 2 when it already knows this peer's key, 1 otherwise
     */
    public int open() throws Exception {
        byte[] modulus = unsigned(((RSAPublicKey) keys.getPublic()).getModulus());
        byte[] fingerprint = Arrays.copyOf(MessageDigest.getInstance("SHA1").digest(modulus), 4);
        byte[] presence = exchange(1, new byte[] {0, 0, fingerprint[0], fingerprint[1], fingerprint[2], fingerprint[3]});
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, keys.getPrivate());
        byte[] session = rsa.doFinal(exchange(2, modulus));
        counter = Arrays.copyOf(session, 16);
        aes = Cipher.getInstance("AES/ECB/NoPadding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(session, 16, session.length - 16, "AES"));
        return presence[3];
    }

    public byte[] requestAtr() throws Exception {
        return ctr(exchange(4, null));
    }

    public byte[] transmit(byte[] commandApdu) throws Exception {
        return ctr(exchange(5, ctr(commandApdu)));
    }

    public void close() throws IOException {
        toPhone.close();
    }

    private byte[] exchange(int type, byte[] body) throws IOException {
        toPhone.write(new ProtocolMessage(true, type, body).getData());
        toPhone.flush();
        byte[] length = readFully(2);
        byte[] rest = readFully(((length[0] & 0xff) << 8) | (length[1] & 0xff));
        byte[] frame = Arrays.copyOf(length, 2 + rest.length);
        System.arraycopy(rest, 0, frame, 2, rest.length);
        ProtocolMessage reply = new ProtocolMessage(false, frame);
        if (reply.getType() != type) {
            throw new IOException("The phone answered type " + reply.getType() + " to type " + type);
        }
        return reply.getBody();
    }

    private byte[] readFully(int length) throws IOException {
        byte[] data = new byte[length];
        int read = 0;
        while (read < length) {
            int n = fromPhone.read(data, read, length - read);
            if (n < 0) {
                throw new IOException("The phone closed the link");
            }
            read += n;
        }
        return data;
    }

    /** AES counter mode with the session's running counter, as the phone keeps it. */
    private byte[] ctr(byte[] data) throws Exception {
        byte[] out = new byte[data.length];
        for (int offset = 0; offset < data.length; offset += 16) {
            byte[] stream = aes.doFinal(counter);
            for (int i = offset; i < Math.min(offset + 16, data.length); i++) {
                out[i] = (byte) (data[i] ^ stream[i - offset]);
            }
            for (int i = 15; i >= 0 && ++counter[i] == 0; i--) {
                // carry into the next byte
            }
        }
        return out;
    }

    private static byte[] unsigned(BigInteger value) {
        byte[] bytes = value.toByteArray();
        return bytes[0] == 0 ? Arrays.copyOfRange(bytes, 1, bytes.length) : bytes;
    }
}
