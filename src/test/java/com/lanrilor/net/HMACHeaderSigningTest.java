package com.lanrilor.net;

import static org.junit.Assert.assertEquals;

import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** A console message's HMAC header signs through the crypto engine the header creates. */
@RunWith(RobolectricTestRunner.class)
public class HMACHeaderSigningTest {

    @Test
    public void signsWithHmacSha256OfTheKeyAndHashesTheBody() throws Exception {
        byte[] key = "hmac-token".getBytes(StandardCharsets.UTF_8);
        byte[] body = "{\"status\":1}".getBytes(StandardCharsets.UTF_8);
        HMACHeader header = new HMACHeader(key, "com.example.app", "device-uid");
        header.setBody(body);

        String bodyHash = Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(body), Base64.NO_WRAP);
        assertEquals(bodyHash, header.getKeyId());

        String authorization = header.getHeaders().get(BaseHMACHeader.HEADER_AUTHORIZATION);
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        byte[] expected = mac.doFinal(header.buildSigningString().getBytes(StandardCharsets.UTF_8));
        assertEquals("device-uid:" + Base64.encodeToString(expected, Base64.NO_WRAP), authorization);
    }
}
