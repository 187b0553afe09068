/*
 * Builds a POST that asks the certificate service for a certificate from one issuer, sending the
 * caller's known certificate thumbprints as a JSON array, then reads the JSON reply into fields
 * exposed by getters. The request path is formatted once in the constructor and written onto the
 * server address whenever getServerAddress is called. Until onResponse has run, the int fields
 * read NOT_SET and the others null, and isParsed reports whether the last reply was read in full.
 * The ResponseType key marks the reply as SCEP or certificate, but every field is read either way.
 */
package com.lanrilor.sdk.certificate;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.lanrilor.core.Preconditions;
import com.lanrilor.net.HttpPostMessage;
import com.lanrilor.net.ServerAddress;
import com.lanrilor.util.LanriLorLog;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An HttpPostMessage that sends a Certificate request
 */
public class SDKCertRequestMessage extends HttpPostMessage {
    /**
     * Marker for keyUsage, keySize and success before a reply is parsed, or when the reply holds a
     * value for them that is not an integer.
     */
    public static final int NOT_SET = -1;
    private static final String KEY_SUBJECT_NAME = "SubjectName";
    private static final String KEY_SUBJECT_ALT_NAME = "SubjectAlternateName";
    private static final String KEY_USAGE = "KeyUsage";
    private static final String KEY_SIZE = "KeySize";
    private static final String KEY_TYPE = "KeyType";
    private static final String KEY_MESSAGE = "Message";
    private static final String KEY_SUCCESS = "Success";
    /**
     * The first %s takes the issuer name and the second the inbox uid as the token; String.format
     * inserts both unchanged.
     */
    private static final String REQUEST_PATH_FORMAT = "deviceservices/awmdmsdk/v3/certificateservice/requestcertificate/certificateissuer/%s?token=%s";
    private static final String KEY_RESPONSE_TYPE = "ResponseType";
    private static final String VALUE_CERTIFICATE = "Certificate";
    private static final String VALUE_SCEP = "Scep";
    public static final String PKCS12_FORMAT = "Pkcs12";
    public static final String KEY_PASSWORD = "Password";
    private static final String KEY_CERTIFICATE_THUMBPRINT = "CertificateThumbprint";
    private static final String KEY_URL = "Url";
    private static final String KEY_CHALLENGE = "Challenge";

    private String keyType;
    private int keySize;
    private String message;
    private String challenge;
    private String subjectName;
    private String subjectAlternateName;
    private int keyUsage;
    private JSONObject responseJson;
    private int success;
    private final String requestPath;
    private final List<String> thumbprints;
    private ServerAddress serverAddress;
    private CertificateResponseType responseType;
    private String url;
    private String pkcs12Data;
    private String password;
    /**
     * Stays false until onResponse reads every key, and goes back to false on a later reply that
     * fails to parse.
     */
    private boolean parsed = false;

    @Nullable
    public String getPkcs12() {
        return pkcs12Data;
    }

    public SDKCertRequestMessage(String host, String certificateIssuerName, String inboxUid, ServerAddress address) {
        //We dont send a cert with this
        this(host, certificateIssuerName, inboxUid, address, null);
    }

    /**
     * The given list is stored, not copied, so changes the caller makes to it before getPostData
     * runs are sent.
     */
    public SDKCertRequestMessage(String host, String certificateIssuerName, String inboxUid, ServerAddress address, List<String> thumbprints) {
        super(host);
        keyUsage = NOT_SET;
        keySize = NOT_SET;
        success = NOT_SET;
        // For issuer "A" and uid "u", the path ends in "certificateissuer/A?token=u".
        requestPath = String.format(REQUEST_PATH_FORMAT, certificateIssuerName, inboxUid);
        this.serverAddress = address;
        // A null list becomes an empty one, so getPostData sends an empty array instead of
        // failing.
        if (thumbprints == null) {
            this.thumbprints = new ArrayList<>();
        } else {
            this.thumbprints = thumbprints;
        }
    }

    /**
     * The reply can carry the text "null" for an absent value; any letter case of it becomes a
     * Java null.
     */
    private String nullIfNullLiteral(String string) {
        if (string.equalsIgnoreCase("null"))
            return null;

        return string;
    }

    /**
     * A non-numeric value such as "null" or "" gives NOT_SET (-1), while "2048" gives 2048.
     */
    private int parseIntOrDefault(String string) {
        try {
            return Integer.parseInt(string);
        } catch (NumberFormatException exception) {
            return NOT_SET;
        }
    }

