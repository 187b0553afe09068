package com.lanrilor.sdk.certificate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.util.Base64;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.koin.core.context.KoinContextHandler;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.lanrilor.app.KoinBootstrap;
import com.lanrilor.core.LanriLorDevice;
import com.lanrilor.login.AuthenticationResponse;
import com.lanrilor.login.Credentials;
import com.lanrilor.login.task.ValidateCredentialsTask;
import com.lanrilor.net.HMACHeader;
import com.lanrilor.net.ServerAddress;
import com.lanrilor.sdk.context.SDKContextHolder;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import stubs.console.ConsoleStandIn;

/**
 * The console certificate request, signed with the device's HMAC key as the certificate fetch
 * signs it: the console's answer is read as a certificate response whose PKCS12 opens with the
 * password it carries; an unsigned request is refused and nothing is read.
 */
@RunWith(RobolectricTestRunner.class)
public class SDKCertRequestMessageTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ConsoleStandIn console;

    @Before
    public void start() throws Exception {
        SDKContextHolder.resetInstance();
        KoinBootstrap.INSTANCE.startKoin(app);
        SDKContextHolder.getInstance().setPayload(app, "passcode-1".getBytes());
        console = new ConsoleStandIn().addGroup("group-a").addUser("alice", "secret-1")
                .start(0); // the stand-in answers the codes AuthenticationResponse knows (AUTH-0, AUTH-1001)
    }

    @After
    public void stop() {
        console.stop();
        KoinContextHandler.INSTANCE.stop();
        SDKContextHolder.resetInstance();
    }

    private SDKCertRequestMessage request(byte[] hmacKey) {
        SDKCertRequestMessage request = new SDKCertRequestMessage("", "Issuer One", "template-1", ServerAddress.fromUrl(console.getUrl(), false));
        if (hmacKey != null) {
            HMACHeader header = new HMACHeader.Builder().withData(hmacKey).withGroupId(app.getPackageName())
                    .withField2(LanriLorDevice.getAwDeviceUid(app)).withIfModifiedSince("Thu, 01 Jan 1970 00:00:01 GMT").build();
            header.setBodyWithType(request.getPostData(), request.getContentType());
            request.setHMACHeader(header);
        }
        return request;
    }

    @Test
    public void signedRequestGetsAPkcs12ThatOpensWithItsPasswordAndAnUnsignedOneIsRefused() throws Exception {
        AuthenticationResponse signIn = (AuthenticationResponse) new ValidateCredentialsTask(app,
                new Credentials("alice", "secret-1".toCharArray()), 2, console.getUrl(), "group-a", false).execute().getData();

        SDKCertRequestMessage unsigned = request(null);
        unsigned.send();
        assertNotEquals(200, unsigned.getResponseStatusCode());
        assertFalse(unsigned.isParsed());

        SDKCertRequestMessage signed = request(signIn.getAuthToken().getBytes());
        signed.send();
        assertEquals(200, signed.getResponseStatusCode());
        assertTrue(signed.isParsed());
        assertEquals(CertificateResponseType.CERTIFICATE, signed.getResponseType());
        assertEquals(2048, signed.getKeySize());
        KeyStore pkcs12 = KeyStore.getInstance("PKCS12");
        pkcs12.load(new ByteArrayInputStream(Base64.decode(signed.getPkcs12(), Base64.DEFAULT)), signed.getPassword().toCharArray());
        String alias = pkcs12.aliases().nextElement();
        assertTrue(pkcs12.isKeyEntry(alias));
        assertTrue(((X509Certificate) pkcs12.getCertificate(alias)).getSubjectX500Principal().getName().contains("CN=alice"));
    }
}
