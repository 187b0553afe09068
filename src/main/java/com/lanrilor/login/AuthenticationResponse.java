/*
 * Holds the outcome of one authentication-endpoint call: the status, a success flag, the user id,
 * the token and whether a EULA must be accepted. Either parseJsonResponse or parseXmlResponse
 * fills these fields from a reply. Both read the same key names, map the status text through
 * AuthStatusCode.fromCode, and read the user id, token and EULA flag only when the status is
 * SUCCESS. Until a parse sets them, the getters return the defaults: UNKNOWN_ERROR, false, 0 and
 * an empty token. AuthStatusCode also maps each status to an SDK exception or message, and the
 * inner SAX handler flattens an XML reply into a map from element name to text.
 */
package com.lanrilor.login;

import android.text.TextUtils;
import android.util.Xml;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lanrilor.sdk.LanriLorSDKException;
import com.lanrilor.sdk.SDKStatusCode;
import com.lanrilor.util.LanriLorLog;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Authentication Endpoint response
 */
public class AuthenticationResponse {
    private static final String LOG_TAG = "AuthenticationResponse";
    private boolean loginSuccess;
    private long userId;
    private boolean eulaRequired;
    private String authToken = "";
    /**
     * Starts as UNKNOWN_ERROR, so a reply that fails to parse before the status is read still
     * reports a failure.
     */
    private AuthStatusCode statusCode = AuthStatusCode.UNKNOWN_ERROR;
    private final String statusCodeKey = "StatusCode";
    private final String userIdKey = "UserId";
    private final String hmacKeyKey = "AWHMACKey";
    private final String eulaRequiredKey = "IsEulaAcceptanceRequired";
    private final String authTokenKey = "AWAuthenticationToken";
    private final String trueValue = "true";

