package com.lanrilor.crypto.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import android.app.Application;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.lanrilor.crypto.openssl.OpenSslCipher;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.Security;
import java.security.cert.Certificate;

/**
 * The JCA key store "AWKeyStore", registered as AWSDKApplicationDelegate registers its provider.
 * Its entries live in the secure preferences provider's table, which serves only callers on the
 * product's (hidden) trusted signature lists: on this host a write is refused, and the store says so.
 */
@RunWith(RobolectricTestRunner.class)
public class AWSecurityProviderTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void remove() {
        Security.removeProvider("AWSecurityProvider");
    }

    @Test
    public void theSdkKeyStoreIsServedUnderItsTypeAndReportsARefusedWrite() throws Exception {
        Security.insertProviderAt(new AWSecurityProvider(app), 1);

        KeyStore store = KeyStore.getInstance("AWKeyStore");
        assertEquals("AWSecurityProvider", store.getProvider().getName());
        store.load(null, null);
        assertThrows(IllegalArgumentException.class, () -> KeyStore.getInstance("AWKeyStore").load(null, "pw".toCharArray()));
        assertEquals(0, store.size());
        assertFalse(store.containsAlias("device"));

        KeyStore pkcs12 = KeyStore.getInstance("PKCS12");
        char[] password = "pw".toCharArray();
        pkcs12.load(new ByteArrayInputStream(OpenSslCipher.getInstance().generateSelfSignedPkcs12("device", 1, password)), password);
        Certificate certificate = pkcs12.getCertificate("key");
        assertThrows(KeyStoreException.class, () -> store.setCertificateEntry("device", certificate));
    }
}
