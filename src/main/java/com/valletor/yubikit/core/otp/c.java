/*
 * Interface extending d with a constant O3 of 8 and two byte-array methods that can throw
 * IOException.
 */
package com.valletor.yubikit.core.otp;

import com.valletor.yubikit.core.d;

import java.io.IOException;

public interface c extends d {
    int O3 = 8;

    void d(byte[] message) throws IOException;

    void j(byte[] message) throws IOException;
}
