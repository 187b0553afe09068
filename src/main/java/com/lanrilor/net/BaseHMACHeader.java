/*
 * Collects the header values of one request and turns them into a map of HMAC-signed HTTP headers.
 * Constructors store the group id and device uid through initialize, plus optional conditional
 * headers with nulls turned into empty strings. setRequestMethod and setSignatureTail add more
 * signing inputs. getHeaders stamps a new date, builds the fixed headers and gets the signature
 * from the subclass's computeSignature. buildSigningString lays out the text to sign from the same
 * fields, followed by the subclass's getSigningSuffix. Subclasses supply the key, the secret, the
 * signature, body handling and the readiness check.
 */
package com.lanrilor.net;

import android.text.TextUtils;

import com.lanrilor.core.LanriLorDate;
import com.lanrilor.core.Preconditions;
import com.lanrilor.util.LanriLorLog;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Base header object to sign any request.
 */
public abstract class BaseHMACHeader implements Serializable
{
    protected static final String HEADER_IF_MODIFIED_SINCE = "If-Modified-Since" ;
    protected static final String HEADER_IF_MATCH = "If-Match";
    protected static final String HEADER_IF_UNMODIFIED_SINCE = "If-Unmodified-Since";
    protected static final String HEADER_RANGE = "Range";
    protected static final String HEADER_CONTENT_TYPE = "content-type";
    protected static final String HEADER_CONTENT_ENCODING = "content-encoding" ;
    protected static final String HEADER_SIGNATURE_VERSION = "aw-auth-signature-version" ;
    protected static final String HEADER_SIGNATURE_METHOD = "aw-auth-signature-method";
    protected static final String HEADER_REALM = "aw-auth-realm";
    protected static final String HEADER_DEVICE_UID = "aw-device-uid" ;
    protected static final String HEADER_AUTH_DEVICE_UID = "aw-auth-device-uid";
    protected static final String HEADER_AUTH_GROUP_ID = "aw-auth-group-id" ;
    protected static final String HEADER_DATE = "Date" ;
    protected static final String HEADER_AUTHORIZATION = "Authorization" ;
    protected static final String HEADER_IF_NONE_MATCH = "If-None-Match";
    protected static final String HEADER_CONTENT_LANGUAGE = "Content-Language";

    /**
     * Empty strings stand for unset values, so buildSigningString can concatenate them without
     * null checks and getHeaders can skip them.
     */
    String groupId = "";
    String signatureVersion = "1";
    String deviceUid = "";
    String requestMethod = "";
    /**
     * Holds the signed line for the device uid, built by initialize from deviceUidFormat; for uid
     * abc it holds aw-device-uid:abc followed by a newline.
     */
    String deviceUidHeaderValue = "";
    String signatureTail = "";
    /**
     * Stays null until getHeaders runs. buildSigningString calls formatDisplay on it, so building
     * the signing text needs getHeaders to have set it first.
     */
    LanriLorDate date = null;
    String deviceUidFormat = HEADER_DEVICE_UID + ":%s\n" ;

    String contentEncoding = "" ;
    String contentLanguage = "" ;
    String contentType = "";
    String ifModifiedSince = "";
    String ifMatch = "";
    String ifNoneMatch = "";
    String ifUnmodifiedSince = "";
    String range = "";

    /**
     * If initialize throws, the exception is only logged, so the object is still built but may
     * keep its empty defaults.
     */
    public BaseHMACHeader(String groupId, String deviceUid)
    {
        try
        {
            initialize(groupId, deviceUid) ;
        }
        catch (Exception e)
        {
            LanriLorLog.error("Unexpected exception in HMAC initialization.", e);
        }
    }

    /**
     * Create AWHMACHeader
     * @param groupId Group Id.
     * @param deviceUid Device UUID
     * @param contentEncoding content encoding of the body.
     * @param contentLanguage EN-US,CN-ZH, IN etc.
     * @param contentType XML, http form etc. this is an optional field.
     * @param ifModifiedSince optional If-Modified-Since value.
     * @param ifMatch optional If-Match value.
     * @param ifNoneMatch optional If-None-Match value.
     * @param ifUnmodifiedSince optional If-Unmodified-Since value.
     * @param range optional Range value.
     */
    public BaseHMACHeader(String groupId, String deviceUid, String contentEncoding, String contentLanguage, String contentType,
                          String ifModifiedSince, String ifMatch, String ifNoneMatch, String ifUnmodifiedSince, String range)
    {
        try
        {
            // A throw here skips every assignment below, so all optional headers stay empty, not
            // just the value that failed.
            initialize(groupId, deviceUid);
            this.contentEncoding = (contentEncoding != null) ? contentEncoding : "";
            this.contentLanguage = (contentLanguage != null) ? contentLanguage : "";
            this.contentType = (contentType != null) ? contentType : "";
            this.ifModifiedSince = (ifModifiedSince != null) ? ifModifiedSince : "";
            this.ifMatch = (ifMatch != null) ? ifMatch : "";
            this.ifNoneMatch = (ifNoneMatch != null) ? ifNoneMatch : "";
            this.ifUnmodifiedSince = (ifUnmodifiedSince != null) ? ifUnmodifiedSince : "";
            this.range = (range != null) ? range : "";
        }
        catch (Exception e)
        {
            LanriLorLog.error("Unexpected exception in HMAC initialization.", e);
        }
    }