    /**
     * Parse Authentication endpoint response in JSON format.
     *
     * @param json
     */
    public void parseJsonResponse(@NonNull String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            // getString throws JSONException when StatusCode is missing; that exception is caught
            // below, and statusCode and loginSuccess then keep their previous values.
            statusCode = AuthStatusCode.fromCode(jsonObject.getString(statusCodeKey));
            loginSuccess = (statusCode == AuthStatusCode.SUCCESS);
            if (loginSuccess) {
                userId = jsonObject.getLong(userIdKey);
                // AWHMACKey takes priority over AWAuthenticationToken whenever the reply contains
                // both keys.
                authToken = jsonObject.getString(jsonObject.has(hmacKeyKey) ? hmacKeyKey : authTokenKey);
                // optBoolean yields false when the key is absent.
                eulaRequired = jsonObject.optBoolean(eulaRequiredKey);

                loginSuccess = true;
            } else {
                String logMessage = "Authentication endpoint, " +
                        "status code: " + statusCode + " error message: " + AuthStatusCode.toMessage(statusCode);
                LanriLorLog.warn(LOG_TAG, logMessage);
            }
        } catch (JSONException ignore) {
            LanriLorLog.error(LOG_TAG, "Error parsing json response from authentication endpoint");
        }
    }

    /**
     * Parse XML response from {@code UserDataParser}.
     *
     * @param xmlData
     */
    public void parseXmlResponse(String xmlData) {

        // The handler collects a flat map from element name to trimmed text, so nesting is lost
        // and a repeated element name keeps only its last value.
        UserDataParser userData = new UserDataParser(xmlData);
        userData.parse();

        HashMap<String, String> response = userData.getValues();
        if (response == null) {
            LanriLorLog.error("Null response/invalid response from Authentication endpoint.");
        }

        // Looks up the same StatusCode key as the JSON path; a missing key gives null, which
        // fromCode maps to UNKNOWN_ERROR.
        statusCode = AuthStatusCode.fromCode(response.get(statusCodeKey));
        loginSuccess = (statusCode.equals(AuthStatusCode.SUCCESS));
        if (loginSuccess) {
            // Long.valueOf throws NumberFormatException if UserId is missing or is not numeric.
            userId = Long.valueOf(response.get(userIdKey));
            // As in the JSON path, AWHMACKey wins over AWAuthenticationToken; if neither key is
            // present the token becomes null.
            authToken = response.get(response.containsKey(hmacKeyKey) ? hmacKeyKey : authTokenKey);

            if (response.get(eulaRequiredKey) != null) {
                // The value is compared to "true" ignoring case, so "TRUE" counts as required; a
                // missing key leaves the flag unchanged.
                eulaRequired = response.get(eulaRequiredKey).equalsIgnoreCase(trueValue);
            }

        }
    }

    public String getAuthToken() {
        return authToken;
    }

    @NonNull
    public AuthStatusCode getStatusCode() {
        return statusCode;
    }

    public boolean isSuccess() {
        return loginSuccess;
    }

    /**
     * Status codes returned by Authentication endpoint.
     */
    public enum AuthStatusCode {
        SUCCESS("AUTH-0"),
        INVALID_CREDS("AUTH-1001"),
        ACCOUNT_LOCKED("AUTH-1002"),
        INACTIVE_ACCOUNT("AUTH-1003"),
        NOT_MDM_ENROLLED("AUTH-1004"),
        INVALID_TOKEN("AUTH-1005"),
        DEVICE_NOT_FOUND("AUTH-1006"),
        CONFIGURATION_ERROR("AUTH-1007"),
        UNKNOWN_ERROR("AUTH--1");

        private String code;

        AuthStatusCode(@NonNull String code) {
            this.code = code;
        }

        /**
         * Construct {@code AuthStatusCode} from code received in the response.
         *
         * @param code a valid response code. Should match one of the constants defined in AuthStatusCode enum
         * @return valid AuthStatusCode for a matching code, or AuthStatusCode.UNKNOWN_ERROR for an empty/invalid code.
         */
        @Nullable
        public static AuthStatusCode fromCode(String code) {
            // TextUtils.isEmpty treats both null and "" as empty, so neither reaches the loop
            // below.
            if (TextUtils.isEmpty(code)) {
                return AuthStatusCode.UNKNOWN_ERROR;
            }
            // The match is exact and case-sensitive. For example, "AUTH-1002" gives
            // ACCOUNT_LOCKED, while "auth-0" or "AUTH-9" falls through to UNKNOWN_ERROR.
            for (AuthStatusCode statusCode : AuthStatusCode.values()) {
                if (statusCode.getCode().equals(code)) {
                    return statusCode;
                }
            }
            return AuthStatusCode.UNKNOWN_ERROR;
        }

        /**
         * Get {@code LanriLorSDKException} for failure status codes of Auth endpoint response.
         *
         * @param statusCode
         * @return
         */
        @NonNull
        public static LanriLorSDKException toSdkException(@NonNull AuthStatusCode statusCode) {
            // SUCCESS also yields an exception object, carrying SDK_RES_SUCCESS. UNKNOWN_ERROR and
            // any unlisted value take the default branch.
            switch (statusCode) {
                case SUCCESS:
                    return new LanriLorSDKException(SDKStatusCode.SDK_RES_SUCCESS);
                case INVALID_CREDS:
                    return new LanriLorSDKException(SDKStatusCode.SDK_AUTH_ENDPOINT_INVALID_CREDS);
                case ACCOUNT_LOCKED:
                    return new LanriLorSDKException(SDKStatusCode.SDK_AUTH_ENDPOINT_ACCOUNT_LOCKED);
                case INACTIVE_ACCOUNT:
                    return new LanriLorSDKException(SDKStatusCode.SDK_AUTH_ENDPOINT_INACTIVE_ACCOUNT);
                case NOT_MDM_ENROLLED:
                    return new LanriLorSDKException(SDKStatusCode.SDK_AUTH_ENDPOINT_DEVICE_NOT_MDM_ENROLLED);
                case INVALID_TOKEN:
                    return new LanriLorSDKException(SDKStatusCode.SDK_AUTH_ENDPOINT_INVALID_TOKEN);
                case DEVICE_NOT_FOUND:
                    return new LanriLorSDKException(SDKStatusCode.SDK_AUTH_ENDPOINT_DEVICE_NOT_FOUND);
                case CONFIGURATION_ERROR:
                    return new LanriLorSDKException(SDKStatusCode.SDK_AUTH_ENDPOINT_CONFIGURATION_ERROR);
                default:
                    return new LanriLorSDKException(SDKStatusCode.SDK_AUTH_ENDPOINT_UNKNOWN_ERROR);
            }
        }

        @NonNull
        public static String toMessage(@NonNull AuthStatusCode statusCode) {
            // Uses the same mapping as toSdkException but returns only the message of the chosen
            // SDKStatusCode; AuthenticationResponse uses it to build its warning log line.
            SDKStatusCode sdkStatusCode;
            switch (statusCode) {
                case SUCCESS:
                    sdkStatusCode = SDKStatusCode.SDK_RES_SUCCESS;
                    break;
                case INVALID_CREDS:
                    sdkStatusCode = SDKStatusCode.SDK_AUTH_ENDPOINT_INVALID_CREDS;
                    break;
                case ACCOUNT_LOCKED:
                    sdkStatusCode = SDKStatusCode.SDK_AUTH_ENDPOINT_ACCOUNT_LOCKED;
                    break;
                case INACTIVE_ACCOUNT:
                    sdkStatusCode = SDKStatusCode.SDK_AUTH_ENDPOINT_INACTIVE_ACCOUNT;
                    break;
                case NOT_MDM_ENROLLED:
                    sdkStatusCode = SDKStatusCode.SDK_AUTH_ENDPOINT_DEVICE_NOT_MDM_ENROLLED;
                    break;
                case INVALID_TOKEN:
                    sdkStatusCode = SDKStatusCode.SDK_AUTH_ENDPOINT_INVALID_TOKEN;
                    break;
                case DEVICE_NOT_FOUND:
                    sdkStatusCode = SDKStatusCode.SDK_AUTH_ENDPOINT_DEVICE_NOT_FOUND;
                    break;
                case CONFIGURATION_ERROR:
                    sdkStatusCode = SDKStatusCode.SDK_AUTH_ENDPOINT_CONFIGURATION_ERROR;
                    break;
                default:
                    sdkStatusCode = SDKStatusCode.SDK_AUTH_ENDPOINT_UNKNOWN_ERROR;
                    break;
            }
            return sdkStatusCode.getMessage();
        }

        @NonNull
        public String getCode() {
            return code;
        }
    }

    public long getUserId() {
        return userId;
    }

    public boolean isEulaRequired() {
        return eulaRequired;
    }

    /**
     * Utility class for Parsing Authentication endpoint XML format response
     */
    private final class UserDataParser extends DefaultHandler {
        /**
         * Names the element whose text is being read, or is null between a closing tag and the
         * next opening tag.
         */
        private String currentElement;
        private HashMap<String, String> values = new HashMap<>();
        private String xmlData;

        public UserDataParser(final String xmlData) {
            this.xmlData = xmlData;
        }

        public HashMap<String, String> getValues() {
            return values;
        }

        public void parse() {
            try {
                if (xmlData == null) {
                    LanriLorLog.error("UserDataParser: xml data response not received.");
                    return;
                }
                Xml.parse(xmlData, this);
            } catch (SAXException e) {
                LanriLorLog.error("UserDataParser: SAX exception:", e);
            }
        }

        @Override
        public void characters(char[] ch, int start, int length) {
            if (currentElement == null) {
                return;
            }
            // Each characters callback replaces the map entry for the current element, so the last
            // chunk delivered for an element is the one kept.
            values.put(currentElement, new String(ch, start, length).trim());
        }

        @Override
        public void startElement(String uri, String localName, String qName,
                                 Attributes attributes) throws SAXException {
            // The qualified name is the map key, so a prefixed tag is stored under its prefixed
            // name.
            currentElement = qName;
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            // Clearing the name here means the text after a nested child's closing tag is ignored,
            // not stored under the parent's name.
            currentElement = null;
        }
    }
}
