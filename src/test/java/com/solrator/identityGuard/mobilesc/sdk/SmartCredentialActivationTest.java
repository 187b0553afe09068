package com.solrator.identityGuard.mobilesc.sdk;

import static com.solrator.identityGuard.mobilesc.sdk.SmartCredentialPinTest.offMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.solrator.identityGuard.mobilesc.sdk.exception.IdentityGuardSCException;
import com.solrator.identityGuard.mobilesc.sdk.exception.RegPasswordInvalidException;
import com.solrator.identityGuard.server.IdentityServerStandIn;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SmartCredentialActivationTest {

    private IdentityServerStandIn server;
    private final SSLSocketFactory deviceDefault = HttpsURLConnection.getDefaultSSLSocketFactory();
    private final Context context = RuntimeEnvironment.getApplication();
    private String url;
    private SmartCredentialProvider provider;

    @Before
    public void startServer() throws Exception {
        server = new IdentityServerStandIn();
        url = server.start();
        // The device trusts the server's CA.
        HttpsURLConnection.setDefaultSSLSocketFactory(server.clientContext().getSocketFactory());
        SmartCredentialSDK.initialize(context);
        provider = new SmartCredentialProvider(context);
    }

    @After
    public void stopServer() {
        HttpsURLConnection.setDefaultSSLSocketFactory(deviceDefault);
        server.stop();
    }

    /** A new credential of the app at the server stand-in. */
    private SmartCredential credential(String name) throws Exception {
        SmartCredential credential = SmartCredentialStore.getInstance(context).createSmartCredential(context, name);
        credential.setProviderUrl(url);
        return credential;
    }

    /** The activation request for an enrollment of the server stand-in. */
    private static ActivateParms activateParms(Context context, String smartCredentialId, String registrationPassword) {
        ActivateParms parms = new ActivateParms();
        parms.setAppId(context.getPackageName());
        parms.setDeviceId("deviceId");
        parms.setRegistrationPassword(registrationPassword);
        parms.setSmartCredentialId(smartCredentialId);
        return parms;
    }

    /** Loads the credential and activates it off the main thread. */
    private static ActivateResult activate(SmartCredentialProvider provider, SmartCredential credential, Context context,
            ActivateParms parms) throws Exception {
        return offMain(() -> {
            provider.loadSmartCredential(credential, context);
            return provider.activateSmartCredential(parms, context, true);
        });
    }

    /** Job: activate a smart credential with the identity server and take out its PIV keys and certificates. */
    @Test
    public void activatesAndImportsPivKeysAndCertificates() throws Exception {
        server.addEnrollment("SC-1001", "12345678", true);
        SmartCredential credential = credential("Work badge");
        ActivateResult result = activate(provider, credential, context, activateParms(context, "SC-1001", "12345678"));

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
    }

    /** A wrong registration password is refused before anything is written to the card. */
    @Test
    public void refusesAWrongRegistrationPassword() throws Exception {
        server.addEnrollment("SC-1002", "12345678", true);
        SmartCredential credential = credential("Spare");
        ActivateParms parms = activateParms(context, "SC-1002", "87654321");
        try {
            offMain(() -> {
                provider.loadSmartCredential(credential, context);
                return provider.activateSmartCredential(parms, context);
            });
            fail("activation with a wrong registration password succeeded");
        } catch (RegPasswordInvalidException expected) {
            assertEquals(SmartCredentialActivationStatus.NOT_ACTIVATED, credential.getActivationStatus(context));
        }
    }

    /**
     * A fetch, and an anonymous challenge answer, that the server refuses for its API version are
     * sent again under the version the server offers, and that second answer counts.
     */
    @Test
    public void fetchesTheChallengeAfterAVersionRetry() throws Exception {
        server.addEnrollment("SC-1003", "12345678", true);
        SmartCredential credential = credential("Laptop badge");
        ActivateResult result = activate(provider, credential, context, activateParms(context, "SC-1003", "12345678"));
        assertTrue(offMain(() -> provider.verifyPin(result.getPin())));
        CommCallback network = SmartCredentialSDK.getCommCallback();
        try {

            // The server knows API version 6 only; the stand-in has neither command, so they are answered here.
            List<String> versions = new ArrayList<>();
            SmartCredentialSDK.setCommCallback(new CommCallback() {
                @Override
                public CommResult get(CommRequest request) throws IdentityGuardSCException {
                    return network.get(request);
                }

                @Override
                public CommResult post(CommRequest request) throws IdentityGuardSCException {
                    String cmd = (String) request.getParameters().get("cmd");
                    if (!"fetch".equals(cmd) && !"anonchallenge".equals(cmd)) {
                        return network.post(request);
                    }
                    String version = (String) request.getParameters().get("apiversion");
                    versions.add(cmd + " " + version);
                    CommResult reply = new CommResult();
                    reply.setResponseCode("6".equals(version) ? 200 : 400);
                    reply.setData(("6".equals(version)
                            ? "{\"status\":\"OK\",\"txnid\":\"T-7\",\"challenge\":\"4f2a\",\"summary\":\"Sign in to the portal\"}"
                            : "{\"status\":\"UNSUPPORTED_VERSION\",\"apiversions\":\"4,6\"}").getBytes(StandardCharsets.UTF_8));
                    return reply;
                }
            });
            SecurityChallenge poll = new SecurityChallenge();
            poll.setSmartCredential(credential);
            poll.setChallengeId("T-7");
            poll.setHashAlgorithm(DigestAlgorithm.SHA256);

            SecurityChallenge challenge = offMain(() -> provider.fetchChallenge(poll, context));

            assertEquals("Sign in to the portal", challenge.getSummary());
            assertEquals(SecurityChallengeState.FETCHED, challenge.getSecurityChallengeState());

            credential.setFavorite("5"); // as before the fetch
            offMain(() -> {
                provider.handleAnonymousChallenge(challenge);
                return null;
            });
            assertEquals(Arrays.asList("fetch 5", "fetch 6", "anonchallenge 5", "anonchallenge 6"), versions);
        } finally {
            SmartCredentialSDK.setCommCallback(network);
        }
    }
}
