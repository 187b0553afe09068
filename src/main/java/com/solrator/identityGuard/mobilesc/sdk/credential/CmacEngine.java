package com.solrator.identityGuard.mobilesc.sdk.credential;

import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.macs.CMac;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * CMAC (NIST SP 800-38B) over AES or triple DES, backed by BouncyCastle's CMac.
 */
public class CmacEngine {

    private final CMac mac;

    public CmacEngine(String algorithm) {
        BlockCipher cipher = "AES".equalsIgnoreCase(algorithm) ? AESEngine.newInstance() : new DESedeEngine();
        mac = new CMac(cipher);
    }

    public void engineInit(Key key, AlgorithmParameterSpec params) {
        mac.init(new KeyParameter(key.getEncoded()));
    }

    public void engineUpdate(byte[] input, int offset, int length) {
        mac.update(input, offset, length);
    }

    public byte[] engineDoFinal() {
        byte[] out = new byte[mac.getMacSize()];
        mac.doFinal(out, 0);
        return out;
    }
}
