package com.solrator.identityGuard.mobilesc.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.solrator.identityGuard.mobilesc.sdk.crypto.android.FileReEncryptor;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.security.Security;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SmartCredentialSdkTest {

    /** Job: an activation link and a password-protected (secure) activation link are parsed. */
    @Test
    public void parsesActivationLinkAndDecryptsSecureLink() throws Exception {
        LaunchUrlParams plain = SmartCredentialSDK.parseLaunchUrl(new Intent(Intent.ACTION_VIEW, Uri.parse(
                "igmobilesc://activate?action=otaregister&regurl=http%3A%2F%2F127.0.0.1%2Fsc&regpwd=12345678&name=Work&scid=SC1")));
        assertTrue(plain instanceof ActivationLaunchUrlParams);
        assertEquals("otaregister", plain.getAction());

        String json = "{\"name\":\"Work\",\"regurl\":\"http://127.0.0.1/sc\",\"regpwd\":\"98765432\",\"scid\":\"SC2\"}";
        byte[] salt = "saltsalt".getBytes(StandardCharsets.US_ASCII);
        byte[] keys = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(new PBEKeySpec("link password".toCharArray(), salt, 1000, 512)).getEncoded();
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keys, 0, 16, "AES"), new IvParameterSpec(keys, 48, 16));
        byte[] sealed = aes.doFinal(json.getBytes(StandardCharsets.UTF_8));
        byte[] blob = Arrays.copyOf(salt, 8 + sealed.length);
        System.arraycopy(sealed, 0, blob, 8, sealed.length);
        String enc = Base64.getEncoder().encodeToString(blob);
        Mac hmac = Mac.getInstance("HmacSHA256");
        hmac.init(new SecretKeySpec(keys, 16, 32, "HmacSHA256"));
        byte[] fullMac = hmac.doFinal(("action=otasecregister&enc=" + URLEncoder.encode(enc, "UTF-8")).getBytes(StandardCharsets.UTF_8));
        String mac = Base64.getEncoder().encodeToString(Arrays.copyOf(fullMac, 12));

        LaunchUrlParams secure = SmartCredentialSDK.parseLaunchUrl(new Intent(Intent.ACTION_VIEW, Uri.parse(
                "igmobilesc://activate?action=otasecregister&enc=" + URLEncoder.encode(enc, "UTF-8") + "&mac=" + URLEncoder.encode(mac, "UTF-8"))));
        assertTrue(secure instanceof EncryptedLaunchUrlParams);
        assertNull(((EncryptedLaunchUrlParams) secure).decryptUsingPassword("wrong password"));
        ActivationLaunchUrlParams decrypted = (ActivationLaunchUrlParams) ((EncryptedLaunchUrlParams) secure).decryptUsingPassword("link password");
        assertEquals("otaregister", decrypted.getAction());
        assertEquals("SC2", decrypted.getSmartCredentialId());
        assertEquals("98765432", decrypted.getRegistrationPassword());
    }

    /**
     * Link rules: a link without an action, an activation link missing a parameter or with a
     * registration password outside 8..32 characters, and an update link without its serial
     * number are refused; a name over 20 characters is cut to 17 and "...".
     */
    @Test
    public void refusesIncompleteLinksAndShortensLongNames() {
        String base = "igmobilesc://activate?regurl=http%3A%2F%2F127.0.0.1%2Fsc&scid=SC1";
        assertNull(link(base + "&regpwd=12345678&name=Work"));
        assertNull(link(base + "&action=otaregister&regpwd=12345678"));
        assertNull(link(base + "&action=otaregister&regpwd=1234567&name=Work"));
        assertNull(link(base + "&action=otaregister&regpwd=123456789012345678901234567890123&name=Work"));
        assertNull(link(base + "&action=otaupdate&regpwd=12345678&name=Work"));

        ActivationLaunchUrlParams activation = (ActivationLaunchUrlParams) link(
                base + "&action=otaregister&regpwd=12345678&name=Engineering%20department%20badge");
        assertEquals("Engineering depar...", activation.getName());
        UpdateLaunchUrlParams update = (UpdateLaunchUrlParams) link(base + "&action=OTAUPDATE&regpwd=12345678&name=Work&serialnum=42");
        assertEquals("42", update.getSerialNumber());
        assertEquals("SC1", update.getSmartCredentialId());
    }

    /** A secure link whose encrypted part is not Base64 (a damaged link) is refused, not a crash. */
    @Test
    public void refusesASecureLinkWhoseEncryptedPartIsNotBase64() {
        LaunchUrlParams secure = link("igmobilesc://activate?action=otasecregister&enc=abcde&mac=AAAAAAAAAAAAAAAA");
        assertTrue(secure instanceof EncryptedLaunchUrlParams);
        assertNull(((EncryptedLaunchUrlParams) secure).decryptUsingPassword("link password"));
    }

    private static LaunchUrlParams link(String uri) {
        return SmartCredentialSDK.parseLaunchUrl(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
    }

    /** Job: the encrypted local store (device key, encrypted data, the credential list). */
    @Test
    public void encryptsDataAndKeepsTheCredentialList() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SmartCredentialSDK.initialize(context);
        byte[] secret = "card state".getBytes(StandardCharsets.UTF_8);
        byte[] sealed = SmartCredentialSDK.encryptData(context, secret);
        assertFalse(Arrays.equals(secret, Arrays.copyOfRange(sealed, 16, sealed.length)));
        assertArrayEquals(secret, SmartCredentialSDK.decryptData(context, sealed));

        SmartCredential[] credentials = SmartCredentialStore.getInstance(context).getSmartCredentials();
        assertTrue(credentials.length >= 1);
        assertTrue(credentials[0].getSerialNumber().length() > 0);
    }

    /** Deleting the last credential is stored: it does not come back when the store is read again. */
    @Test
    public void deletedLastCredentialStaysDeleted() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SmartCredentialSDK.initialize(context);
        DataStore.init(context);
        Field instance = SmartCredentialStore.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null); // a store made by an earlier test writes to that test's files
        SmartCredentialStore store = SmartCredentialStore.getInstance(context);
        String serial = store.getSmartCredentials()[0].getSerialNumber();
        for (SmartCredential credential : store.getSmartCredentials()) {
            store.deleteSmartCredential(credential);
        }
        instance.set(null, null);
        for (SmartCredential credential : SmartCredentialStore.getInstance(context).getSmartCredentials()) {
            assertFalse(serial.equals(credential.getSerialNumber()));
        }
    }

    /**
     * A credential list the device key cannot read (here one written under another key) is kept
     * as it is: the default credential made in its place is not written over it.
     */
    @Test
    public void keepsACredentialListItCannotRead() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SmartCredentialSDK.initialize(context);
        DataStore.init(context);
        String fileName = SmartCredentialStore.getSmartCredentialStorageFileName();
        FileReEncryptor.writeObject(context, fileName, new ArrayList<>(Arrays.asList("{}")), new SecretKeySpec(new byte[16], "AES"));
        byte[] stored = Files.readAllBytes(new File(context.getFilesDir(), fileName).toPath());
        Field instance = SmartCredentialStore.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);

        assertEquals(1, SmartCredentialStore.getInstance(context).getSmartCredentials().length);
        assertArrayEquals(stored, Files.readAllBytes(new File(context.getFilesDir(), fileName).toPath()));
    }

    /**
     * Job: the device checks run before activation. An su binary on the shell's path counts as a
     * rooted device, and the FIPS step fails (and leaves FIPS off) while its OpenSSL libraries
     * can't be loaded: here a directory stands where the step copies libcrypto.
     */
    @Test
    public void findsSuOnThePathAndRefusesFipsWithoutItsLibraries() {
        boolean suOnPath = false;
        for (String dir : System.getenv("PATH").split(":")) {
            suOnPath |= new File(dir, "su").exists();
        }
        if (suOnPath) {
            assertTrue(SmartCredentialSDK.isDeviceRooted());
            assertFalse(SmartCredentialSDK.isActivationOrUsageAllowed(false));
        }
        assertTrue(SmartCredentialSDK.isActivationOrUsageAllowed(true));

        Context app = RuntimeEnvironment.getApplication();
        assertTrue(new File(app.getFilesDir(), "libcrypto.so.1.0.0").mkdirs());
        try {
            SmartCredentialSDK.initializeOpenSslFipsCryptoProvider(app);
            fail("the FIPS provider was installed without its OpenSSL libraries");
        } catch (SecurityException expected) {
            assertTrue(expected.getMessage().startsWith("Failed to load OpenSSL libraries"));
        }
        assertFalse(SmartCredentialSDK.isFips140Compliant());
    }

    /** Job: with its OpenSSL libraries loaded, the FIPS step puts the OpenSSL provider first. */
    @Test
    public void fipsStepPutsOpenSslProviderFirst() {
        try {
            SmartCredentialSDK.initializeOpenSslFipsCryptoProvider(RuntimeEnvironment.getApplication());
            assertEquals("AndroidOpenSSL", Security.getProviders()[0].getName());
            assertEquals("HarmonyJSSE", Security.getProviders()[1].getName());
        } finally {
            Security.removeProvider("AndroidOpenSSL");
            Security.removeProvider("HarmonyJSSE");
        }
    }
}
