package com.lanrilor.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.koin.core.context.KoinContextHandler;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.lanrilor.app.KoinBootstrap;
import com.lanrilor.sdk.context.SDKContextHolder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The master-key store as the SDK sets it up from the passcode (SDKContextImpl.setPayload makes a
 * CryptoStore of it), or at a start without passcode from the device key (initialize): the first
 * store creates the master key, later ones unlock it with the same passcode only.
 */
@RunWith(RobolectricTestRunner.class)
public class CryptoStoreTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void clear() {
        CipherStore.clearStore(context);
        SDKContextHolder.resetInstance();
        if (KoinContextHandler.INSTANCE.getOrNull() != null) {
            KoinContextHandler.INSTANCE.stop();
        }
    }

    @Test
    public void theSdkStartedWithoutAPasscodeOpensTheSameMasterKeyOnTheNextStart() {
        KoinBootstrap.INSTANCE.startKoin(RuntimeEnvironment.getApplication());
        // no AndroidKeyStore on this host: the key comes from the device salt, as below Android M
        SDKContextHolder.getInstance().initialize(context);
        CipherStore first = SDKContextHolder.getInstance().getCryptoProvider();
        assertTrue(first.hasData());
        String sealed = first.encryptString("console secret");

        SDKContextHolder.resetInstance(); // the next process
        SDKContextHolder.getInstance().initialize(context);
        assertEquals("console secret",
                new String(SDKContextHolder.getInstance().getCryptoProvider().decryptString2(sealed), StandardCharsets.UTF_8));
    }

    @Test
    public void aStoreOpenedWithThePasscodeGivesBackWhatAnotherEncrypted() throws Exception {
        CryptoStore first = new CryptoStore(context, "1234abcd".getBytes(StandardCharsets.UTF_8));
        assertTrue(first.hasData());
        assertTrue(first.hasDataKey());

        String sealed = first.encryptString("console secret");
        assertNotEquals("console secret", sealed);
        byte[] sealedBytes = first.encryptBytes(new byte[]{1, 2, 3});
        File plain = new File(context.getFilesDir(), "plain.txt");
        Files.write(plain.toPath(), "file body".getBytes(StandardCharsets.UTF_8));
        File encrypted = new File(context.getFilesDir(), "plain.enc");
        first.encryptFile(plain, encrypted);
        assertFalse(new String(Files.readAllBytes(encrypted.toPath()), StandardCharsets.UTF_8).contains("file body"));

        // the next start unlocks the same master key with the same passcode
        CryptoStore again = new CryptoStore(context, "1234abcd".getBytes(StandardCharsets.UTF_8));
        assertTrue(again.hasData());
        assertEquals("console secret", new String(again.decryptString2(sealed), StandardCharsets.UTF_8));
        assertArrayEquals(new byte[]{1, 2, 3}, again.decryptBytes2(sealedBytes));
        File back = new File(context.getFilesDir(), "back.txt");
        again.decryptFile(encrypted, back);
        assertEquals("file body", new String(Files.readAllBytes(back.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void decryptStringGivesBackTheTextThatEncryptStringSealed() {
        CryptoStore store = new CryptoStore(context, "1234abcd".getBytes(StandardCharsets.UTF_8));
        String sealed = store.encryptString("console secret");

        assertEquals("console secret", store.decryptString(sealed));
    }

    @Test
    public void anotherPasscodeUnlocksNothing() {
        CryptoStore owner = new CryptoStore(context, "1234abcd".getBytes(StandardCharsets.UTF_8));
        String sealed = owner.encryptString("console secret");

        CryptoStore intruder = new CryptoStore(context, "0000".getBytes(StandardCharsets.UTF_8));
        assertFalse(intruder.hasData());
        assertNull(intruder.decryptString2(sealed));
        assertTrue(owner.verify("1234abcd".getBytes(StandardCharsets.UTF_8)));
        assertFalse(owner.verify("0000".getBytes(StandardCharsets.UTF_8)));
    }
}