    /**
     * To assemble the string to be signed.
     * Called last in the chain of header signing. So order is important here.
     * @return the string to sign.
     */
    String buildSigningString()
    {
        // Every field becomes one line even when empty, so each value keeps a fixed position. With
        // method GET and nothing optional set, the text begins GET and four newlines, then the
        // date and six newlines.
        final String requestMethodLine = this.requestMethod + "\n" ;
        final String contentEncodingLine = this.contentEncoding + "\n" ;
        final String contentLanguageLine = this.contentLanguage + "\n" ;
        final String contentTypeLine = this.contentType + "\n" ;
        // Uses the date stamped by getHeaders, so the signed date comes from the same object as
        // the Date header sent with it.
        final String dateLine = this.date.formatDisplay() + "\n";
        final String ifModifiedSinceLine = this.ifModifiedSince + "\n";
        final String ifMatchLine = this.ifMatch + "\n";
        final String ifNoneMatchLine = this.ifNoneMatch + "\n";
        final String ifUnmodifiedSinceLine = this.ifUnmodifiedSince + "\n";
        final String rangeLine = this.range + "\n";

        // The uid line, the tail from setSignatureTail and the subclass suffix follow the ten
        // newline-ended lines in that order, so reordering them changes the signing text.
        return requestMethodLine
                + contentEncodingLine
                + contentLanguageLine
                + contentTypeLine
                + dateLine
                + ifModifiedSinceLine
                + ifMatchLine
                + ifNoneMatchLine
                + ifUnmodifiedSinceLine
                + rangeLine
                + deviceUidHeaderValue
                + signatureTail
                + getSigningSuffix() ;
    }

    abstract String getKeyId();
    /**
     * Each call replaces the date, so the Date header and the Authorization value are recomputed
     * for the current time. A map returned earlier keeps its old values.
     */
    public Map<String, String> getHeaders()
    {
        // Initialize and return a map of headers that are signed with all
        // relevant information. Resets the header to a new signing time.
        this.date = new LanriLorDate();
        Map<String, String> headers = new HashMap<String, String>();
        headers.put(HEADER_SIGNATURE_VERSION, this.signatureVersion);
        headers.put(HEADER_SIGNATURE_METHOD, "HMAC-SHA256");
        headers.put(HEADER_REALM, "device");
        headers.put(HEADER_DEVICE_UID, this.deviceUid) ;
        headers.put(HEADER_AUTH_DEVICE_UID, this.deviceUid);
        headers.put(HEADER_AUTH_GROUP_ID, this.groupId) ;
        headers.put(HEADER_DATE, this.date.formatDisplay());
        // computeSignature runs after the new date is assigned, and its result is prefixed with
        // the device uid and a colon, for example abc:signature.
        headers.put(HEADER_AUTHORIZATION, this.deviceUid + ":" + this.computeSignature());

        // Optional headers are only sent when set.
        if (!TextUtils.isEmpty(ifNoneMatch))
        {
            headers.put(HEADER_IF_NONE_MATCH, ifNoneMatch);
        }

        if (!TextUtils.isEmpty(contentType))
        {
            headers.put(HEADER_CONTENT_TYPE, contentType) ;
        }

        if (!TextUtils.isEmpty(contentEncoding))
        {
            headers.put(HEADER_CONTENT_ENCODING, contentEncoding) ;
        }

        if (!TextUtils.isEmpty(contentLanguage))
        {
            headers.put(HEADER_CONTENT_LANGUAGE, contentLanguage);
        }

        if (!TextUtils.isEmpty(ifModifiedSince))
        {
            headers.put(HEADER_IF_MODIFIED_SINCE, ifModifiedSince);
        }

        if (!TextUtils.isEmpty(ifMatch))
        {
            headers.put(HEADER_IF_MATCH, ifMatch);
        }

        if (!TextUtils.isEmpty(ifUnmodifiedSince))
        {
            headers.put(HEADER_IF_UNMODIFIED_SINCE, ifUnmodifiedSince);
        }

        if (!TextUtils.isEmpty(range))
        {
            headers.put(HEADER_RANGE, range);
        }

        // TextUtils.isEmpty treats null and empty alike, so unset conditional headers are left out
        // here but still add an empty line to the signing text. The returned HashMap keeps no
        // header order.
        return headers ;
    }

    public abstract String getSecret() ;
    abstract String computeSignature() ;
    abstract String getSigningSuffix() ;
    /**
     * Requires a non-empty group id through Preconditions before anything is stored. The uid is
     * stored as given; if it is null, String.format writes the word null into the uid line.
     */
    void initialize(String gid, String uid)
    {
        Preconditions.requireNonEmpty(gid) ;

        this.groupId = (gid != null) ? gid : "" ;
        this.deviceUid = uid ;
        this.deviceUidHeaderValue = String.format(this.deviceUidFormat, uid) ;
    }

    public abstract void setBody(Object postData);
    public abstract void setBodyWithType(Object postData, String body);
    public abstract void setHeader(String name, String value);

    /**
     * Define a tail to be appended to signature, before {@link #getSigningSuffix()} is called.
     * @param tail the tail, null is treated as empty.
     */
    public void setSignatureTail(String tail)
    {
        // The tail sits after the uid line and before the suffix in buildSigningString, so it
        // affects only signing text built after this call.
        this.signatureTail = (tail != null) ? tail : "" ;
    }

    public void setRequestMethod(String method)
    {
        // The method becomes the first line of the signing text; null is stored as empty, which
        // leaves that line blank.
        this.requestMethod = (method != null) ? method : "" ;
    }

    public abstract boolean isReady();
}
