/*
 * Runs SCEPEnrollmentHelper against a local ScepCaServer reached through its URL, closed by
 * try-with-resources after each test. In the first test the server leaves the enroll request
 * pending, so the helper reports PENDING and keeps pending info. A poll with that info then
 * completes the enrollment, and the helper's key store must hold a key entry whose certificate the
 * CA both names as issuer and signed. In the second test the request uses the wrong challenge and
 * must end in FAILURE with nothing issued.
 */
package com.lanrilor.sdk.certificate.scep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.security.KeyStore;
import java.security.cert.X509Certificate;

import standin.scep.ScepCaServer;

@RunWith(RobolectricTestRunner.class)
// Instrumented so that Robolectric turns the wrapper's System.loadLibrary("scep") into a no-op; the
// SWIG classes are the Java stand-in in stubs/.
@Config(instrumentedPackages = "com.lanrilor.sdk.certificate.scep")
public class SCEPEnrollmentHelperTest {
    private static final char[] PKCS12_PASSWORD = "p12-secret".toCharArray();

    @Test
    public void pendingEnrollmentIsPolledIntoPkcs12KeyStoreIssuedByTheCa() throws Exception {
        try (ScepCaServer ca = new ScepCaServer("challenge-1", 1)) {
            SCEPEnrollmentDataModel data = new SCEPEnrollmentDataModel.Builder(ca.getUrl(), "challenge-1", "CN=device-1,O=Test")
                    .setKeySize(2048).build();
            SCEPEnrollmentHelper helper = new SCEPEnrollmentHelper();

            helper.enroll(data, PKCS12_PASSWORD);
            // The assertion message is the helper's SCEP error description, or "null" when there
            // is none, so an unexpected status shows why it happened.
            assertEquals(String.valueOf(helper.getSCEPError() == null ? null : helper.getSCEPError().getErrorDescription()),
                    SCEPEnrollmentStatus.PENDING, helper.getEnrollmentStatus());

            helper.poll(data, PKCS12_PASSWORD, helper.getSCEPPendingInfo());
            assertEquals(SCEPEnrollmentStatus.SUCCESS, helper.getEnrollmentStatus());
            KeyStore keyStore = helper.getSCEPKeyStore().getKeyStore();
            String alias = keyStore.aliases().nextElement();
            assertTrue(keyStore.isKeyEntry(alias));
            X509Certificate issued = (X509Certificate) keyStore.getCertificate(alias);
            assertEquals(ca.getCaCertificate().getSubjectX500Principal(), issued.getIssuerX500Principal());
            // verify throws unless the CA's public key checks the certificate's signature, so the
            // issuer-name match above is backed by the signature itself.
            issued.verify(ca.getCaCertificate().getPublicKey());
            assertTrue(issued.getSubjectX500Principal().getName().contains("CN=device-1"));
        }
    }

    @Test
    public void wrongChallengeIsRefused() throws Exception {
        try (ScepCaServer ca = new ScepCaServer("challenge-1", 0)) {
            SCEPEnrollmentDataModel data = new SCEPEnrollmentDataModel.Builder(ca.getUrl(), "wrong", "CN=device-2").build();
            SCEPEnrollmentHelper helper = new SCEPEnrollmentHelper();

            helper.enroll(data, PKCS12_PASSWORD);

            assertEquals(SCEPEnrollmentStatus.FAILURE, helper.getEnrollmentStatus());
            assertEquals(0, ca.getIssuedCount());
        }
    }
}
