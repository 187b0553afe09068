package com.solrator.identityGuard.mobilesc.sdk;

import static com.solrator.identityGuard.mobilesc.sdk.SmartCredentialPinTest.offMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.solrator.identityGuard.mobilesc.sdk.exception.RegPasswordInvalidException;
import com.solrator.identityGuard.server.IdentityServerStandIn;

import java.io.ByteArrayInputStream;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SmartCredentialActivationTest {

    /** Job: activate a smart credential with the identity server and take out its PIV keys and certificates. */
    @Test
    public void activatesAndImportsPivKeysAndCertificates() throws Exception {
        IdentityServerStandIn server = new IdentityServerStandIn();
        server.addEnrollment("SC-1001", "12345678", true);
        String url = server.start();
        javax.net.ssl.SSLSocketFactory deviceDefault = HttpsURLConnection.getDefaultSSLSocketFactory();
        try {
            // The device trusts the server's CA.
            HttpsURLConnection.setDefaultSSLSocketFactory(server.clientContext().getSocketFactory());
            Context context = RuntimeEnvironment.getApplication();
            SmartCredentialSDK.initialize(context);
            SmartCredentialProvider provider = new SmartCredentialProvider(context);
            SmartCredential credential = SmartCredentialStore.getInstance(context).createSmartCredential(context, "Work badge");
            credential.setProviderUrl(url);
            ActivateParms parms = new ActivateParms();
            parms.setAppId(context.getPackageName());
            parms.setDeviceId("deviceId");
            parms.setRegistrationPassword("12345678");
            parms.setSmartCredentialId("SC-1001");

            ActivateResult result = offMain(() -> {
                provider.loadSmartCredential(credential, context);
                return provider.activateSmartCredential(parms, context, true);
            });

            assertTrue(result.getPin().matches("[0-9]{6}"));
            assertEquals(SmartCredentialActivationStatus.ACTIVATED, credential.getActivationStatus(context));
            Map<PIVKeyAndCertType, Map<List<byte[]>, List<byte[]>>> pairs = credential.getPIVKeyAndCertPairsWithTypes(
                    Arrays.asList(PIVKeyAndCertType.PIV_AUTH, PIVKeyAndCertType.ENCRYPT, PIVKeyAndCertType.DIGITAL_SIGN));
            assertEquals(3, pairs.size());
            Map.Entry<List<byte[]>, List<byte[]>> auth = pairs.get(PIVKeyAndCertType.PIV_AUTH).entrySet().iterator().next();
            X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(auth.getKey().get(0)));
            certificate.verify(server.getCaCertificate().getPublicKey());
            PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(auth.getValue().get(0)));
            Signature signer = Signature.getInstance("SHA256withRSA");
            signer.initSign(key);
            signer.update(new byte[] {1, 2, 3});
            byte[] signature = signer.sign();
            signer.initVerify(certificate);
            signer.update(new byte[] {1, 2, 3});
            assertTrue("the key does not belong to the certificate", signer.verify(signature));
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(deviceDefault);
            server.stop();
        }
    }

    /** A wrong registration password is refused before anything is written to the card. */
    @Test
    public void refusesAWrongRegistrationPassword() throws Exception {
        IdentityServerStandIn server = new IdentityServerStandIn();
        server.addEnrollment("SC-1002", "12345678", true);
        String url = server.start();
        javax.net.ssl.SSLSocketFactory deviceDefault = HttpsURLConnection.getDefaultSSLSocketFactory();
        try {
            HttpsURLConnection.setDefaultSSLSocketFactory(server.clientContext().getSocketFactory());
            Context context = RuntimeEnvironment.getApplication();
            SmartCredentialSDK.initialize(context);
            SmartCredentialProvider provider = new SmartCredentialProvider(context);
            SmartCredential credential = SmartCredentialStore.getInstance(context).createSmartCredential(context, "Spare");
            credential.setProviderUrl(url);
            ActivateParms parms = new ActivateParms();
            parms.setAppId(context.getPackageName());
            parms.setDeviceId("deviceId");
            parms.setRegistrationPassword("87654321");
            parms.setSmartCredentialId("SC-1002");
            try {
                offMain(() -> {
                    provider.loadSmartCredential(credential, context);
                    return provider.activateSmartCredential(parms, context);
                });
                fail("activation with a wrong registration password succeeded");
            } catch (RegPasswordInvalidException expected) {
                assertEquals(SmartCredentialActivationStatus.NOT_ACTIVATED, credential.getActivationStatus(context));
            }
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(deviceDefault);
            server.stop();
        }
    }
}
