package com.lanrilor.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanrilor.sdk.SDKStatusCode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.profile.settings.ShadowXmlParse;

/**
 * The console's answer to a username/password login, as ValidateCredentialsTask reads it.
 */
@RunWith(RobolectricTestRunner.class)
public class AuthenticationResponseTest {

    @Test
    public void successfulLoginGivesUserHmacKeyAndEulaFlag() {
        AuthenticationResponse response = new AuthenticationResponse();
        response.parseJsonResponse("{\"StatusCode\":\"AUTH-0\",\"UserId\":42,"
                + "\"AWAuthenticationToken\":\"token\",\"AWHMACKey\":\"hmac\",\"IsEulaAcceptanceRequired\":true}");

        assertTrue(response.isSuccess());
        assertEquals(42L, response.getUserId());
        assertEquals("the HMAC key wins over the token", "hmac", response.getAuthToken());
        assertTrue(response.isEulaRequired());
    }

    @Test
    public void refusedLoginMapsToTheSdkError() {
        AuthenticationResponse response = new AuthenticationResponse();
        response.parseJsonResponse("{\"StatusCode\":\"AUTH-1002\"}");

        assertFalse(response.isSuccess());
        assertEquals(AuthenticationResponse.AuthStatusCode.ACCOUNT_LOCKED, response.getStatusCode());
        assertEquals(SDKStatusCode.SDK_AUTH_ENDPOINT_ACCOUNT_LOCKED,
                AuthenticationResponse.AuthStatusCode.toSdkException(response.getStatusCode()).getStatusCode());
    }

    @Test
    @Config(shadows = ShadowXmlParse.class)
    public void indentedXmlLoginKeepsStatusAndValues() {
        AuthenticationResponse response = new AuthenticationResponse();
        response.parseXmlResponse("<AuthenticationResponse>\n  <StatusCode>AUTH-0</StatusCode>\n"
                + "  <UserId>42</UserId>\n  <AWHMACKey>hmac</AWHMACKey>\n</AuthenticationResponse>");

        assertTrue(response.isSuccess());
        assertEquals(42L, response.getUserId());
        assertEquals("hmac", response.getAuthToken());
    }
}
