/*
 * Checks HMACHeader's request signing against an HMAC-SHA256 signature computed independently in
 * the test. The expected string to sign is method, two empty lines, content type, the header's own
 * Date value, five empty lines, the uid header line, then the resource with the Base64 SHA-256 of
 * the body appended directly. The Authorization value must be the uid, a colon and the Base64 MAC.
 * The package name travels as aw-auth-group-id and the uid as aw-device-uid.
 */
package com.lanrilor.net;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class HMACHeaderTest {

    @Test
    public void signsTheRequestWithTheDeviceKeyOverMethodTypeDateUidResourceAndBodyHash() throws Exception {
        byte[] key = "device-hmac-key".getBytes(StandardCharsets.UTF_8);
        byte[] body = "{\"a\":1}".getBytes(StandardCharsets.UTF_8);
        HMACHeader header = new HMACHeader.Builder()
                .withData(key)
                .withPackageName("com.example.app")
                .withDeviceUid("uid-1")
                .build();
        header.setRequestMethod("POST");
        header.setBodyWithType(body, "application/json");
        header.setSignatureTail("/deviceservices/resource");

        Map<String, String> headers = header.getHeaders();

        String bodyHash = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(body));
        // The Date is taken from the generated headers so the expected string does not depend on
        // the clock; the six newlines after it end the Date line and add five empty lines.
        String signing = "POST\n\n\napplication/json\n" + headers.get("Date") + "\n\n\n\n\n\n"
                + "aw-device-uid:uid-1\n" + "/deviceservices/resource" + bodyHash;
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        String signature = Base64.getEncoder().encodeToString(mac.doFinal(signing.getBytes(StandardCharsets.UTF_8)));
        // The key id before the colon is the device uid, not the package name.
        assertEquals("uid-1:" + signature, headers.get("Authorization"));
        assertEquals("com.example.app", headers.get("aw-auth-group-id"));
        assertEquals("uid-1", headers.get("aw-device-uid"));
    }
}
