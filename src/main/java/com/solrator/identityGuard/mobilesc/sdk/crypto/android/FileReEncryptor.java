package com.solrator.identityGuard.mobilesc.sdk.crypto.android;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's encrypted files in the application's files directory. Each file holds a 16 byte IV
 * followed by the AES/CBC/PKCS5 encryption of its content under the device secret key.
 */
public final class FileReEncryptor {

    private static final String CIPHER = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;
    private static final String PARTS_SUFFIX = ".parts";

    private FileReEncryptor() {
    }

    public static JSONObject readJson(Context context, String fileName, SecretKey key)
            throws IOException, GeneralSecurityException, JSONException {
        return new JSONObject(new String(readEncrypted(context, fileName, key), StandardCharsets.UTF_8));
    }

    public static void writeJson(Context context, String fileName, SecretKey key, Object json)
            throws IOException, GeneralSecurityException {
        writeEncrypted(context, fileName, key, json.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Reads a serialized object. Classes written under one of the relocated serial version ids are
     * read as the local class of the same name when that class carries currentClassId.
     */
    public static Object readObject(Context context, String fileName, SecretKey key,
            final List<Long> relocatedClassIds, final long currentClassId)
            throws IOException, GeneralSecurityException, ClassNotFoundException {
        byte[] plain = readEncrypted(context, fileName, key);
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(plain)) {
            @Override
            protected ObjectStreamClass readClassDescriptor() throws IOException, ClassNotFoundException {
                ObjectStreamClass stored = super.readClassDescriptor();
                if (relocatedClassIds != null && relocatedClassIds.contains(stored.getSerialVersionUID())) {
                    ObjectStreamClass local = ObjectStreamClass.lookup(Class.forName(stored.getName()));
                    if (local != null && local.getSerialVersionUID() == currentClassId) {
                        return local;
                    }
                }
                return stored;
            }
        }) {
            return in.readObject();
        }
    }

    public static void writeObject(Context context, String fileName, Object object, SecretKey key)
            throws IOException, GeneralSecurityException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(object);
        }
        writeEncrypted(context, fileName, key, bytes.toByteArray());
    }

    /**
     * Decrypts the file with the key and writes it again under a fresh IV.
     *
     * @return true when the file could be read and written again
     */
    public static boolean reEncrypt(Context context, String fileName, SecretKey key, boolean json) {
        try {
            byte[] plain = readEncrypted(context, fileName, key);
            if (json) {
                new JSONObject(new String(plain, StandardCharsets.UTF_8));
            }
            writeEncrypted(context, fileName, key, plain);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean deleteFile(Context context, String fileName) {
        return new File(context.getFilesDir(), fileName).delete();
    }

    /**
     * Reads a parts file of the given number of length-prefixed parts. Parts files are kept under
     * their name with the suffix ".parts".
     */
    public static byte[][] readParts(Context context, String fileName, int count) throws IOException {
        byte[] all = readFile(context, fileName + PARTS_SUFFIX);
        byte[][] parts = new byte[count][];
        int offset = 0;
        for (int i = 0; i < count; i++) {
            if (offset + 2 > all.length) {
                throw new IOException("Truncated parts file " + fileName);
            }
            int length = ((all[offset] & 0xff) << 8) | (all[offset + 1] & 0xff);
            offset += 2;
            if (offset + length > all.length) {
                throw new IOException("Truncated parts file " + fileName);
            }
            parts[i] = new byte[length];
            System.arraycopy(all, offset, parts[i], 0, length);
            offset += length;
        }
        return parts;
    }

    public static void writeParts(Context context, String fileName, byte[][] parts) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part.length >> 8);
            out.write(part.length);
            out.write(part);
        }
        writeFile(context, fileName + PARTS_SUFFIX, out.toByteArray());
    }

    private static byte[] readEncrypted(Context context, String fileName, SecretKey key)
            throws IOException, GeneralSecurityException {
        byte[] all = readFile(context, fileName);
        if (all.length < IV_LENGTH) {
            throw new IOException("Encrypted file " + fileName + " is too short");
        }
        Cipher cipher = Cipher.getInstance(CIPHER);
        cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(all, 0, IV_LENGTH));
        return cipher.doFinal(all, IV_LENGTH, all.length - IV_LENGTH);
    }

    private static void writeEncrypted(Context context, String fileName, SecretKey key, byte[] plain)
            throws IOException, GeneralSecurityException {
        byte[] iv = new byte[IV_LENGTH];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance(CIPHER);
        cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
        byte[] encrypted = cipher.doFinal(plain);
        byte[] all = new byte[IV_LENGTH + encrypted.length];
        System.arraycopy(iv, 0, all, 0, IV_LENGTH);
        System.arraycopy(encrypted, 0, all, IV_LENGTH, encrypted.length);
        writeFile(context, fileName, all);
    }

    /** Throws FileNotFoundException when the file does not exist. */
    private static byte[] readFile(Context context, String fileName) throws IOException {
        File file = new File(context.getFilesDir(), fileName);
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    private static void writeFile(Context context, String fileName, byte[] data) throws IOException {
        File file = new File(context.getFilesDir(), fileName);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
    }
}