    /**
     * getString throws JSONException for any missing key, so all eleven keys are required; the
     * fields assigned before the failure keep their new values. A ResponseType of "scep" in any
     * case gives SCEP, and any other text gives CERTIFICATE.
     */
    private void parseResponse(JSONObject jsonObject) throws JSONException {
        String responseTypeString = jsonObject.getString(KEY_RESPONSE_TYPE);
        responseType = responseTypeString.equalsIgnoreCase(VALUE_SCEP) ? CertificateResponseType.SCEP : CertificateResponseType.CERTIFICATE;
        pkcs12Data = nullIfNullLiteral(jsonObject.getString(PKCS12_FORMAT));
        password = nullIfNullLiteral(jsonObject.getString(KEY_PASSWORD));
        url = nullIfNullLiteral(jsonObject.getString(KEY_URL));
        challenge = nullIfNullLiteral(jsonObject.getString(KEY_CHALLENGE));
        subjectName = nullIfNullLiteral(jsonObject.getString(KEY_SUBJECT_NAME));
        subjectAlternateName = nullIfNullLiteral(jsonObject.getString(KEY_SUBJECT_ALT_NAME));
        keyUsage = parseIntOrDefault(jsonObject.getString(KEY_USAGE));
        keySize = parseIntOrDefault(jsonObject.getString(KEY_SIZE));
        keyType = nullIfNullLiteral(jsonObject.getString(KEY_TYPE));
        message = nullIfNullLiteral(jsonObject.getString(KEY_MESSAGE));
        success = parseIntOrDefault(jsonObject.getString(KEY_SUCCESS));
    }

    @Nullable
    public CertificateResponseType getResponseType() {
        return responseType;
    }

    @Override
    public String getContentType() {
        return "text/json";
    }

    @Override
    public byte[] getPostData() {
        // The body has the form {"CertificateThumbprint":["t1","t2"]}, or an empty array when
        // there are no thumbprints.
        JSONObject jsonObject = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        for (String thumbprint : thumbprints) {
            jsonArray.put(thumbprint);
        }
        try {
            jsonObject.put(KEY_CERTIFICATE_THUMBPRINT, jsonArray);
        } catch (JSONException e) {
            LanriLorLog.logException("There was an error constructing certificate JSON - ", e);
        }
        return jsonObject.toString().getBytes();
    }

    @Override
    public ServerAddress getServerAddress() {
        // Returns null when no address was given. Otherwise it sets the path on the shared address
        // object itself, so anyone else holding that object sees the change.
        if (this.serverAddress == null) {
            return null;
        }
        this.serverAddress.setPath(this.requestPath);
        return this.serverAddress;
    }

    @Nullable
    public JSONObject getResponseJson() {
        return responseJson;
    }

    public int getKeySize() {
        return keySize;
    }

    @Nullable
    public String getKeyType() {
        return keyType;
    }

    public int getKeyUsage() {
        return keyUsage;
    }

    @Nullable
    public String getMessage() {
        return message;
    }

    @Nullable
    public String getPassword() {
        return password;
    }

    @Nullable
    public String getChallenge() {
        return challenge;
    }

    @Nullable
    public String getUrl() {
        return url;
    }

    @Override
    public void onResponse(byte[] response) {
        // The bytes are decoded with the platform default charset.
        Preconditions.requireNonNull(response);
        try {
            // responseJson is assigned before parseResponse, so it holds the raw reply even when a
            // required key is missing.
            responseJson = new JSONObject(new String(response));
            if (TextUtils.isEmpty(responseJson.toString())) {
                parsed = false;
                return;
            }
            parseResponse(responseJson);
            parsed = true;
        } catch (JSONException e) {
            LanriLorLog.logException("There was an error while parsing the cert json response", e);
            parsed = false;
        }
    }

    @Nullable
    public String getSubjectAlternateName() {
        return subjectAlternateName;
    }

    @Nullable
    public String getSubjectName() {
        return subjectName;
    }

    public int getSuccess() {
        return success;
    }

    public boolean isParsed() {
        return parsed;
    }

    @Override
    protected void setHttpParams(HttpURLConnection httpUrlConnection) {
        super.setHttpParams(httpUrlConnection);
        // The header is added after the base parameters. Because it names a point at the very
        // start of the epoch, any stored resource counts as modified since then, so the server is
        // not asked for a not-modified reply.
        httpUrlConnection.setRequestProperty("If-Modified-Since", "Thu, 01 Jan 1970 00:00:01 GMT");
    }
}
