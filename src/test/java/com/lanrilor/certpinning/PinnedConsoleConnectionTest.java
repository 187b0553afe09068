package com.lanrilor.certpinning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.koin.core.context.KoinContextHandler;
import org.koin.java.KoinJavaComponent;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import com.lanrilor.app.KoinBootstrap;
import com.lanrilor.certpinning.hostpinning.CertPinRepository;
import com.lanrilor.login.net.ValidateGroupIdMessage;
import com.lanrilor.net.ServerAddress;
import com.lanrilor.sdk.context.SDKContextHolder;
import com.lanrilor.storage.entity.CertificateRecord;
import com.lanrilor.storage.entity.HostRecord;
import com.lanrilor.storage.entity.PinSource;
import com.lanrilor.storage.entity.PinVersion;

import java.net.InetAddress;
import java.security.PublicKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

import stubs.console.CertificateIssuer;
import stubs.console.ConsoleStandIn;

/**
 * SSL pinning on a console message: the console stand-in serves TLS with a certificate made at
 * start (its CA is in no trust store), so a request goes through only when the console host has
 * that server key pinned, on the first connection and on every later one.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PinnedConsoleConnectionTest.PinningApp.class)
public class PinnedConsoleConnectionTest {

    /** The app as the pinning context (the role PIVDApplication's AWApplication plays). */
    public static class PinningApp extends Application implements SSLPinningContext {
        @Override public byte[] getAppHmac() { return new byte[0]; }
        @Override public ServerAddress getDeviceServiceUri() { return null; }
        @Override public CertPinRepository getRepository() { return KoinJavaComponent.get(CertPinRepository.class); }
        @Override public void onSSLPinningRequestFailure(String host, X509Certificate cert) { }
        @Override public void onSSLPinningValidationFailure(String host, X509Certificate cert) { }
    }

    private ConsoleStandIn console;
    private CertPinRepository pins;

    @Before
    public void startConsole() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        KoinBootstrap.INSTANCE.startKoin(app);
        SDKContextHolder.getInstance().onAppStart(app);
        SDKContextHolder.getInstance().setPayload(app, "0123456789abcdef".getBytes()); // unlocked, as after sign-in
        console = new ConsoleStandIn().startTls(0);
        pins = KoinJavaComponent.get(CertPinRepository.class);
        pins.clear(); // the pin database outlives a test in this process
    }

    @After
    public void stopConsole() {
        console.stop();
        KoinContextHandler.INSTANCE.stop();
    }

    /** A pin as the pinning service stores one: the upper-case hex of the encoded public key. */
    private void pin(PublicKey key) {
        long hostId = pins.insertCertPin(new HostRecord("127.0.0.1", PinSource.DS, PinVersion.V1));
        StringBuilder hex = new StringBuilder();
        for (byte b : key.getEncoded()) {
            hex.append(String.format("%02X", b));
        }
        pins.insertPin(new CertificateRecord(hostId, hex.toString(), null));
    }

    private int validateGroup() throws Exception {
        ValidateGroupIdMessage message = new ValidateGroupIdMessage(console.getUrl(), "standin");
        message.send();
        return message.getResponseStatusCode();
    }

    @Test
    public void theConsolesPinnedKeyIsTrustedOnTheFirstAndEveryLaterConnection() throws Exception {
        pin(console.getTlsCertificate().getPublicKey());
        assertEquals(200, validateGroup());
        assertEquals(200, validateGroup()); // the certificate stored with the pin at the first one is checked now
        assertEquals(2, console.getRequests().size());
    }

    @Test
    public void aLeafPinnedServerSendingItsCaAfterItsOwnCertificateIsTrusted() throws Exception {
        X509Certificate leaf = console.getTlsCertificate();
        pin(leaf.getPublicKey());
        X509TrustManager trust = (X509TrustManager) TrustManagers.INSTANCE.createTrustManager("127.0.0.1",
                TrustSpecs.PinLeafTrustSpecs.INSTANCE);
        ((PinnedSocketFactory.ConnectListener) trust).onConnect(InetAddress.getByName("127.0.0.1"), console.getPort());
        // the server's own certificate comes first, then its CA (in no trust store)
        trust.checkServerTrusted(new X509Certificate[] { leaf, CertificateIssuer.getCaCertificate() }, "RSA");
    }

    @Test
    public void aServerKeyOtherThanThePinnedOneIsRefusedBeforeAnyRequest() throws Exception {
        pin(CertificateIssuer.newKeyPair().getPublic());
        assertNotEquals(200, validateGroup());
        assertTrue(console.getRequests().isEmpty());
    }
}
