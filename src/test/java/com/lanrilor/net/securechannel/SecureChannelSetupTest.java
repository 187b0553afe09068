package com.lanrilor.net.securechannel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.koin.core.context.KoinContextHandler;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import com.lanrilor.app.KoinBootstrap;
import com.lanrilor.bizlib.beacon.BeaconSdkCallbacks;
import com.lanrilor.bizlib.beacon.BeaconSender;
import com.lanrilor.bizlib.beacon.ExtrasBeaconPayloadBuilder;
import com.lanrilor.bizlib.command.CommandFactory;
import com.lanrilor.bizlib.command.CommandSendConfig;
import com.lanrilor.bizlib.command.CommandSendThread;
import com.lanrilor.bizlib.command.DefaultCommandFactory;
import com.lanrilor.bizlib.command.handler.DelegatingCommandHandler;
import com.lanrilor.bizlib.command.SdkCommandSendThread;
import com.lanrilor.bizlib.command.handler.CommandProcessor;
import com.lanrilor.core.LanriLorDevice;
import com.lanrilor.crypto.openssl.OpenSslCipher;
import com.lanrilor.login.AuthenticationRequest;
import com.lanrilor.login.Credentials;
import com.lanrilor.login.ui.settings.message.SupportSettingsMessage;
import com.lanrilor.net.ServerAddress;
import com.lanrilor.sdk.configuration.ConfigurationFlags;
import com.lanrilor.sdk.configuration.ConfigurationProvider;
import com.lanrilor.sdk.configuration.SettingsCallback;
import com.lanrilor.sdk.configuration.SettingsProvider;
import com.lanrilor.sdk.context.SDKContextHolder;
import com.lanrilor.util.SecureChannelConfig;

import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import stubs.console.ConsoleStandIn;
import stubs.console.SecureChannelStandIn;

/**
 * The secure channel as SecureChannelConfig sets it up for the stored console host: certificate
 * request, check-in with a device identity, then the SDK settings, the support contact, the
 * beacon and the command poll carried over it to the console stand-in on loopback.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SecureChannelSetupTest.ProviderApp.class)
public class SecureChannelSetupTest {

    /**
     * The app as a configuration provider with no flags set, and as the command poll's config
     * (the roles PIVDApplication's AWApplication plays; its send thread is the delegate's).
     */
    public static class ProviderApp extends Application implements ConfigurationProvider, CommandSendConfig {
        static String consoleUrl;
        @Override public String getServerUrl() { return consoleUrl; }
        @Override public CommandFactory getCommandFactory() { return new DefaultCommandFactory(); }
        @Override public DelegatingCommandHandler getSendConfig() { return CommandProcessor.getInstance(this); }
        @Override public CommandSendThread getSendThread() { return new SdkCommandSendThread(this, this); }
        @Override public String getConfigType() { return ""; }
        @Override public String getGroupId() { return null; }
        @Override public String getSettingsEndpointPath() { return null; }
        @Override public SettingsCallback getHandler() { return null; }
        @Override public boolean isEnrolled() { return true; }
        @Override public ConfigurationFlags getFlags() { return null; }
    }

    private ConsoleStandIn console;
    private Application app;

    @Before
    public void signIn() throws Exception {
        app = RuntimeEnvironment.getApplication();
        SDKContextHolder.getInstance().onAppStart(app);
        KoinBootstrap.INSTANCE.startKoin(app);
        OpenSslCipher.initialize(app);
        console = new ConsoleStandIn().setSupportContact("help@example.org", "555-0100")
                .putSettings("", "{\"PayloadGroups\":[{\"Name\":\"standin\"}]}").start(0); // no config type travels over the channel
        AuthenticationRequest signIn = new AuthenticationRequest(app, new Credentials("user1", "password1".toCharArray()), "", 2,
                ServerAddress.fromUrl(console.getUrl(), true), "standin");
        signIn.send();
        SDKContextHolder.getInstance().getConsolePreferences().edit().putString("host", console.getUrl()).commit();
        ProviderApp.consoleUrl = console.getUrl();
    }

    @After
    public void stopConsole() {
        console.stop();
        KoinContextHandler.INSTANCE.stop();
    }

    @Test
    public void aChannelCheckedInWithTheBundledCertificateCarriesSettingsSupportContactAndBeacon() throws Exception {
        Files.write(OpenSslCipher.getBundledServerCertificate().toPath(), SecureChannelStandIn.getChannelCertificate(console));

        SecureChannel channel = new SecureChannelConfig().getSecureChannel(app);
        assertTrue(channel.isConfigured());
        assertEquals(SecurityLevel.ENCRYPTED, channel.getSecurityLevel());

        String settings = new SettingsProvider(app, channel, ServerAddress.fromUrl(console.getUrl(), true), "22", "standin").getSettings();
        assertEquals("{\"PayloadGroups\":[{\"Name\":\"standin\"}]}", settings);

        SupportSettingsMessage support = new SupportSettingsMessage(console.getUrl(), LanriLorDevice.getAwDeviceUid(app));
        SecureMessage message = new SecureMessage(channel, support);
        message.send();
        assertEquals(200, message.getResponseStatusCode());
        assertEquals("help@example.org", support.getSupportInfo().supportEmail);
        assertEquals("555-0100", support.getSupportInfo().supportPhone);

        // BeaconSampler's beacon: the device's record, enveloped over the channel.
        assertTrue(new BeaconSender(app, "ua", new BeaconSdkCallbacks(),
                new ExtrasBeaconPayloadBuilder(app, Collections.emptyMap()), channel).call());
        assertEquals(1, console.getUploads("beacon").size());

        // CommandsFetchHelper's poll: over the channel, ends when the console has no command queued.
        int before = console.getRequests().size();
        ((CommandSendConfig) app).getSendThread().run();
        List<String> poll = console.getRequests().subList(before, console.getRequests().size());
        assertTrue(poll.toString(), poll.contains("POST /deviceservices/securechannel/device/" + LanriLorDevice.getAwDeviceUid(app)));
    }

    @Test
    public void aServerCertificateOtherThanTheBundledOneSetsNoChannelUp() throws Exception {
        Files.write(OpenSslCipher.getBundledServerCertificate().toPath(),
                SecureChannelStandIn.getChannelCertificate(new ConsoleStandIn()));

        SecureChannel channel = new SecureChannelConfig().getSecureChannel(app);
        assertFalse(channel.isConfigured());
        assertFalse(console.getRequests().contains("POST /deviceservices/securechannel/checkin"));
        assertEquals("Unable to fetch settings",
                new SettingsProvider(app, channel, ServerAddress.fromUrl(console.getUrl(), true), "22", "standin").getSettings());
    }
}
