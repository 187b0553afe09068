/*
 * Checks under Robolectric that the app's host card emulation service is registered for the PIV
 * AID, and that a SELECT it receives is answered through the bound NFC service. Each test first
 * creates and binds NfcService, switches it on and gives it a credential, and only then feeds the
 * command to HostApduServiceImpl. The answer is seen only as a Base64 string in a DEBUG_APDU_SENT
 * listener event, so each test polls the main looper until that event appears.
 */
package com.solrator.identityGuard.mobilesc.sdk.nfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.nfc.cardemulation.HostApduService;
import android.util.Base64;

import com.solrator.identityGuard.mobilesc.sdk.SmartCredentialSDK;
import com.solrator.identityGuard.mobilesc.sdk.SmartCredentialStore;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class HostApduServiceImplTest {

    /**
     * Job: NFC card emulation, registered for the PIV application's AID, answers a reader's SELECT
     * of the PIV application.
     */
    @Test
    public void answersSelectOfThePivApplication() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The system routes a SELECT to the service whose registered AIDs hold the selected one.
        PackageManager pm = context.getPackageManager();
        // The query is filtered to this package and uses GET_META_DATA so that the resolved entry
        // carries the meta-data the AID registration is read from; get(0) expects this service to
        // be the only one, or the first.
        List<ResolveInfo> services = pm.queryIntentServices(
                new Intent(HostApduService.SERVICE_INTERFACE).setPackage(context.getPackageName()), PackageManager.GET_META_DATA);
        assertEquals(HostApduServiceImpl.class.getName(), services.get(0).serviceInfo.name);
        // ApduServiceInfo is reached by reflection because it is not in the public SDK. Building
        // it parses that meta-data as the platform does, and getAids returns the declared AIDs,
        // which are printed as the failure message if the PIV one is missing.
        Object registration = Class.forName("android.nfc.cardemulation.ApduServiceInfo")
                .getConstructor(PackageManager.class, ResolveInfo.class, boolean.class).newInstance(pm, services.get(0), true);
        List<?> aids = (List<?>) registration.getClass().getMethod("getAids").invoke(registration);
        assertTrue(aids.toString(), aids.contains("A00000030800001000"));

        SmartCredentialSDK.initialize(context);
        NfcService service = Robolectric.buildService(NfcService.class).create().get();
        NfcServiceApi api = (NfcServiceApi) service.onBind(new Intent(context, NfcService.class));
        api.setEnabled(true);
        api.setDebugNotification(true);
        api.setCurrentIdentity(SmartCredentialStore.getInstance(context).getSmartCredentials()[0]);
        AtomicReference<String> sent = new AtomicReference<>();
        api.addListener((status, data) -> {
            if (status == NfcStatus.DEBUG_APDU_SENT) {
                sent.set(data);
            }
        });

        HostApduServiceImpl hce = Robolectric.buildService(HostApduServiceImpl.class).create().get();
        // An ISO 7816-4 SELECT by name: header 00 A4 04 00, length 9, then nine AID bytes that
        // match the registered A00000030800001000.
        byte[] select = {0x00, (byte) 0xa4, 0x04, 0x00, 0x09, (byte) 0xa0, 0x00, 0x00, 0x03, 0x08, 0x00, 0x00, 0x10, 0x00};
        hce.processCommandApdu(select, null);
        // Waits at most 3000 rounds, each running posted main-looper work and then sleeping 5 ms,
        // so about 15 seconds. On timeout the loop just ends, and assertNotNull reports it.
        for (int i = 0; i < 3000 && sent.get() == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(5);
        }

        assertNotNull("no response APDU was sent", sent.get());
        byte[] response = Base64.decode(sent.get(), Base64.DEFAULT);
        // Java bytes are signed, so masking with 0xff is needed before comparing with 0x61 or
        // 0x90. The last two bytes are the status word, and 90 00 means normal completion.
        assertEquals(0x61, response[0] & 0xff);
        assertEquals(0x90, response[response.length - 2] & 0xff);
        assertEquals(0x00, response[response.length - 1]);
    }

    /**
     * The NFC service a reader wakes after it stopped finds the credential chosen before from its
     * preferences; once the service is switched off, a reader's APDUs are dropped unanswered.
     */
    @Test
    public void reloadsTheChosenCredentialAndDropsApdusWhileSwitchedOff() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SmartCredentialSDK.initialize(context);
        // Keeping the controller lets the test destroy this first instance, so the instance
        // created below cannot hold the identity in memory and must load the stored one.
        ServiceController<NfcService> earlier = Robolectric.buildService(NfcService.class).create();
        NfcServiceApi settings = (NfcServiceApi) earlier.get().onBind(new Intent(context, NfcService.class));
        settings.setEnabled(true);
        settings.setCurrentIdentity(SmartCredentialStore.getInstance(context).getSmartCredentials()[0]);
        earlier.destroy();

        NfcService service = Robolectric.buildService(NfcService.class).create().get();
        NfcServiceApi api = (NfcServiceApi) service.onBind(new Intent(context, NfcService.class));
        api.setDebugNotification(true);
        // The list is copy-on-write because the listener may add events while the test thread
        // reads the list.
        List<NfcStatus> events = new CopyOnWriteArrayList<>();
        api.addListener((status, data) -> events.add(status));
        HostApduServiceImpl hce = Robolectric.buildService(HostApduServiceImpl.class).create().get();
        byte[] select = {0x00, (byte) 0xa4, 0x04, 0x00, 0x09, (byte) 0xa0, 0x00, 0x00, 0x03, 0x08, 0x00, 0x00, 0x10, 0x00};
        hce.processCommandApdu(select, null);
        for (int i = 0; i < 3000 && !events.contains(NfcStatus.DEBUG_APDU_SENT); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(5);
        }
        // One SELECT must yield exactly one received event and one sent event, in that order, with
        // nothing else.
        assertEquals(Arrays.asList(NfcStatus.DEBUG_APDU_RECEIVED, NfcStatus.DEBUG_APDU_SENT), events);

        // Once the service is switched off, the same SELECT must produce no event at all after the
        // posted work has run.
        api.setEnabled(false);
        events.clear();
        hce.processCommandApdu(select, null);
        ShadowLooper.idleMainLooper();
        assertTrue(events.isEmpty());
    }
}

