/*
 * Holds a username and password and turns them into buffers handed to SecureBuffers. The char form
 * is the lowercased username followed directly by the password, and the byte form converts that
 * same char form with ByteConverter.
 */
package com.lanrilor.login;

import com.lanrilor.crypto.keyderivation.SecureBuffers;
import com.lanrilor.util.ByteConverter;

public class Credentials {
    private String username;
    private char[] password;

    public Credentials(String username, char[] password) {
        this.username = username;
        this.password = password;
    }

    public char[] getPassword() {
        // A null password is returned as a fresh empty array, but a non-null one is returned as
        // the same array the constructor received.
        return password == null ? new char[0] : password;
    }

    /**
     * Builds the lowercased username followed by the password with no separator, so "Bob" and "pw"
     * give "bobpw". The username must be non-null here, since toLowerCase throws on null, unlike
     * getUsername which maps null to "".
     */
    public char[] getHashedPassword() {
        StringBuilder sb = new StringBuilder(username.toLowerCase());
        sb.append(password);
        char[] chars = new char[sb.length()];
        sb.getChars(0, sb.length(), chars, 0);

        return SecureBuffers.registerChars(chars, 101);
    }

    public byte[] getEncryptedPassword() {
        return SecureBuffers.registerBytes(ByteConverter.charsToBytes(getHashedPassword()), 101);
    }

    public String getUsername() {
        if(username == null) return "";
        return username;
    }
}
