package com.solrator.identityGuard.mobilesc.sdk;

import android.content.Context;
import android.os.Bundle;

import com.solrator.identityGuard.mobilesc.sdk.credential.ByteCodec;
import com.solrator.identityGuard.mobilesc.sdk.credential.JavaScriptCredential;
import com.solrator.identityGuard.mobilesc.sdk.crypto.common.ByteArrays;
import com.solrator.identityGuard.mobilesc.sdk.exception.CertificateInvalidException;
import com.solrator.identityGuard.mobilesc.sdk.exception.EncodingFailureException;
import com.solrator.identityGuard.mobilesc.sdk.exception.IdentityGuardSCException;
import com.solrator.identityGuard.mobilesc.sdk.exception.PinInvalidException;
import com.solrator.identityGuard.mobilesc.sdk.exception.RegPasswordExpiredException;
import com.solrator.identityGuard.mobilesc.sdk.exception.RegPasswordInvalidException;
import com.solrator.identityGuard.mobilesc.sdk.exception.SecurityChallengeExpiredException;
import com.solrator.identityGuard.mobilesc.sdk.exception.SecurityChallengeInvalidException;
import com.solrator.identityGuard.mobilesc.sdk.exception.SecurityPolicyException;
import com.solrator.identityGuard.mobilesc.sdk.exception.ServerUnavailableException;
import com.solrator.identityGuard.mobilesc.sdk.exception.UnauthorizedException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * A smart credential provider provides methods for interacting with a smart credential instance.
 */
public class SmartCredentialProvider {

    /**
     * Key in the single license result entry whose boolean value tells whether the
     * face-recognition license is granted for that identity.
     */
    public static final String JSON_RESPONSE_FACEPHI_LICENSED = "success";
    /**
     * Key in the license result entry holding the identity's serial number; it is read only to
     * build the log text.
     */
    public static final String JSON_RESPONSE_SERIALNUMBER = "serialNumber";
    /**
     * Error key of the license reply: its presence is checked on the outer reply, while the
     * message text itself is read from the single result entry.
     */
    public static final String JSON_RESPONSE_lICENSE_ERROR = "error";
    /**
     * Key of the outer license reply; its value is text that is parsed a second time as a JSON
     * array.
     */
    public static final String JSON_FACE_RESULT = "result";
    /**
     * Same text as the cmd value getResetChallengeResponse sends, though that method writes the
     * literal rather than this constant.
     */
    public static final String GET_UNBLOCKED_CHALLENGE_RESPONSE = "getpinunblockresponsecode";

    /**
     * Credential that the instance methods act on; it is null until loadSmartCredential supplies
     * one, and most instance methods dereference it without a check.
     */
    private SmartCredential smartCredential;
    /**
     * Card access object: the constructor makes one from the context alone, and
     * loadSmartCredential replaces it with the instance bound to the loaded credential's virtual
     * card, so card calls made before loading go to the unbound object.
     */
    private JavaScriptCredential javaScriptCredential;


    /**
     * Creates an instance of the SmartCredentialProvider class.
     *
     * @param context The application context for interacting with resources.
     */
    public SmartCredentialProvider(Context context) {
        javaScriptCredential = new JavaScriptCredential(context);
    }

    /**
     * Returns the allowUnsecured policy in JSON Object.
     *
     * @param jsonResponse The JSON Response from the server.
     * @return boolean.
     */
    @Deprecated
    public static boolean parsePolicy(JSONObject jsonResponse) {
        // Same lookup as the two-argument overload with the key fixed to allowUnsecured; any
        // failure, including a policy string that is not a JSON object, is logged and leaves the
        // answer false.
        boolean allowUnsecuredPolicy = false;
        String logMessage = "";
        try {
            if (jsonResponse.has("policy")) {
                // The policy value is JSON carried as text, so it is tokenized a second time; a
                // value that parses to an array or a scalar fails the cast and lands in the catch.
                JSONObject jsonPolicyResponse = (JSONObject) new JSONTokener(jsonResponse.getString("policy")).nextValue();
                if (jsonPolicyResponse != null && jsonPolicyResponse.has("allowUnsecured")) {
                    // Boolean.parseBoolean on the value's text gives true only for the word true
                    // in any letter case, so a policy value of 1 or yes reads as false.
                    allowUnsecuredPolicy = Boolean.parseBoolean(jsonPolicyResponse.get("allowUnsecured").toString());
                    logMessage = "Parsing parameters in JSON string getpolicy response.allowUnsecured policy setting set to " + allowUnsecuredPolicy;
                } else {
                    logMessage = "Parsing parameters in JSON string getpolicy response.No allowUnsecured policy setting found";
                }
            } else {
                logMessage = "Parsing parameters in JSON string getpolicy response.No policy setting found";
            }
            SmartCredentialSDK.logInfo("SmartCredentialSDK", logMessage);

        } catch (Exception ex) {
            SmartCredentialSDK.logError("SmartCredentialSDK", "Could not parse JSON string containing policy information" + ex
                    .getMessage());
        }
        return allowUnsecuredPolicy;
    }

    /**
     * Returns allow unsecured policy in JSON Object.
     *
     * @param jsonResponse The JSON Response from the server.
     * @param policyName   Policy Name to query for JSON Object.
     * @return boolean.
     */

    public static boolean parsePolicy(JSONObject jsonResponse, String policyName) {
        // Returns false unless the reply holds a policy string whose object has policyName set to
        // text that Boolean.parseBoolean accepts. Example: a policy string of
        // {"allowUnsecured":true} queried with allowUnsecured yields true, while the same string
        // queried with another name yields false with only an info log.
        boolean allowUnsecuredPolicy = false;
        String logMessage = "";
        try {
            if (jsonResponse.has("policy")) {
                // The policy value is read as text and rebuilt by the tokenizer, so the server
                // must send the policy object in a form JSONTokener can parse back into an object.
                JSONObject jsonPolicyResponse = (JSONObject) new JSONTokener(jsonResponse.getString("policy")).nextValue();
                if (jsonPolicyResponse != null && jsonPolicyResponse.has(policyName)) {
                    allowUnsecuredPolicy = Boolean.parseBoolean(jsonPolicyResponse.get(policyName).toString());
                    logMessage = "Parsing parameters in JSON string getpolicy response." + policyName + " policy setting set to " + allowUnsecuredPolicy;
                } else {
                    logMessage = "Parsing parameters in JSON string getpolicy response.No " + policyName + " policy setting found";
                }
            } else {
                logMessage = "Parsing parameters in JSON string getpolicy response.No policy setting found";
            }
            // Exactly one info line is logged, naming which of the three outcomes applied: value
            // found, key absent, or no policy at all.
            SmartCredentialSDK.logInfo("SmartCredentialSDK", logMessage);

        } catch (Exception ex) {
            // Catching Exception covers a null reply, a failed cast and JSON errors alike, so this
            // method never throws and falls back to false.
            SmartCredentialSDK.logError("SmartCredentialSDK", "Could not parse JSON string containing policy information" + ex
                    .getMessage());
        }
        return allowUnsecuredPolicy;
    }

    /**
     * Polls the specified smart credential for pending challenges.
     *
     * @return Returns the matched challenge or null if no challenge is found.
     */
    public static SecurityChallenge pollForChallenges(SmartCredential smartCredential) throws IdentityGuardSCException {
        // Stays null when the credential is not registered, when a 200 reply lacks txnid or
        // hashalg, or when a version retry reply carries no status at all.
        SecurityChallenge retval = null;

        // Unregistered credentials are skipped without any network call, and the method then
        // returns null.
        if (smartCredential.isRegistered()) {
            Hashtable<String, String> parameterList = new Hashtable<String, String>();
            parameterList.put("cmd", "poll");
            parameterList.put("deviceid", smartCredential.getDeviceId());
            // hardwareid is only sent when known; the other values go in as returned, and
            // Hashtable.put throws NullPointerException if the device id or serial number is null.
            if (smartCredential.getHardwareId() != null) {
                parameterList.put("hardwareid", smartCredential.getHardwareId());
            }
            parameterList.put("instanceid", smartCredential.getSerialNumber());
            parameterList.put("type", "certificate");
            String lastApi = smartCredential.getFavorite();
            // The stored favorite API version is used when it is non-empty; otherwise version 5 is
            // requested. The same rule recurs before nearly every server call that sends
            // apiversion in this class.
            parameterList.put("apiversion", (lastApi != null && !lastApi.equals("")) ? lastApi : "5");

            // Issue Web Service POST
            CommResult commResult;
            CommRequest commRequest = new CommRequest();
            commRequest.setParameters(parameterList);
            commRequest.setURL(normalizeTxnPollUrl(smartCredential.getProviderUrl()));
            // Each request caps the response size at 1000000, the same limit used by every post in
            // this class, including the retry wrapper.
            commRequest.setMaximumResponseSize(1000000);

            try {
                // IOException, which covers the UnsupportedEncodingException new String can
                // declare, and JSONException from parsing both end in throwForStatus(null), the
                // general exception.
                commResult = SmartCredentialSDK.getCommCallback().post(commRequest);
                // Only a non-200 reply is inspected for UNSUPPORTED_VERSION, and its body must
                // still parse as a JSON object for that check to run.
                if (commResult.getResponseCode() != 200) {
                    // Check if failed on version
                    JSONTokener jsonTokener = new JSONTokener(new String(commResult.getData(), "UTF-8"));
                    JSONObject jsonObject = (JSONObject) jsonTokener.nextValue();
                    if (jsonObject.has("status")
                            && jsonObject.getString("status").equalsIgnoreCase("UNSUPPORTED_VERSION")) {
                        // apiversions is a comma list; lastApiVersion keeps its final entry, and
                        // that entry becomes the favorite so later calls for this credential start
                        // with it.
                        String versions = jsonObject.getString("apiversions");
                        smartCredential.setFavorite(SmartCredentialProvider.lastApiVersion(versions));
                        parameterList.remove("apiversion");
                        parameterList.put("apiversion", smartCredential.getFavorite());
                        // Only one retry is made, through postRequest, which sets the same URL and
                        // size cap as the first request but no cookies.
                        commResult = SmartCredentialProvider.postRequest(parameterList,
                                SmartCredentialProvider.normalizeTxnPollUrl(smartCredential.getProviderUrl()));
                        jsonTokener = new JSONTokener(new String(commResult.getData(), "UTF-8"));
                        jsonObject = (JSONObject) jsonTokener.nextValue();
                        // A retry reply without any status leaves retval null, and the method
                        // returns normally with no challenge.
                        if (jsonObject.has("status")) {
                            if (jsonObject.getString("status").equalsIgnoreCase("OK")) {
                                retval = createChallenge(jsonObject, smartCredential);
                            } else {
                                // checkResponseStatus throws for every non-OK status, mapping
                                // known ones such as TRANSACTION_EXPIRED to their specific
                                // exceptions.
                                checkResponseStatus(commResult);
                            }
                        }
                    } else {
                        // A non-200 reply that is not a version complaint is turned into an
                        // exception here.
                        checkResponseStatus(commResult);
                    }
                } else {
                    // Parse Response
                    JSONTokener jsonTokener = new JSONTokener(new String(commResult.getData(), "UTF-8"));
                    JSONObject jsonObject = (JSONObject) jsonTokener.nextValue();
                    // A 200 reply is taken as a challenge without checking its status field;
                    // createChallenge returns null when txnid or hashalg is missing, which means
                    // no pending challenge.
                    retval = createChallenge(jsonObject, smartCredential);
                }
            } catch (IOException e) {
                SmartCredentialSDK.logError("SmartCredentialSDK", "Error parsing poll result: ", e);
                // throwForStatus(null) always throws the general IdentityGuardSCException, so a
                // parse failure never turns into a null result.
                throwForStatus(null);
            } catch (JSONException e) {
                SmartCredentialSDK.logError("SmartCredentialSDK", "Error parsing poll result: ", e);
                throwForStatus(null);
            }
        }
        return retval;
    }

    /**
     * Polls all specified identities for pending challenges.
     *
     * @return Returns the last matched challenge or null if no challenges are found.
     */
    public static SecurityChallenge pollForChallenges(SmartCredential[] smartCredentials) throws IdentityGuardSCException {
        // Reassigned after each registered credential's poll that reaches createChallenge, so the
        // returned value is whatever the last such poll produced, which can be null even when an
        // earlier credential had a challenge.
        SecurityChallenge retval = null;
        // Credentials are polled in array order, one request each; an exception for one credential
        // stops the loop, so the credentials after it are not polled.
        for (SmartCredential smartCredential : smartCredentials) {
            if (smartCredential.isRegistered()) {
                // Parameters are rebuilt for each credential, so ids, hardware id and API version
                // never carry over from one credential to the next.
                Hashtable<String, String> parameterList = new Hashtable<String, String>();
                parameterList.put("cmd", "poll");
                parameterList.put("deviceid", smartCredential.getDeviceId());
                if (smartCredential.getHardwareId() != null) {
                    parameterList.put("hardwareid", smartCredential.getHardwareId());
                }
                parameterList.put("instanceid", smartCredential.getSerialNumber());
                parameterList.put("type", "certificate");
                String lastApi = smartCredential.getFavorite();
                parameterList.put("apiversion", (lastApi != null && !lastApi.equals("")) ? lastApi : "5");

                // Issue Web Service POST
                CommResult commResult;
                CommRequest commRequest = new CommRequest();
                commRequest.setParameters(parameterList);
                commRequest.setURL(normalizeTxnPollUrl(smartCredential.getProviderUrl()));
                commRequest.setMaximumResponseSize(1000000);

                try {
                    // Each credential is posted to its own provider URL, normalized the same way
                    // as in the single-credential poll.
                    commResult = SmartCredentialSDK.getCommCallback().post(commRequest);
                    if (commResult.getResponseCode() != 200) {
                        // Check if failed on version
                        JSONTokener jsonTokener = new JSONTokener(new String(commResult.getData(), "UTF-8"));
                        JSONObject jsonObject = (JSONObject) jsonTokener.nextValue();
                        if (jsonObject.has("status")
                                && jsonObject.getString("status").equalsIgnoreCase("UNSUPPORTED_VERSION")) {
                            String versions = jsonObject.getString("apiversions");
                            // The favorite is changed on the credential in hand, so each
                            // credential learns its own API version independently of the others in
                            // the array.
                            smartCredential.setFavorite(SmartCredentialProvider.lastApiVersion(versions));
                            parameterList.remove("apiversion");
                            parameterList.put("apiversion", smartCredential.getFavorite());
                            commResult = SmartCredentialProvider.postRequest(parameterList,
                                    SmartCredentialProvider.normalizeTxnPollUrl(smartCredential.getProviderUrl()));
                            jsonTokener = new JSONTokener(new String(commResult.getData(), "UTF-8"));
                            jsonObject = (JSONObject) jsonTokener.nextValue();
                            if (jsonObject.has("status")) {
                                if (jsonObject.getString("status").equalsIgnoreCase("OK")) {
                                    retval = createChallenge(jsonObject, smartCredential);
                                } else {
                                    checkResponseStatus(commResult);
                                }
                            }
                        } else {
                            checkResponseStatus(commResult);
                        }
                    } else {
                        // Parse Response
                        JSONTokener jsonTokener = new JSONTokener(new String(commResult.getData(), "UTF-8"));
                        JSONObject jsonObject = (JSONObject) jsonTokener.nextValue();
                        retval = createChallenge(jsonObject, smartCredential);
                    }
                } catch (IOException e) {
                    SmartCredentialSDK.logError("SmartCredentialSDK", "Error parsing poll result: ", e);
                    // A parse failure for any one credential ends the whole poll with the general
                    // exception, and no result from earlier credentials is returned.
                    throwForStatus(null);
                } catch (JSONException e) {
                    SmartCredentialSDK.logError("SmartCredentialSDK", "Error parsing poll result: ", e);
                    throwForStatus(null);
                }
            }
        }
        return retval;
    }


    /**
     * Returns a security challenge based on the specified notification payload.
     *
     * @param notificationPayload The notification payload received from the server.
     * @param context             The application context for accessing shared resources.
     * @return Returns a security challenge matching the payload.
     * @throws IdentityGuardSCException Thrown if the payload is invalid or references an unknown smart credential.
     */
    public static SecurityChallenge processNotificationPayload(Bundle notificationPayload, Context context) throws IdentityGuardSCException {
        // All three keys must be present; their values are not checked for null or form here, and
        // a missing key throws before any store lookup.
        if (!notificationPayload.containsKey("instanceid") || !notificationPayload.containsKey("txnid") || !notificationPayload.containsKey("hashalg")) {
            throw new IdentityGuardSCException("Invalid notification payload provided.");
        }

        SecurityChallenge retval = new SecurityChallenge();

        String serialNumber = notificationPayload.getString("instanceid");
        // The credential is found by the payload's instanceid through SmartCredentialStore, so
        // only credentials saved there can match a notification.
        SmartCredential credentialForNotification = SmartCredentialStore.getInstance(context).getSmartCredentialWithSerialNumber(serialNumber);

        if (credentialForNotification == null) {
            SmartCredentialSDK.logWarning("SmartCredentialSDK", "Notification references a non-existing smart credential: " + serialNumber);
            throw new IdentityGuardSCException("Notification references a non-existing smart credential: " + serialNumber);
        }

        String challengeId = notificationPayload.getString("txnid");
        String hashAlg = notificationPayload.getString("hashalg");

        retval.setChallengeId(challengeId);
        // Unlike server replies, which go through toDigestAlgorithm, the payload's hash name is
        // converted with DigestAlgorithm.fromString.
        retval.setHashAlgorithm(DigestAlgorithm.fromString(hashAlg));
        // The challenge is marked POLLED, the same state a poll reply produces, so it can be
        // passed to fetchChallenge like a polled one.
        retval.setSecurityChallengeState(SecurityChallengeState.POLLED);
        retval.setSmartCredential(credentialForNotification);

        return retval;
    }


    /**
     * Returns the text after the last comma, untrimmed: 3,4,5 gives 5, a list without commas gives
     * the whole string, and 4,5, also gives 5 because String.split drops trailing empty strings.
     */
    private static String lastApiVersion(String versionString) {
        String lastVersion = null;
        String[] versionList = versionString.split(",");
        lastVersion = versionList[versionList.length - 1];

        return lastVersion;
    }

    /**
     * Asks the server for a challenge that the card then signs during registration; device and
     * hardware ids come from the registration parameters, while instanceid, favorite version and
     * URL come from the loaded credential. The holder it returns carries the challenge text in
     * name and the digest algorithm in algorithm; it returns null when a version retry reply has
     * no status.
     */
    private ProviderHolder requestRegisterChallenge(RegistrationParms registrationParms) throws IdentityGuardSCException {
        Hashtable<String, String> parameterList = new Hashtable<String, String>();
        parameterList.put("cmd", "challenge");
        parameterList.put("deviceid", registrationParms.getDeviceId());
        if (registrationParms.getHardwareId() != null) {
            parameterList.put("hardwareid", registrationParms.getHardwareId());
        }
        // The instance id and favorite come from the loaded credential, so loadSmartCredential
        // must have run before registration starts.
        parameterList.put("instanceid", smartCredential.getSerialNumber());
        parameterList.put("type", "certificate");
        String lastApi = smartCredential.getFavorite();
        parameterList.put("apiversion", (lastApi != null && !lastApi.equals("")) ? lastApi : "5");

        // Issue Web Service POST
        CommRequest commRequest = new CommRequest();
        commRequest.setParameters(parameterList);
        commRequest.setURL(normalizeTxnPollUrl(smartCredential.getProviderUrl()));
        commRequest.setMaximumResponseSize(1000000);

        ProviderHolder challengeHolder = null;
        try {
            // Hit the API
            CommResult commResult2 = SmartCredentialSDK.getCommCallback().post(commRequest);
            JSONObject jsonObject;
            // Non-200 handling follows the polling methods, except that each outcome other than an
            // OK retry ends in a return or a thrown exception instead of leaving a value unset.
            if (commResult2.getResponseCode() != 200) {
                JSONTokener jsonTokener = new JSONTokener(new String(commResult2.getData(), "UTF-8"));
                jsonObject = (JSONObject) jsonTokener.nextValue();
                if (jsonObject.has("status")
                        && jsonObject.getString("status").equalsIgnoreCase("UNSUPPORTED_VERSION")) {
                    String versions = jsonObject.getString("apiversions");
                    smartCredential.setFavorite(SmartCredentialProvider.lastApiVersion(versions));
                    parameterList.remove("apiversion");
                    parameterList.put("apiversion", smartCredential.getFavorite());
                    commResult2 = SmartCredentialProvider.postRequest(parameterList,
                            SmartCredentialProvider.normalizeTxnPollUrl(smartCredential.getProviderUrl()));
                    jsonTokener = new JSONTokener(new String(commResult2.getData(), "UTF-8"));
                    jsonObject = (JSONObject) jsonTokener.nextValue();
                    // A retry reply with no status returns null; an explicit non-OK status goes to
                    // checkResponseStatus, which throws.
                    if (!jsonObject.has("status")) {
                        return null;
                    }
                    if (!jsonObject.getString("status").equalsIgnoreCase("OK")) {
                        checkResponseStatus(commResult2);
                        return null;
                    }
                } else {
                    checkResponseStatus(commResult2);
                    return null;
                }
            } else {
                JSONTokener jsonTokener = new JSONTokener(new String(commResult2.getData(), "UTF-8"));
                jsonObject = (JSONObject) jsonTokener.nextValue();
            }

            // Both a first 200 reply and an OK retry reach here with jsonObject holding the reply
            // to read; a missing challenge or hashalg key leaves that holder field at its default.
            challengeHolder = new ProviderHolder(this);
            if (jsonObject.has("challenge")) {
                challengeHolder.name = jsonObject.getString("challenge");
            }
            if (jsonObject.has("hashalg")) {
                // toDigestAlgorithm maps any unrecognized hash name to SHA512, so an unexpected
                // server value does not fail here.
                challengeHolder.algorithm = toDigestAlgorithm(jsonObject.getString("hashalg"));
            }
        } catch (IOException e) {
            SmartCredentialSDK.logError("SmartCredentialSDK", "Error parsing generic challenge.", e);
            throwForStatus(null);
        } catch (JSONException e) {
            SmartCredentialSDK.logError("SmartCredentialSDK", "Error parsing generic challenge.", e);
            throwForStatus(null);
        }

        return challengeHolder;
    }

    /**
     * Same exchange as requestRegisterChallenge, taking device and hardware ids from the update
     * parameters instead; updateDeviceId and updateSmartCredential pass its challenge text and
     * algorithm to the card for signing.
     */
    private ProviderHolder requestUpdateChallenge(UpdateParms parms) throws IdentityGuardSCException {
        Hashtable<String, String> parameterList = new Hashtable<String, String>();
        parameterList.put("cmd", "challenge");
        parameterList.put("deviceid", parms.getDeviceId());
        if (parms.getHardwareId() != null) {
            parameterList.put("hardwareid", parms.getHardwareId());
        }
        parameterList.put("instanceid", smartCredential.getSerialNumber());
        parameterList.put("type", "certificate");
        String lastApi = smartCredential.getFavorite();
        parameterList.put("apiversion", (lastApi != null && !lastApi.equals("")) ? lastApi : "5");

        // Issue Web Service POST
        CommRequest commRequest = new CommRequest();
        commRequest.setParameters(parameterList);
        commRequest.setURL(normalizeTxnPollUrl(smartCredential.getProviderUrl()));
        commRequest.setMaximumResponseSize(1000000);

        ProviderHolder challengeHolder = null;
        try {
            // Hit the API
            CommResult commResult2 = SmartCredentialSDK.getCommCallback().post(commRequest);
            JSONObject jsonObject;
            if (commResult2.getResponseCode() != 200) {
                JSONTokener jsonTokener = new JSONTokener(new String(commResult2.getData(), "UTF-8"));
                jsonObject = (JSONObject) jsonTokener.nextValue();
                if (jsonObject.has("status")
                        && jsonObject.getString("status").equalsIgnoreCase("UNSUPPORTED_VERSION")) {
                    String versions = jsonObject.getString("apiversions");
                    smartCredential.setFavorite(SmartCredentialProvider.lastApiVersion(versions));
                    parameterList.remove("apiversion");
                    parameterList.put("apiversion", smartCredential.getFavorite());
                    commResult2 = SmartCredentialProvider.postRequest(parameterList,
                            SmartCredentialProvider.normalizeTxnPollUrl(smartCredential.getProviderUrl()));
                    jsonTokener = new JSONTokener(new String(commResult2.getData(), "UTF-8"));
                    jsonObject = (JSONObject) jsonTokener.nextValue();
                    if (!jsonObject.has("status")) {
                        return null;
                    }
                    if (!jsonObject.getString("status").equalsIgnoreCase("OK")) {
                        checkResponseStatus(commResult2);
                        return null;
                    }
                } else {
                    checkResponseStatus(commResult2);
                    return null;
                }
            } else {
                JSONTokener jsonTokener = new JSONTokener(new String(commResult2.getData(), "UTF-8"));
                jsonObject = (JSONObject) jsonTokener.nextValue();
            }

            challengeHolder = new ProviderHolder(this);
            if (jsonObject.has("challenge")) {
                challengeHolder.name = jsonObject.getString("challenge");
            }
            if (jsonObject.has("hashalg")) {
                challengeHolder.algorithm = toDigestAlgorithm(jsonObject.getString("hashalg"));
            }
        } catch (IOException e) {
            SmartCredentialSDK.logError("SmartCredentialSDK", "Error parsing generic challenge.", e);
            throwForStatus(null);
        } catch (JSONException e) {
            SmartCredentialSDK.logError("SmartCredentialSDK", "Error parsing generic challenge.", e);
            throwForStatus(null);
        }

        return challengeHolder;
    }

    /**
     * True when the loaded credential holds a certificate for that PIV slot type; the PIV overload
     * of signData checks it before touching the card.
     */
    boolean hasPivCertificate(PIVKeyAndCertType type) {
        return smartCredential.getCertificate(type) != null;
    }

    /**
     * Runs the card-encoding dialogue: each server command is handed to the card through
     * handleEncodeCommand, the card's answer is posted back as cmd encode with the previous
     * reply's cookies, and the server's next apdu repeats the cycle. It ends normally when a 200
     * reply carries an empty apdu or when handleEncodeCommand returns null. Every exception
     * inside, including those from checkResponseStatus, is caught, reported through encodingFailed
     * and rethrown as the general exception.
     */
    private void encodeApdus(String url,
                             String firstApdu,
                             Hashtable cookies,
                             EncodingListener encodingListener) throws IdentityGuardSCException {
        // No first command means there is nothing to encode, so no request is made and no listener
        // event fires.
        if (firstApdu == null) {
            return;
        }

        // One parameter table is reused for every round; each round overwrites cmd, apdu and
        // apiversion, so no stale value from the previous round is sent.
        Hashtable<String, String> parameterList = new Hashtable<String, String>();
        try {
            String tempApdu = javaScriptCredential.handleEncodeCommand(firstApdu);
            // Cookies start as those of the enroll reply and are replaced by each accepted reply's
            // cookies, carrying the server session from round to round.
            Hashtable tempCookies = cookies;
            while (tempApdu != null) {
                if (encodingListener != null) {
                    // The listener hears one apduProcessed for each card answer about to be sent
                    // to the server.
                    encodingListener.apduProcessed();
                }

                parameterList.put("cmd", "encode");
                parameterList.put("apdu", tempApdu);
                String lastApi = smartCredential.getFavorite();
                parameterList.put("apiversion", (lastApi != null && !lastApi.equals("")) ? lastApi : "5");
                CommRequest commRequest = new CommRequest();
                commRequest.setParameters(parameterList);
                // Rounds go to the url argument, while a version retry below goes to the
                // normalized provider URL and carries no cookies.
                commRequest.setURL(url);
                commRequest.setMaximumResponseSize(1000000);
                commRequest.setCookies(tempCookies);

                // Posts go through the SDK's comm callback; any exception it raises also ends in
                // the catch blocks below.
                CommResult commResult = SmartCredentialSDK.getCommCallback().post(commRequest);
                JSONTokener jsonTokener = new JSONTokener(new String(commResult.getData(), "UTF-8"));
                JSONObject jsonObject = (JSONObject) jsonTokener.nextValue();
                // A reply without an apdu key reads as empty text, which on a 200 reply ends the
                // dialogue.
                String nextAPDU = jsonObject.optString("apdu", "");
                SmartCredentialSDK.logInfo("SmartCredentialSDK", "Received an encode response for smart credential = " + smartCredential.getName());

                // The reply is parsed before its status code is checked, so a non-JSON error body
                // fails in the tokenizer and lands in the catch blocks.
                if (commResult.getResponseCode() != 200) {
                    if (jsonObject.has("status")) {
                        if (jsonObject.getString("status").equalsIgnoreCase("UNSUPPORTED_VERSION")) {
                            // The version retry reuses this round's parameters, so the same card
                            // answer is resent with the new API version.
                            String versions = jsonObject.getString("apiversions");
                            smartCredential.setFavorite(SmartCredentialProvider.lastApiVersion(versions));
                            parameterList.remove("apiversion");
                            parameterList.put("apiversion", smartCredential.getFavorite());
                            commResult = SmartCredentialProvider.postRequest(parameterList, SmartCredentialProvider
                                    .normalizeTxnPollUrl(smartCredential.getProviderUrl()));
                            jsonTokener = new JSONTokener(new String(commResult.getData(), "UTF-8"));
                            JSONObject secondJSON = (JSONObject) jsonTokener.nextValue();
                            if (secondJSON.has("status")) {
                                if (secondJSON.getString("status").equalsIgnoreCase("OK")) {
                                    // On an OK retry the dialogue continues with nextAPDU as read
                                    // from the reply before the retry, and with the retry's
                                    // cookies.
                                    tempApdu = javaScriptCredential.handleEncodeCommand(nextAPDU);
                                    tempCookies = commResult.getCookies();
                                } else {
                                    if (encodingListener != null) {
                                        encodingListener.encodingFailed();
                                    }
                                    // checkResponseStatus throws here, but catch (Exception) below
                                    // also catches it, so the caller receives the general
                                    // exception from throwForStatus(null) rather than the specific
                                    // one.
                                    checkResponseStatus(commResult);
                                }
                            }
                        } else {
                            if (encodingListener != null) {
                                encodingListener.encodingFailed();
                            }
                            checkResponseStatus(commResult);
                        }

                    } else {
                        if (encodingListener != null) {
                            encodingListener.encodingFailed();
                        }
                        checkResponseStatus(commResult);
                    }
                }
                else {
                    // An empty APDU ends the encoding; store the returned certificate list if present
                    if ("".equals(nextAPDU)) {
                        if(jsonObject.has("certlist")) {
                            try {
	                            JSONArray jsonArray = jsonObject.getJSONArray("certlist");
	
	                            ArrayList<String> issuerDNs = new ArrayList<String>();
	                            for (int i = 0; i < jsonArray.length(); i++) {
	                                // Each entry is cast to String; a non-string entry throws
	                                // ClassCastException, which is logged and leaves the stored
	                                // list unchanged without failing the encoding.
	                                issuerDNs.add((String)jsonArray.get(i));
	                            }
	                            // The issuer names replace the credential's cert list on this
	                            // object; the activate and update callers save the credential
	                            // after encoding returns.
	                            smartCredential.setCertList(issuerDNs);
	                        } catch (JSONException|ClassCastException ex) {
                                SmartCredentialSDK.logError("SmartCredentialSDK", "Error parsing certList", ex);
	                        }
                        }
                        return;
                    }

                    // A 200 reply with a command feeds it to the card, and the card's answer
                    // becomes the next round's apdu.
                    tempApdu = javaScriptCredential.handleEncodeCommand(nextAPDU);
                    tempCookies = commResult.getCookies();
                }
            }
            // Reached when handleEncodeCommand returns null, which ends the dialogue without
            // reading a certlist.
            return;
        } catch (JSONException e) {
            SmartCredentialSDK.logError("SmartCredentialSDK", "Error while encoding: ", e);
            if (encodingListener != null) {
                encodingListener.encodingFailed();
            }
        } catch (Exception e) {
            SmartCredentialSDK.logError("SmartCredentialSDK", "Error while encoding: ", e);
            if (encodingListener != null) {
                encodingListener.encodingFailed();
            }
        }
        // Only reached after a caught exception, and it throws the general exception to the
        // caller.
        throwForStatus(null);
    }

    /**
     * Asks the server for its policy and reports whether allowUnsecured is true. The request pins
     * apiversion 4 and version 1.0 instead of the favorite and makes no version retry; any non-200
     * reply or exception yields false, and the URL comes from the loaded credential.
     */
    protected boolean fetchAllowUnsecuredPolicy(String scid) {
        boolean isAllowUnsecuredPolicy = false;
        try {
            Hashtable baseParameters = new Hashtable();
            baseParameters.put("type", "certificate");
            baseParameters.put("platform", "ANDROID");
            baseParameters.put("version", "1.0");
            baseParameters.put("apiversion", "4");
            baseParameters.put("cmd", "getpolicy");

            // scid is optional; without it the request carries only the fixed parameters.
            if (scid != null) {
                baseParameters.put("scid", scid);
            }

            CommRequest commRequest = new CommRequest();
            commRequest.setParameters(baseParameters);
            commRequest.setURL(SmartCredentialProvider.normalizeTxnPollUrl(smartCredential.getProviderUrl()));
            commRequest.setMaximumResponseSize(1000000);
            CommResult webServiceResult2 = SmartCredentialSDK.getCommCallback().post(commRequest);

            // Only a 200 reply is parsed, and its allowUnsecured flag goes through parsePolicy,
            // which itself never throws.
            if (webServiceResult2.getResponseCode() == 200) {
                //Parse Response
                JSONTokener jsonTokener = new JSONTokener(new String(webServiceResult2.getData(), "UTF-8"));
                JSONObject jsonObject = (JSONObject) jsonTokener.nextValue();

                isAllowUnsecuredPolicy = SmartCredentialProvider.parsePolicy(jsonObject, "allowUnsecured");
            }
        } catch (Exception e) {
        }
        return isAllowUnsecuredPolicy;
    }

    /**
     * Turns an accepted enroll reply into an ActivateResult: it records the allowUnsecured policy,
     * enforces it when asked, runs card encoding when the reply carries a first apdu, then reads
     * PIN policy, session timeout and pin-change flag. pinprompt is required here, so a reply
     * without it raises JSONException, which activateSmartCredential turns into the general
     * exception.
     */
    private ActivateResult buildActivateResult(Context applicationContext, JSONObject jsonObject,
                                               ActivateParms activateParms, CommResult commResult,
                                               boolean forciblyIgnoreAllowUnsecured) throws JSONException, IdentityGuardSCException {
        ActivateResult activateResult = new ActivateResult();
        activateResult.setAllowUnsecuredDevice(SmartCredentialProvider.parsePolicy(jsonObject, "allowUnsecured"));

        // The policy check runs before any encoding, so a device the policy refuses never has its
        // card written.
        if (forciblyIgnoreAllowUnsecured && !SmartCredentialSDK.isActivationOrUsageAllowed(activateResult.getAllowUnsecuredDevice())) {
            // activate not allowed on this device
            SmartCredentialSDK.logInfo("SmartCredentialSDK", "Policy does not allow identity " + smartCredential.getName() + " to be activated on an unsecured device");
            throw new SecurityPolicyException();
        }

        if (jsonObject.has("apdu")) {
            String nextAPDU = jsonObject.getString("apdu");
            // The listener is optional; every event below is guarded by a null check.
            EncodingListener encodingListener = activateParms.getEncodingListener();

            // The listener sees encodingStarted, then per-round events from encodeApdus, then
            // encodingCompleted only when encoding returned without throwing.
            if (encodingListener != null) encodingListener.encodingStarted();
            encodeApdus(normalizeTxnPollUrl(smartCredential.getProviderUrl()), nextAPDU, commResult.getCookies(), encodingListener);
            // The card connection is reset after a completed encoding; when encodeApdus throws,
            // this reset and encodingCompleted are both skipped.
            javaScriptCredential.disconnectAndReset();
            if (encodingListener != null) encodingListener.encodingCompleted();
        }

        // The PIN reported in the result is read from the credential's virtual card after any
        // encoding has finished.
        String pinString = smartCredential.getVirtualCard(applicationContext).getApplicationPin();
        String pinPromptPolicy = jsonObject.getString("pinprompt");
        // Any pinprompt text other than the SESSION name, compared ignoring case, falls back to
        // TRANSACTION.
        PinPromptPolicy pinPolicy = pinPromptPolicy.equalsIgnoreCase(PinPromptPolicy.SESSION.toString()) ?
                                    PinPromptPolicy.SESSION :
                                    PinPromptPolicy.TRANSACTION;

        activateResult.setPin(pinString);
        activateResult.setPinPromptPolicy(pinPolicy);
        if (jsonObject.has("sessiontimeout")) {
            // Without sessiontimeout the result keeps its default timeout, which
            // activateSmartCredential then copies to the credential.
            activateResult.setPinSessionTimeout(jsonObject.getInt("sessiontimeout"));
        }
        if (jsonObject.has("pinchange")) {
            String pinChangeRequired = jsonObject.getString("pinchange");
            // Only the exact text 1 marks a pin change as required; 0, true or any other value
            // reads as false.
            activateResult.setPinChangeRequired(pinChangeRequired.equals("1") ? true : false);
        }

        return activateResult;
    }

    /**
     * Activates the current smart credential instance.
     *
     * @param activateParms       The activation parameters.
     * @param applicationContext  The application context for accessing shared resources.
     * @return Returns information about the successful activation attempt.
     * @throws IdentityGuardSCException Thrown if there is an error during activation.
     */
    public ActivateResult activateSmartCredential(ActivateParms activateParms,
                                                  Context applicationContext)
            throws IdentityGuardSCException {
        // Delegates with policy enforcement turned off.
        return activateSmartCredential(activateParms, applicationContext, false);
    }

    /**
     * Activates the current smart credential instance.
     *
     * @param activateParms       The activation parameters.
     * @param applicationContext  The application context for accessing shared resources.
     * @param forciblyIgnoreAllowUnsecured If true, and the policy does not allow use on this device,
     *                                     an Exception will be thrown.
     * @return Returns information about the successful activation attempt.
     * @throws IdentityGuardSCException Thrown if there is an error during activation.
     */
    public ActivateResult activateSmartCredential(ActivateParms activateParms, Context applicationContext,
                                                  boolean forciblyIgnoreAllowUnsecured) throws IdentityGuardSCException {
        // Policy pre-check: only when enforcement is asked for and a smart credential id is given
        // is the server policy fetched first. A failed fetch returns false, and whether false is
        // allowed is decided by SmartCredentialSDK.isActivationOrUsageAllowed.
        if (forciblyIgnoreAllowUnsecured && activateParms.getSmartCredentialId() != null &&
                !SmartCredentialSDK.isActivationOrUsageAllowed(fetchAllowUnsecuredPolicy(activateParms.getSmartCredentialId()))) {
            // activate not allowed on this device
            SmartCredentialSDK.logInfo("SmartCredentialSDK", "Policy does not allow identity " + activateParms.getSmartCredentialId() + " to be activated on an unsecured device");
            throw new SecurityPolicyException();
        }
        Hashtable<String, String> parameterList = new Hashtable<String, String>();
        parameterList.put("cmd", "enroll");
        // appid, device id and notification choice come from the activation parameters, while
        // instanceid and smartcredentialname come from the loaded credential.
        parameterList.put("appid", activateParms.getAppId());
        parameterList.put("deviceid", activateParms.getDeviceId());
        if (activateParms.getHardwareId() != null) {
            parameterList.put("hardwareid", activateParms.getHardwareId());
        }
        parameterList.put("notifyenabled", activateParms.isNotificationsEnabled() ? "1" : "0");
        parameterList.put("instanceid", smartCredential.getSerialNumber());
        parameterList.put("smartcredentialname", smartCredential.getName());
        parameterList.put("type", "certificate");
        // encode is 1 here, so the reply can carry the apdu that buildActivateResult feeds to
        // encodeApdus; skippin is fixed at 0, unlike updateDeviceId.
        parameterList.put("encode", "1");
        parameterList.put("aggregatedapdu", "1");
        parameterList.put("platform", "ANDROID");
        parameterList.put("certlist", "1");
        parameterList.put("skippin", "0");
        // version is the application version reported by SmartCredentialSDK, separate from the
        // protocol's apiversion.
        parameterList.put("version", SmartCredentialSDK.getApplicationVersion());
        String lastApi = smartCredential.getFavorite();
        parameterList.put("apiversion", (lastApi != null && !lastApi.equals("")) ? lastApi : "5");
        if (activateParms.getSmartCredentialId() != null) {
            parameterList.put("smartcredentialid", activateParms.getSmartCredentialId());
        }
        // The registration password is sent as regcode only when supplied.
        if (activateParms.getRegistrationPassword() != null) {
            parameterList.put("regcode", activateParms.getRegistrationPassword());
        }

        ActivateResult activateResult = null;
        CommRequest commRequest = new CommRequest();
        commRequest.setParameters(parameterList);
        commRequest.setURL(normalizeTxnPollUrl(smartCredential.getProviderUrl()));
        commRequest.setMaximumResponseSize(1000000);
        try {
            // Issue Web Service POST
            CommResult commResult = SmartCredentialSDK.getCommCallback().post(commRequest);
            // Non-200 replies are inspected for a version complaint before being turned into
            // exceptions.
            if (commResult.getResponseCode() != 200) {
                // Check to see if we failed on the API
                JSONTokener jsonTokener = new JSONTokener(new String(commResult.getData(), "UTF-8"));
                JSONObject jsonObject = (JSONObject) jsonTokener.nextValue();
                if (jsonObject.has("status")
                        && jsonObject
                        .getString("status")
                        .equalsIgnoreCase("UNSUPPORTED_VERSION")) {
                    String versions = jsonObject.getString("apiversions");
                    smartCredential.setFavorite(SmartCredentialProvider.lastApiVersion(versions));
                    parameterList.remove("apiversion");
                    parameterList.put("apiversion", smartCredential.getFavorite());
                    commResult = SmartCredentialProvider.postRequest(parameterList,
                            SmartCredentialProvider.normalizeTxnPollUrl(smartCredential.getProviderUrl()));
                    jsonTokener = new JSONTokener(new String(commResult.getData(), "UTF-8"));
                    jsonObject = (JSONObject) jsonTokener.nextValue();
                    // If the retry response has no "status" at all, no result is built; that
                    // ends in the general exception below.
                    if (jsonObject.has("status")) {
                        if (jsonObject.getString("status").equalsIgnoreCase("OK")) {
                        	// buildActivateResult receives the retry's CommResult, so any encoding
                        	// starts with the retry's cookies rather than those of the refused
                        	// first request.
                        	activateResult = buildActivateResult(applicationContext, jsonObject, activateParms, commResult, forciblyIgnoreAllowUnsecured);
                        } else {
                            checkResponseStatus(commResult);
                        }
                    }
                } else {
                    checkResponseStatus(commResult);
                }
            }
            else {
            	// Parse Response
                JSONTokener jsonTokener = new JSONTokener(new String(commResult.getData(), "UTF-8"));
                JSONObject jsonObject = (JSONObject) jsonTokener.nextValue();
                // A 200 reply is used without checking its status text.
                activateResult = buildActivateResult(applicationContext, jsonObject, activateParms, commResult, forciblyIgnoreAllowUnsecured);
            }
        } catch (IOException e) {
            // I/O and JSON failures during the exchange, including a reply missing pinprompt, are
            // logged and rethrown as the general exception.
            SmartCredentialSDK.logError("SmartCredentialSDK", "Error during identity activation: ", e);
            throwForStatus(null);
        } catch (JSONException e) {
            SmartCredentialSDK.logError("SmartCredentialSDK", "Error during identity activation: ", e);
            throwForStatus(null);
        }

        // A null result means no path built one, for example a retry without status; this throws
        // the general exception before any credential state changes.
        if (activateResult == null) {
            throwForStatus(null);
        }
        // Credential state is copied only once a result exists: PIN prompt policy and timeout, the
        // policy flag, notification choice, registered flag, device id, hardware id when given,
        // and the smart credential id from the parameters, which may be null.
        smartCredential.setPinPromptPolicy(activateResult.getPinPromptPolicy());
        smartCredential.setPinPromptTimeout(activateResult.getPinSessionTimeout());
        smartCredential.setAllowUnsecured(activateResult.getAllowUnsecuredDevice());
        smartCredential.setNotificationsEnabled(activateParms.isNotificationsEnabled());
        smartCredential.setRegistered(true);
        smartCredential.setDeviceId(activateParms.getDeviceId());
        if (activateParms.getHardwareId() != null) {
            smartCredential.setHardwareId(activateParms.getHardwareId());
        }
        smartCredential.setSmartCredentialId(activateParms.getSmartCredentialId());
        // Saving comes last, so an exception anywhere above skips it and nothing is persisted for
        // this attempt.
        smartCredential.save(applicationContext);
        return activateResult;
    }

    /**
     * Changes the Smart Credential PIN.
     * 
     * @param oldPin The current smart credential PIN.
     * 
     * @param newPin The new smart credential PIN value.
     * 
     * @throws IdentityGuardSCException Thrown if an error occurs while changing the PIN.
     */
    public void changePin(String oldPin, String newPin) throws IdentityGuardSCException {
        // The card answers with JSON text: status 0 is success, and a failure with params.retries
        // means a wrong old PIN with that many attempts left.
        String result = javaScriptCredential.changePin(oldPin, newPin);

        try {
            // Text that is not valid JSON raises JSONException, which is reported as the general
            // exception carrying the parse message.
            JSONObject resultJson = new JSONObject(result);

            if (!resultJson.has("status")) {
                // Unknown result from JavaScriptCredential API. Throw a general error.
                SmartCredentialSDK.logError("SmartCredentialSDK", "Unknown error while changing the smart credential PIN.");

                throw new IdentityGuardSCException("An internal error occurred while processing the changePin command.");
            }
            else if (resultJson.getInt("status") == 0) {
                // Success (status = 0). Nothing more to do.
            } else {
                 if (!resultJson.has("params")) {
                    // Unknown result from JavaScriptCredential API. Throw a general error.
                    SmartCredentialSDK.logError("SmartCredentialSDK", "Error changing the smart credential PIN.");

                    throw new IdentityGuardSCException("An internal error occurred while processing the changePin command.");
                }

                // Failed (retries field needs to be examined for cause of failure)
                JSONObject params = resultJson.getJSONObject("params");

                // Without a retries count the cause is unknown, so the general exception is thrown
                // instead of PinInvalidException.
                if (params.has("retries")) {
                    // changePin failed because of incorrect PIN supplied.  Throw the PinInvalidException.
                    int retries  = params.getInt("retries");

                    SmartCredentialSDK.logError("SmartCredentialSDK", "Error changing the smart credential PIN. " + retries + " retries remaining.");

                    // PinInvalidException carries the remaining tries, for example a card answer
                    // with retries 2 becomes PinInvalidException(2).
                    throw new PinInvalidException(retries);
                }
        	    else {
        	    	// changePin failed for some other reason (unknown).  Throw the general exception.
                    SmartCredentialSDK.logError("SmartCredentialSDK", "Error changing the smart credential PIN. Remaining attempts not specified."  +
                    		"  Ensure a valid existing PIN and new PIN were provided.");

                    throw new IdentityGuardSCException("An internal error occurred while processing the changePin command.");
                }
            }

        } catch (JSONException e) {
            // JSON parsing error
            SmartCredentialSDK.logError("SmartCredentialSDK", "Error parsing change PIN result: ", e);

            throw new IdentityGuardSCException("An internal JSON parsing error occurred.  " + e.toString());
        }
    }

    
    /**
     * Returns a boolean value, true if Face Phi licensing is enabled for this particular smart credential and false otherwise.
     *
     * @return Boolean to enable or disable face verification biometrics.
     */
    public boolean checkLicenseKeys() {
        // Queries the server for the face-recognition license of the loaded credential. It returns
        // false without any call when the credential is unregistered, and every failure, including
        // thrown IdentityGuardSCException and JSON errors, is logged and swallowed to false.
        SmartCredentialSDK.logInfo("SmartCredentialSDK", "Check Face Recognition license keys..");

    	boolean isFacePhiEnabled = false;

        if (smartCredential.isRegistered()) {
            // Prepare query parameters
            Hashtable<String,String> parameterList = new Hashtable<String,String>();
            // The credential is identified by its serial number under type smartcredential, unlike
            // the certificate type used by the enrollment and challenge commands.
            parameterList.put("cmd", "getlicensekeys");
            parameterList.put("id", smartCredential.getSerialNumber());
            parameterList.put("type", "smartcredential");
            parameterList.put("forwhom", "FacePhi");
            String lastApi = smartCredential.getFavorite();
            parameterList.put("apiversion", (lastApi != null && !lastApi.equals("")) ? lastApi : "5");

            // Prepare POST
            CommRequest commRequest = new CommRequest();
            commRequest.setParameters(parameterList);
            commRequest.setURL(normalizeTxnPollUrl(smartCredential.getProviderUrl()));
            commRequest.setMaximumResponseSize(1000000);
            SmartCredentialSDK.logInfo("SmartCredentialSDK", "Request:" + commRequest.toString());

            try {
                // Issue POST
            	CommResult commResult = SmartCredentialSDK.getCommCallback().post(commRequest);

                if (commResult.getResponseCode() == 200) {
                    // Parse Response
                    JSONTokener jsonTokener = new JSONTokener(new String(commResult.getData(), "UTF-8"));
                    JSONObject jsonObject = (JSONObject) jsonTokener.nextValue();
                    SmartCredentialSDK.logWarning("SmartCredentialSDK", "JSON Result Status OK:" + jsonObject.toString(2));
                    // A 200 reply is parsed for the license flag without checking its status.
                    isFacePhiEnabled = SmartCredentialProvider.parseFacePhiLicense(jsonObject);
                } else {
                    // Check to see if we failed on the API
                    JSONTokener jsonTokener = new JSONTokener(new String(commResult.getData(), "UTF-8"));
                    JSONObject jsonObject = (JSONObject) jsonTokener.nextValue();
                    SmartCredentialSDK.logWarning("SmartCredentialSDK", "JSON Result Status Failed:" + jsonObject.toString(2));
                    
                    if (jsonObject.has("status")
                            && jsonObject
                            .getString("status")
                            .equalsIgnoreCase("UNSUPPORTED_VERSION")) {
                        String versions = jsonObject.getString("apiversions");
                        smartCredential.setFavorite(SmartCredentialProvider.lastApiVersion(versions));
                        parameterList.remove("apiversion");
                        parameterList.put("apiversion", smartCredential.getFavorite());
                        commResult = SmartCredentialProvider.postRequest(parameterList,
                                SmartCredentialProvider.normalizeTxnPollUrl(smartCredential.getProviderUrl()));
                        jsonTokener = new JSONTokener(new String(commResult.getData(), "UTF-8"));
                        jsonObject = (JSONObject) jsonTokener.nextValue();
                        // A retry that does not come back OK leaves the answer false and throws
                        // nothing.
                        if (jsonObject.has("status")) {
                            if (jsonObject.getString("status").equalsIgnoreCase("OK")) {
                            	// Parse response
                            	isFacePhiEnabled = SmartCredentialProvider.parseFacePhiLicense(jsonObject);
                            }
                        }
                    }
               }
            }
            catch (Exception ex) {
                // Exceptions here include JSON errors from the license parsing, so a malformed
                // result also gives false.
                SmartCredentialSDK.logError("SmartCredentialSDK", "checkLicenseKeys failed due to: ", ex);

            } 
        }
    	
    	return isFacePhiEnabled;
    }
    
    
    /**
     * Completes a challenge and informs the server of the challenge status.
     *
     * @param securityChallenge The security challenge to complete.
     * @throws IdentityGuardSCException Thrown if an error occurs while attempting to complete the security challenge.
     */
    public void completeChallenge(SecurityChallenge securityChallenge) throws IdentityGuardSCException {

        // Reports the user's answer for a fetched challenge: it signs any digest when the answer
        // is CONFIRM, has the card sign the challenge's XML form to build authtoken, attaches the
        // loaded credential's certificate, and posts cmd authenticate. Device, hardware and
        // instance ids come from the challenge's credential, while favorite version, certificate,
        // signing and URL come from the loaded credential. A 200 reply ends the call with no
        // parsing; other replies throw unless an OK version retry returns early.
        Hashtable<String, String> parameterList = new Hashtable<String, String>();
        parameterList.put("cmd", "authenticate");
        parameterList.put("deviceid", securityChallenge.getSmartCredential().getDeviceId());
        if (securityChallenge.getSmartCredential().getHardwareId() != null) {
            parameterList.put("hardwareid", securityChallenge.getSmartCredential()
                    .getHardwareId());
        }
        parameterList.put("instanceid", securityChallenge.getSmartCredential()
                .getSerialNumber());
        parameterList.put("type", "certificate");
        parameterList.put("txnid", securityChallenge.getChallengeId());
        parameterList.put("status", securityChallenge.getChallengeResponse()
                .toString());

        // computeDigestSignature returns null when there is no digest or the answer is not
        // CONFIRM, which leaves digestsignature out; a failed signing returns empty text, which is
        // still sent.
        String digestSignature = computeDigestSignature(securityChallenge, securityChallenge.getChallengeResponse());
        securityChallenge.setDigestSignature(digestSignature);
        if (securityChallenge.getDigestSignature() != null) {
            parameterList.put("digestsignature", securityChallenge.getDigestSignature());
        }

        // Build Authentication Token
        byte[] dataToHash = securityChallenge.toXmlBytes();
        byte[] authTokenBytes = null;
        byte[] certificateBytes = null;

        // The XML form is taken after the digest signature has been stored on the challenge, and
        // it is signed with the challenge's own hash algorithm.
        String authTokenJSON = javaScriptCredential.signData(dataToHash, securityChallenge.getHashAlgorithm().toString());

        try {
            JSONObject jsonObj = new JSONObject(authTokenJSON);

            // Only a card status of 0 adds authtoken and certificate; any other status, or no
            // status, lets the request go out without them.
            if (jsonObj.has("status") && jsonObj.getInt("status") == 0) {
                // ByteCodec decodes the card's data text to raw signature bytes, and
                // ByteArrays.encode re-encodes them as the form parameter text.
                authTokenBytes = ByteCodec.decode(jsonObj.getJSONObject("params").getString("data"));

                // Load the certificate of the current smart credential
                certificateBytes = smartCredential.getCertificate();

                parameterList.put("authtoken",
                        ByteArrays.encode(authTokenBytes, false, 0));
                parameterList.put("certificate",
                        ByteArrays.encode(certificateBytes, false, 0));
            }
        } catch (JSONException e) {
            SmartCredentialSDK.logError("SmartCredentialSDK", "Error parsing auth token and certificate data: ", e);
            throwForStatus(null);
        }

        String lastApi = smartCredential.getFavorite();
        parameterList.put("apiversion", (lastApi != null && !lastApi.equals("")) ? lastApi : "5");

        // Issue Web Service POST
        CommResult commResult;
        CommRequest commRequest = new CommRequest();
        commRequest.setParameters(parameterList);
        commRequest.setURL(normalizeTxnPollUrl(smartCredential.getProviderUrl()));
        commRequest.setMaximumResponseSize(1000000);

        // Hit the API
        commResult = SmartCredentialSDK.getCommCallback().post(commRequest);
        // A non-200 reply is parsed for a version complaint; the checkResponseStatus after the try
        // throws for any case the try did not already end.
        if (commResult.getResponseCode() != 200) {
            // Check to see if we failed on the API
            JSONTokener jsonTokener;
			try {
				jsonTokener = new JSONTokener(new String(commResult.getData(), "UTF-8"));
				JSONObject jsonObject = (JSONObject) jsonTokener.nextValue();
			    if (jsonObject.has("status")
				        && jsonObject.getString("status").equalsIgnoreCase("UNSUPPORTED_VERSION")) {
				        String versions = jsonObject.getString("apiversions");
				        smartCredential.setFavorite(SmartCredentialProvider.lastApiVersion(versions));
				        parameterList.remove("apiversion");
				        parameterList.put("apiversion", smartCredential.getFavorite());
				        commResult = SmartCredentialProvider.postRequest(parameterList, SmartCredentialProvider
				                .normalizeTxnPollUrl(smartCredential.getProviderUrl()));
				        jsonTokener = new JSONTokener(new String(commResult.getData(), "UTF-8"));
				        jsonObject = (JSONObject) jsonTokener.nextValue();
				        if (jsonObject.has("status")) {
				            if (jsonObject.getString("status").equalsIgnoreCase("OK")) {
				                return;
				            } else {
				                checkResponseStatus(commResult);
				            }
					    }                              
				} else {
				    checkResponseStatus(commResult);
				}
					
			} catch (IOException e) {
	            SmartCredentialSDK.logError("SmartCredentialSDK", "Error parsing security challenge: ", e);
	            throwForStatus(null);
			} catch (JSONException e) {
	            SmartCredentialSDK.logError("SmartCredentialSDK", "Error parsing security challenge: ", e);
	            throwForStatus(null);
			}
            // Reached when the retry reply had no status; checkResponseStatus then finds no status
            // in that body and throws the general exception.
            checkResponseStatus(commResult);
        }
    }

    /**
     * Updates deviceId only for the current smart credential instance.
     *
     * @param updateParms         The update parameters.
     * @param applicationContext  The application context for accessing shared resources.
     *
     * @return Returns information about the successful update attempt.
     *
     * @throws IdentityGuardSCException Thrown if there is an error during update.
     */
    public UpdateResult updateDeviceId(UpdateParms updateParms, Context applicationContext,
                                       boolean forciblyIgnoreAllowUnsecured) throws IdentityGuardSCException {
        // Re-enrolls the loaded credential under a new device id: encode 0 and skippin 1 are
        // fixed, a challenge is always requested and signed by the card, and on success only the
        // registered flag and device id are changed and saved. forciblyIgnoreAllowUnsecured is
        // passed to buildUpdateResult, which throws SecurityPolicyException when enforcement is on
        // and the policy disallows this device.
        Hashtable<String, String> parameterList = new Hashtable<String, String>();
        parameterList.put("cmd", "enroll");
        parameterList.put("appid", updateParms.getAppId());
        parameterList.put("deviceid", updateParms.getDeviceId());
        parameterList.put("instanceid", smartCredential.getSerialNumber());
        parameterList.put("smartcredentialname", smartCredential.getName());
        parameterList.put("type", "certificate");
        parameterList.put("encode", "0");
        parameterList.put("aggregatedapdu", "1");
        parameterList.put("platform", "ANDROID");
        parameterList.put("certlist", "1");
        parameterList.put("version", SmartCredentialSDK.getApplicationVersion());
        String lastApi = smartCredential.getFavorite();
        parameterList.put("apiversion", (lastApi != null && !lastApi.equals("")) ? lastApi : "5");
        // The id from the parameters wins; otherwise the one saved on the credential is sent, and
        // with neither the key is left out.
        if (updateParms.getSmartCredentialId() != null) {
            parameterList.put("smartcredentialid", updateParms.getSmartCredentialId());
        }
        else if(smartCredential.getSmartCredentialId() != null){
        	parameterList.put("smartcredentialid", smartCredential.getSmartCredentialId());
        }
        parameterList.put("skippin", "1");

        String baseUrl = null;
        ProviderHolder providerHolder = null;

        // First we need a challenge
        providerHolder = requestUpdateChallenge(updateParms);
        // baseUrl is computed once and used for the enroll post; the version retry normalizes the
        // same provider URL again and reaches the same endpoint.
        baseUrl = normalizeTxnPollUrl(smartCredential.getProviderUrl());

        // Sign the challenge
        String authTokenJSON;
        byte[] authTokenBytes = null;
        byte[] certificateBytes = null;

        // The card's authenticated-PIN flag is set only around this one signing call; when
        // authenticate returns, the flag is cleared before its result is checked.
        javaScriptCredential.setAuthenticatedPin(true);
        // The challenge text and digest name come from the holder returned by
        // requestUpdateChallenge.
        authTokenJSON = javaScriptCredential.authenticate(providerHolder.name, providerHolder.algorithm.toString());
        javaScriptCredential.setAuthenticatedPin(false);
        if (authTokenJSON == null) {
            // Failed.
            SmartCredentialSDK.logError("SmartCredentialSDK", "Failed to sign auth token.  No response from smart card.");
            throw new IdentityGuardSCException("Failed to authenticate using smart credential.");
        }

        try {
            JSONObject jsonObj = new JSONObject(authTokenJSON);

            // Only a non-zero status throws; a card answer without status skips both branches, so
            // the enroll request goes out without authtoken and certificate.
            if (jsonObj.has("status")) {
                if (jsonObj.getInt("status") == 0) {
                    // Success (status = 0)
                    authTokenBytes = ByteCodec.decode(jsonObj.getJSONObject("params").getString("data"));

                    // Load the certificate of the current smart credential
                    certificateBytes = smartCredential.getCertificate();

                    parameterList.put("authtoken",
                            ByteArrays.encode(authTokenBytes, false, 0));
                    parameterList.put("certificate",
                            ByteArrays.encode(certificateBytes, false, 0));
                } else {
                    // Failed.
                    SmartCredentialSDK.logError("SmartCredentialSDK", "Error authenticating.");
                    throw new IdentityGuardSCException("Failed to authenticate using smart credential.");
                }
            }
        } catch (JSONException e) {
            SmartCredentialSDK.logError("SmartCredentialSDK", "Error parsing auth token: ", e);
            throwForStatus(null);
        }

        UpdateResult updateResult = null;
        CommRequest commRequest = new CommRequest();
        commRequest.setParameters(parameterList);
        commRequest.setURL(baseUrl);
        commRequest.setMaximumResponseSize(1000000);
        try {
            // Issue Web Service POST
            CommResult commResult = SmartCredentialSDK.getCommCallback().post(commRequest);
            if (commResult.getResponseCode() != 200) {
                // Check to see if we failed on the API
                JSONTokener jsonTokener = new JSONTokener(new String(commResult.getData(), "UTF-8"));
                JSONObject jsonObject = (JSONObject) jsonTokener.nextValue();
                if (jsonObject.has("status")
                        && jsonObject
                        .getString("status")
                        .equalsIgnoreCase("UNSUPPORTED_VERSION")) {
                    String versions = jsonObject.getString("apiversions");
                    smartCredential.setFavorite(SmartCredentialProvider.lastApiVersion(versions));
                    parameterList.remove("apiversion");
                    parameterList.put("apiversion", smartCredential.getFavorite());
                    commResult = SmartCredentialProvider.postRequest(parameterList,
                            SmartCredentialProvider.normalizeTxnPollUrl(smartCredential.getProviderUrl()));
                    jsonTokener = new JSONTokener(new String(commResult.getData(), "UTF-8"));
                    jsonObject = (JSONObject) jsonTokener.nextValue();
                    if (jsonObject.has("status")) {
                        if (jsonObject.getString("status").equalsIgnoreCase("OK")) {
                            updateResult = buildUpdateResult(applicationContext, jsonObject, updateParms, commResult, forciblyIgnoreAllowUnsecured);
                        } else {
                            checkResponseStatus(commResult);
                        }
                    }
                } else {
                    checkResponseStatus(commResult);
                }
            }
            else {
                // Parse Response
                JSONTokener jsonTokener = new JSONTokener(new String(commResult.getData(), "UTF-8"));
                JSONObject jsonObject = (JSONObject) jsonTokener.nextValue();
                updateResult = buildUpdateResult(applicationContext, jsonObject, updateParms, commResult, forciblyIgnoreAllowUnsecured);
            }
        } catch (IOException e) {
            SmartCredentialSDK.logError("SmartCredentialSDK", "Error during identity activation: ", e);
            throwForStatus(null);
        } catch (JSONException e) {
            SmartCredentialSDK.logError("SmartCredentialSDK", "Error during identity activation: ", e);
            throwForStatus(null);
        }

        // Unlike updateSmartCredential, the result's PIN policy, timeout and policy flag are not
        // copied to the credential; only registration and device id change.
        smartCredential.setRegistered(true);
        smartCredential.setDeviceId(updateParms.getDeviceId());
        smartCredential.save(applicationContext);

        return updateResult;
    }


    /**
     * Updates the current smart credential instance.
     * 
     * @param updateParms         The update parameters.
     * @param applicationContext  The application context for accessing shared resources.
     *
     * @return Returns information about the successful update attempt.
     *
     * @throws IdentityGuardSCException Thrown if there is an error during update.
     */
    public UpdateResult updateSmartCredential(UpdateParms updateParms, Context applicationContext) throws IdentityGuardSCException {
        // Delegates with policy enforcement turned off.
        return updateSmartCredential(updateParms, applicationContext, false);
    }

    /**
     * Same steps as buildActivateResult applied to an update reply, except that the log names an
     * update and setEncode(true) is recorded whether or not the reply carried an apdu.
     */
    private UpdateResult buildUpdateResult(Context applicationContext, JSONObject jsonObject,
                                           UpdateParms updateParms, CommResult commResult,
                                           boolean forciblyIgnoreAllowUnsecured) throws JSONException, IdentityGuardSCException {
        UpdateResult updateResult = new UpdateResult();
        updateResult.setAllowUnsecuredDevice(SmartCredentialProvider.parsePolicy(jsonObject, "allowUnsecured"));

        // The check runs before any encoding, so a refused device never reaches the card dialogue.
        if (forciblyIgnoreAllowUnsecured && !SmartCredentialSDK.isActivationOrUsageAllowed(updateResult.getAllowUnsecuredDevice())) {
            // Update not allowed on this device - throw immediately
            SmartCredentialSDK.logInfo("SmartCredentialSDK", "Policy does not allow identity " + smartCredential.getName() + " to be updated on an unsecured device");
            throw new SecurityPolicyException();
        }

        if (jsonObject.has("apdu")) {
            String nextAPDU = jsonObject.getString("apdu");
            EncodingListener encodingListener = updateParms.getEncodingListener();

            if (encodingListener != null) encodingListener.encodingStarted();
            encodeApdus(normalizeTxnPollUrl(smartCredential.getProviderUrl()), nextAPDU, commResult.getCookies(), encodingListener);
            javaScriptCredential.disconnectAndReset();
            if (encodingListener != null) encodingListener.encodingCompleted();
        }

        String pin = smartCredential.getVirtualCard(applicationContext).getApplicationPin();
        String pinPromptPolicy = jsonObject.getString("pinprompt");
        PinPromptPolicy pinPolicy = pinPromptPolicy.equalsIgnoreCase(PinPromptPolicy.SESSION.toString())?
                PinPromptPolicy.SESSION : PinPromptPolicy.TRANSACTION;

        // Capture info.
        updateResult.setPinPromptPolicy(pinPolicy);
        updateResult.setPin(pin);
        updateResult.setEncode(true);
        if (jsonObject.has("sessiontimeout")) {
            updateResult.setPinSessionTimeout(jsonObject.getInt("sessiontimeout"));
        }
        if (jsonObject.has("pinchange")) {
            String pinChangeRequired = jsonObject.getString("pinchange");
            updateResult.setPinChangeRequired(pinChangeRequired.equals("1") ? true : false);
        }

        return updateResult;
    }

    /**
     * Updates the current smart credential instance.
     *
     * @param updateParms                  The update parameters.
     * @param applicationContext           The application context for accessing shared resources.
     * @param forciblyIgnoreAllowUnsecured If true, and the policy does not allow use on this device,
     *                                     an Exception will be thrown.
     * @return Returns information about the successful update attempt.
     * @throws IdentityGuardSCException Thrown if there is an error during update.
     */
    public UpdateResult updateSmartCredential(UpdateParms updateParms, Context applicationContext, boolean forciblyIgnoreAllowUnsecured) throws IdentityGuardSCException {
        // Re-enrolls the loaded credential with new settings. Authentication is by registration
        // password when both a smart credential id and the password are given, and otherwise by a
        // card-signed challenge; a password, when given, is always sent as regcode. On success the
        // result's PIN policy, timeout and policy flag and the parameters' notification choice,
        // device and hardware ids are copied onto the credential and saved.
        Hashtable<String, String> parameterList = new Hashtable<String, String>();
        parameterList.put("cmd", "enroll");
        parameterList.put("appid", updateParms.getAppId());
        parameterList.put("deviceid", updateParms.getDeviceId());
        if (updateParms.getHardwareId() != null) {
            parameterList.put("hardwareid", updateParms.getHardwareId());
        }
        parameterList.put("notifyenabled", updateParms.isNotificationsEnabled() ? "1" : "0");
        parameterList.put("instanceid", smartCredential.getSerialNumber());
        parameterList.put("smartcredentialname", smartCredential.getName());
        parameterList.put("type", "certificate");
        parameterList.put("encode", updateParms.isEncode() ? "1" : "0");
        parameterList.put("aggregatedapdu", "1");
        parameterList.put("platform", "ANDROID");
        parameterList.put("certlist", "1");
        parameterList.put("version", SmartCredentialSDK.getApplicationVersion());
        String lastApi = smartCredential.getFavorite();
        parameterList.put("apiversion", (lastApi != null && !lastApi.equals("")) ? lastApi : "5");
        if (updateParms.getSmartCredentialId() != null) {
            parameterList.put("smartcredentialid", updateParms.getSmartCredentialId());
        }
        else if(smartCredential.getSmartCredentialId() != null){
        	parameterList.put("smartcredentialid", smartCredential.getSmartCredentialId());
        }
        // skippin stays 0 when a registration password is given; without one it becomes 1 only if
        // skipPinUpdate asks. Example: no password and skipPinUpdate true sends skippin 1 and no
        // regcode.
        String skipPin = "0";
        if (updateParms.getRegistrationPassword() != null) {
            parameterList.put("regcode", updateParms.getRegistrationPassword());
        }
        else if(updateParms.skipPinUpdate()) {
            skipPin = "1";
        }
        parameterList.put("skippin", skipPin);

        ProviderHolder providerHolder = null;

        if (updateParms.getSmartCredentialId() == null || updateParms.getRegistrationPassword() == null) {
            // Without both the smart credential id and the registration password, authenticate with a signed challenge
            providerHolder = requestUpdateChallenge(updateParms);

            String authTokenJSON;
            byte[] authTokenBytes = null;
            byte[] certificateBytes = null;

            // The card signs the server challenge text with the holder's digest; unlike
            // updateDeviceId, the authenticated-PIN flag is not touched here.
            authTokenJSON = javaScriptCredential.authenticate(providerHolder.name, providerHolder.algorithm.toString());
            if (authTokenJSON == null) {
                // Failed.
                SmartCredentialSDK.logError("SmartCredentialSDK", "Failed to sign auth token.  No response from smart card.");
                throw new IdentityGuardSCException("Failed to authenticate using smart credential.");
            }

            try {
                JSONObject jsonObj = new JSONObject(authTokenJSON);

                // Only a non-zero status throws; a card answer without status lets the request go
                // out without authtoken and certificate.
                if (jsonObj.has("status")) {
                    if (jsonObj.getInt("status") == 0) {
                        // Success (status = 0)
                        authTokenBytes = ByteCodec.decode(jsonObj.getJSONObject("params").getString("data"));

                        // Load the certificate of the current smart credential
                        certificateBytes = smartCredential.getCertificate();

                        parameterList.put("authtoken",
                                ByteArrays.encode(authTokenBytes, false, 0));
                        parameterList.put("certificate",
                                ByteArrays.encode(certificateBytes, false, 0));
                    } else {
                        // Failed.
                        SmartCredentialSDK.logError("SmartCredentialSDK", "Error authenticating.");
                        throw new IdentityGuardSCException("Failed to authenticate using smart credential.");
                    }
                }
            } catch (JSONException e) {
                SmartCredentialSDK.logError("SmartCredentialSDK", "Error parsing auth token: ", e);
                throwForStatus(null);
            }
        }

        UpdateResult updateResult = null;
        CommRequest commRequest = new CommRequest();
        commRequest.setParameters(parameterList);
        commRequest.setURL(normalizeTxnPollUrl(smartCredential.getProviderUrl()));
        commRequest.setMaximumResponseSize(1000000);
        try {
            // Issue Web Service POST
            CommResult commResult = SmartCredentialSDK.getCommCallback().post(commRequest);
            if (commResult.getResponseCode() != 200) {
                // Check to see if we failed on the API
                JSONTokener jsonTokener = new JSONTokener(new String(commResult.getData(), "UTF-8"));
                JSONObject jsonObject = (JSONObject) jsonTokener.nextValue();
                if (jsonObject.has("status")
                        && jsonObject
                        .getString("status")
                        .equalsIgnoreCase("UNSUPPORTED_VERSION")) {
                    String versions = jsonObject.getString("apiversions");
                    smartCredential.setFavorite(SmartCredentialProvider.lastApiVersion(versions));
                    parameterList.remove("apiversion");
                    parameterList.put("apiversion", smartCredential.getFavorite());
                    commResult = SmartCredentialProvider.postRequest(parameterList,
                            SmartCredentialProvider.normalizeTxnPollUrl(smartCredential.getProviderUrl()));
                    jsonTokener = new JSONTokener(new String(commResult.getData(), "UTF-8"));
                    jsonObject = (JSONObject) jsonTokener.nextValue();
                    if (jsonObject.has("status")) {
                        if (jsonObject.getString("status").equalsIgnoreCase("OK")) {
                            updateResult = buildUpdateResult(applicationContext, jsonObject, updateParms, commResult, forciblyIgnoreAllowUnsecured);
                        } else {
                            checkResponseStatus(commResult);
                        }
                    }
                } else {
                    checkResponseStatus(commResult);
                }
            }
            else {
                // Parse Response
                JSONTokener jsonTokener = new JSONTokener(new String(commResult.getData(), "UTF-8"));
                JSONObject jsonObject = (JSONObject) jsonTokener.nextValue();
                updateResult = buildUpdateResult(applicationContext, jsonObject, updateParms, commResult, forciblyIgnoreAllowUnsecured);
            }
        } catch (IOException e) {
            SmartCredentialSDK.logError("SmartCredentialSDK", "Error during identity activation: ", e);
            throwForStatus(null);
        } catch (JSONException e) {
            SmartCredentialSDK.logError("SmartCredentialSDK", "Error during identity activation: ", e);
            throwForStatus(null);
        }

        // The result is copied before saving; compared with activation, the smart credential id is
        // replaced only when both a password and an id were supplied.
        smartCredential.setPinPromptPolicy(updateResult.getPinPromptPolicy());
        smartCredential.setPinPromptTimeout(updateResult.getPinSessionTimeout());
        smartCredential.setAllowUnsecured(updateResult.getAllowUnsecuredDevice());
        smartCredential.setNotificationsEnabled(updateParms.isNotificationsEnabled());
        smartCredential.setRegistered(true);
        smartCredential.setDeviceId(updateParms.getDeviceId());
        if (updateParms.getHardwareId() != null) {
            smartCredential.setHardwareId(updateParms.getHardwareId());
        }
        // Save the smartCredentialId for this updated credential if applicable
        if (updateParms.getRegistrationPassword() != null && updateParms.getSmartCredentialId() != null) {
            smartCredential.setSmartCredentialId(updateParms.getSmartCredentialId());
        }
        smartCredential.save(applicationContext);

        return updateResult;
    }

    /**
     * Fetches a security challenge for the current smart credential.
     *
     * @param poll               The poll response received from the Poll call.
     * @param applicationContext The application context for accessing shared resources.
     * @return Returns a security challenge with the desired metadata.
     * @throws IdentityGuardSCException Thrown if an error occurs while processing the security challenge.
     */
    public SecurityChallenge fetchChallenge(SecurityChallenge poll, Context applicationContext) throws IdentityGuardSCException {
        // Turns a polled challenge into a full one: the card signs the transaction id to prove
        // possession, cmd fetch is posted, the reply's details are copied into the same
        // SecurityChallenge, and it is marked FETCHED with a mode chosen from its contents. Ids
        // come from the polled challenge's credential and the first URL from its provider, while
        // favorite, certificate and signing use the loaded credential, which also replaces the
        // challenge's credential at the end.
        Hashtable<String, String> parameterList = new Hashtable<String, String>();
        parameterList.put("cmd", "fetch");
        parameterList.put("deviceid", poll.getSmartCredential().getDeviceId());
        if (poll.getSmartCredential().getHardwareId() != null) {
            parameterList
                    .put("hardwareid", poll.getSmartCredential().getHardwareId());
        }
        parameterList.put("instanceid", poll.getSmartCredential()
                .getSerialNumber());
        parameterList.put("type", "certificate");
        parameterList.put("txnid", poll.getChallengeId());
        String lastApi = smartCredential.getFavorite();
        parameterList.put("apiversion", (lastApi != null && !lastApi.equals("")) ? lastApi : "5");

        // The transaction id itself is what the card signs, hashed with the algorithm the poll
        // reported.
        String authTokenJSON = javaScriptCredential.authenticate(poll.getChallengeId(), poll.getHashAlgorithm().toString());
        byte[] authTokenBytes = null;
        byte[] certificateBytes = null;

        try {
            JSONObject jsonObj = new JSONObject(authTokenJSON);

            // A card status other than 0 throws the general exception; a missing status lets the
            // fetch go out without authtoken.
            if (jsonObj.has("status")) {
                if (jsonObj.getInt("status") == 0) {
                    // Success (status = 0)

                    authTokenBytes = ByteCodec.decode(jsonObj.getJSONObject("params").getString("data"));

                    // Load the certificate of the current smart credential
                    certificateBytes = smartCredential.getCertificate();

                    parameterList.put("authtoken",
                            ByteArrays.encode(authTokenBytes, false, 0));
                    parameterList.put("certificate",
                            ByteArrays.encode(certificateBytes, false, 0));
                } else {
                    SmartCredentialSDK.logError("SmartCredentialSDK", "Error authenticating.");
                    throwForStatus(null);
                }
            }
        } catch (JSONException e) {
            SmartCredentialSDK.logError("SmartCredentialSDK", "Error parsing auth token: ", e);
            throwForStatus(null);
        }

        // Issue Web Service POST
        CommResult commResult;
        CommRequest commRequest = new CommRequest();
        commRequest.setParameters(parameterList);
        commRequest.setURL(normalizeTxnPollUrl(poll.getSmartCredential().getProviderUrl()));
        commRequest.setMaximumResponseSize(1000000);
        try {
            commResult = SmartCredentialSDK.getCommCallback().post(commRequest);
            if (commResult.getResponseCode() != 200) {
                // Check to see if we failed on the API
                JSONTokener jsonTokener = new JSONTokener(new String(commResult.getData(), "UTF-8"));
                JSONObject jsonObject = (JSONObject) jsonTokener.nextValue();
                if (jsonObject.has("status")
                        && jsonObject.getString("status").equalsIgnoreCase("UNSUPPORTED_VERSION")) {
                    String versions = jsonObject.getString("apiversions");
                    smartCredential.setFavorite(SmartCredentialProvider.lastApiVersion(versions));
                    parameterList.remove("apiversion");
                    parameterList.put("apiversion", smartCredential.getFavorite());
                    // The retry goes to the loaded credential's provider URL, while the first post
                    // used the polled credential's.
                    commResult = SmartCredentialProvider.postRequest(parameterList,
                            SmartCredentialProvider.normalizeTxnPollUrl(smartCredential.getProviderUrl()));
                    jsonTokener = new JSONTokener(new String(commResult.getData(), "UTF-8"));
                    jsonObject = (JSONObject) jsonTokener.nextValue();
                    if (jsonObject.has("status")) {
                        if (jsonObject.getString("status").equalsIgnoreCase("OK")) {
                            // fillChallengeFields updates poll in place and returns the same
                            // object.
                            poll = fillChallengeFields(jsonObject, poll);
                        } else {
                            checkResponseStatus(commResult);
                        }
                    }
                } else {
                    checkResponseStatus(commResult);
                }
                // A version retry that came back OK has filled the challenge; every other
                // non-200 first response ends in an exception here.
                if (!jsonObject.optString("status").equalsIgnoreCase("OK")) {
                    checkResponseStatus(commResult);
                }
            } else {
                // Parse Response
                JSONTokener jsonTokener = new JSONTokener(new String(commResult.getData(), "UTF-8"));
                JSONObject jsonObject = (JSONObject) jsonTokener.nextValue();
                // A 200 reply is used without a status check.
                poll = fillChallengeFields(jsonObject, poll);
            }
        } catch (IOException e) {
            SmartCredentialSDK.logError("SmartCredentialSDK", "Error parsing security challenge: ", e);
            throwForStatus(null);
        } catch (JSONException e) {
            SmartCredentialSDK.logError("SmartCredentialSDK", "Error parsing security challenge: ", e);
            throwForStatus(null);
        }

        // The credential is saved because fillChallengeFields may have changed its smart
        // credential id and PIN prompt settings, and a version retry may have changed its
        // favorite.
        smartCredential.save(applicationContext);
        poll.setSmartCredential(smartCredential);
        // The mode is chosen after the fields are filled, because it depends on the transaction
        // details and digest just read.
        poll.setMode(challengeMode(poll));
        poll.setSecurityChallengeState(SecurityChallengeState.FETCHED);

        return poll;
    }

    /**
     * Returns the current smart credential instance.
     *
     * @return The current smart credential instance.
     */
    public SmartCredential getSmartCredential() {
        // Null until loadSmartCredential has run with a non-null credential.
        return smartCredential;
    }

    /**
     * Uses the specified smart credential instance for subsequent operations.
     *
     * @param credential         The smart credential instance to use.
     * @param applicationContext The application context for accessing shared resources.
     */
    public void loadSmartCredential(SmartCredential credential, Context applicationContext) {
        // A null credential is ignored, keeping whatever credential and card object were already
        // in place.
        if (credential == null) {
            return;
        }
        // The card object and the credential field are taken from the same credential, so later
        // card calls act on its virtual card.
        javaScriptCredential = JavaScriptCredential.getInstance(applicationContext, credential.getVirtualCard
                (applicationContext));
        smartCredential = credential;
    }

    /**
     * Registers the current smart credential instance against the mobile credential server.
     *
     * @param registrationParms  The registration parameters.
     * @param applicationContext The application context.
     * @return Returns information about the result of the registration attempt or throws an Exception upon error.
     * @throws IdentityGuardSCException Thrown if an error occurs while registering the smart credential.
     */

    public RegistrationResult registerSmartCredential(RegistrationParms registrationParms, Context applicationContext) throws IdentityGuardSCException {
        // Delegates with policy enforcement turned off.
        return registerSmartCredential(registrationParms, applicationContext, false);
    }

    /**
     * Registers the current smart credential instance against the mobile credential server.
     *
     * @param registrationParms            The registration parameters.
     * @param applicationContext           The application context.
     * @param forciblyIgnoreAllowUnsecured If true, and the policy does not allow use on this device,
     *                                     an Exception will be thrown.
     * @return Returns information about the result of the registration attempt or throws an Exception upon error.
     * @throws IdentityGuardSCException Thrown if an error occurs while registering the smart credential.
     */
    public RegistrationResult registerSmartCredential(RegistrationParms registrationParms,
                                                      Context applicationContext,
                                                      boolean forciblyIgnoreAllowUnsecured) throws IdentityGuardSCException {

        // Registers by proof of possession: the challenge from requestRegisterChallenge is signed
        // by the card, the signature and the loaded credential's certificate go into an enroll
        // request with encode 0, and the reply becomes a RegistrationResult whose fields, together
        // with the parameters' ids, are stored on the credential and saved. No certlist,
        // aggregatedapdu or skippin parameter is sent, and no card encoding runs.
        Hashtable<String, String> parameterList = new Hashtable<String, String>();
        parameterList.put("cmd", "enroll");
        parameterList.put("appid", registrationParms.getAppId());
        parameterList.put("deviceid", registrationParms.getDeviceId());
        if (registrationParms.getHardwareId() != null) {
            parameterList.put("hardwareid", registrationParms.getHardwareId());
        }
        parameterList.put("notifyenabled", registrationParms.isNotificationsEnabled() ? "1" : "0");
        parameterList.put("instanceid", smartCredential.getSerialNumber());
        parameterList.put("smartcredentialname", smartCredential.getName());
        parameterList.put("type", "certificate");
        parameterList.put("encode", "0");
        parameterList.put("platform", "ANDROID");
        parameterList.put("version", SmartCredentialSDK.getApplicationVersion());
        String lastApi = smartCredential.getFavorite();
        parameterList.put("apiversion", (lastApi != null && !lastApi.equals("")) ? lastApi : "5");

        ProviderHolder providerHolder = null;
        providerHolder = requestRegisterChallenge(registrationParms);

        String authTokenJSON;
        byte[] authTokenBytes = null;
        byte[] certificateBytes = null;

        // The card signs the challenge text with the digest the server named in the challenge
        // reply.
        authTokenJSON = javaScriptCredential.authenticate(providerHolder.name, providerHolder.algorithm.toString());
        if (authTokenJSON == null) {
            // Failed.
            SmartCredentialSDK.logError("SmartCredentialSDK", "Failed to sign auth token.  No response from smart card.");
            throw new IdentityGuardSCException("Failed to authenticate using smart credential.");
        }

        try {
            JSONObject jsonObj = new JSONObject(authTokenJSON);

            // A card status other than 0 throws the general exception, while a missing status lets
            // the enroll go out without authtoken and certificate.
            if (jsonObj.has("status")) {
                if (jsonObj.getInt("status") == 0) {
                    // Success (status = 0)

                    authTokenBytes = ByteCodec.decode(jsonObj.getJSONObject("params").getString("data"));

                    // Load the certificate of the current smart credential
                    certificateBytes = smartCredential.getCertificate();

                    parameterList.put("authtoken",
                            ByteArrays.encode(authTokenBytes, false, 0));
                    parameterList.put("certificate",
                            ByteArrays.encode(certificateBytes, false, 0));
                } else {
                    // Failed.
                    SmartCredentialSDK.logError("SmartCredentialSDK", "Error authenticating.");
                    throwForStatus(null);
                }
            }
        } catch (JSONException e) {
            SmartCredentialSDK.logError("SmartCredentialSDK", "Error parsing auth token: ", e);
            throwForStatus(null);
        }

        RegistrationResult registrationResult = null;
        CommRequest commRequest = new CommRequest();
        commRequest.setParameters(parameterList);
        commRequest.setURL(normalizeTxnPollUrl(smartCredential.getProviderUrl()));
        commRequest.setMaximumResponseSize(1000000);
        try {
            // Issue Web Service POST
            CommResult commResult = SmartCredentialSDK.getCommCallback().post(commRequest);
            if (commResult.getResponseCode() != 200) {
                // Check to see if we failed on the API
                JSONTokener jsonTokener = new JSONTokener(new String(commResult.getData(), "UTF-8"));
                JSONObject jsonObject = (JSONObject) jsonTokener.nextValue();
                if (jsonObject.has("status")
                        && jsonObject
                        .getString("status")
                        .equalsIgnoreCase("UNSUPPORTED_VERSION")) {
                    String versions = jsonObject.getString("apiversions");
                    smartCredential.setFavorite(SmartCredentialProvider.lastApiVersion(versions));
                    parameterList.remove("apiversion");
                    parameterList.put("apiversion", smartCredential.getFavorite());
                    commResult = SmartCredentialProvider.postRequest(parameterList,
                            SmartCredentialProvider.normalizeTxnPollUrl(smartCredential.getProviderUrl()));
                    jsonTokener = new JSONTokener(new String(commResult.getData(), "UTF-8"));
                    jsonObject = (JSONObject) jsonTokener.nextValue();
                    if (jsonObject.has("status")) {
                        if (jsonObject.getString("status").equalsIgnoreCase("OK")) {
                            // No CommResult is passed on, since registration runs no encoding and
                            // needs no cookies.
                            registrationResult = buildRegistrationResult(jsonObject, forciblyIgnoreAllowUnsecured);
                        } else {
                            checkResponseStatus(commResult);
                        }
                    }
                } else {
                    checkResponseStatus(commResult);
                }
            } else {
                // Parse Response
                JSONTokener jsonTokener = new JSONTokener(new String(commResult.getData(), "UTF-8"));
                JSONObject jsonObject = (JSONObject) jsonTokener.nextValue();
                registrationResult = buildRegistrationResult(jsonObject, forciblyIgnoreAllowUnsecured);
            }
        } catch (IOException e) {
            SmartCredentialSDK.logError("SmartCredentialSDK", "Error during identity registration: ", e);
            throwForStatus(null);
        } catch (JSONException e) {
            SmartCredentialSDK.logError("SmartCredentialSDK", "Error during identity registration: ", e);
            throwForStatus(null);
        }

        // The smart credential id comes from the server reply's id here, not from the parameters
        // as in activation; it stays at the result's default when the reply has no id.
        smartCredential.setPinPromptPolicy(registrationResult.getPinPromptPolicy());
        smartCredential.setPinPromptTimeout(registrationResult.getPinSessionTimeout());
        smartCredential.setSmartCredentialId(registrationResult.getSmartCredentialId());
        smartCredential.setAllowUnsecured(registrationResult.getAllowUnsecuredDevice());
        smartCredential.setNotificationsEnabled(registrationParms.isNotificationsEnabled());
        smartCredential.setRegistered(true);
        smartCredential.setDeviceId(registrationParms.getDeviceId());
        if (registrationParms.getHardwareId() != null) {
            smartCredential.setHardwareId(registrationParms.getHardwareId());
        }
        smartCredential.save(applicationContext);

        return registrationResult;
    }


    /**
     * Builds the registration result from the enroll reply: the allowUnsecured policy is recorded
     * and, when enforcement is asked for, checked. pinprompt, sessiontimeout and id are each
     * optional here, unlike the activate and update builders, where pinprompt is required.
     */
    private RegistrationResult buildRegistrationResult(JSONObject jsonObject,
                                                       boolean forciblyIgnoreAllowUnsecured) throws JSONException, SecurityPolicyException {
        RegistrationResult registrationResult = new RegistrationResult();
        registrationResult.setAllowUnsecuredDevice(SmartCredentialProvider.parsePolicy(jsonObject, "allowUnsecured"));

        // This check throws after the card has signed and the server has answered, but before any
        // credential state is stored or saved.
        if (forciblyIgnoreAllowUnsecured && !SmartCredentialSDK.isActivationOrUsageAllowed(registrationResult.getAllowUnsecuredDevice())) {
            // Registration not allowed on this device - throw immediately
            SmartCredentialSDK.logInfo("SmartCredentialSDK", "Policy does not allow identity "
                    + smartCredential.getName() + " to be registered on an unsecured device");
            throw new SecurityPolicyException();
        }
        // Capture info.
        if (jsonObject.has("pinprompt")) {
            String pinPromptPolicy = jsonObject.getString("pinprompt");
            registrationResult.setPinPromptPolicy((pinPromptPolicy
                    .equalsIgnoreCase(PinPromptPolicy.SESSION.toString())) ? PinPromptPolicy.SESSION
                    : PinPromptPolicy.TRANSACTION);
        }
        if (jsonObject.has("sessiontimeout")) {
            registrationResult.setPinSessionTimeout(jsonObject.getInt("sessiontimeout"));
        }
        if (jsonObject.has("id")) {
            registrationResult.setSmartCredentialId(jsonObject.getString("id"));
        }
        return registrationResult;
    }


    /**
     * Resets the current smart credential card using the toolkit interface.
     */
    public void resetCard() {
        // Delegates with the toolkit interface.
        resetCard("toolkit");
    }

    /**
     * Resets the current smart credential card through the
     * supplied interface ("toolkit" or any other value for the native interface).
     *
     * @param resetInterface Specifies whether to use the SmartCredential Toolkit API ("toolkit") or the native interface.
     */
    public void resetCard(String resetInterface) {
        // The match ignores case; resetInterface must not be null, and any other text, empty
        // included, selects the native reset.
        if (resetInterface.equalsIgnoreCase("toolkit")) {
            javaScriptCredential.disconnectAndReset();
        } else {
            javaScriptCredential.reset();
        }
    }

    /**
     * Returns the unblock challenge from the smart credential
     * device.
     *
     * @return Returns a challenge for resetting the PIN on this smart credential or null if the card result has no status.
     * @throws IdentityGuardSCException Thrown if an error occurs while attempting to obtain the challenge.
     */
    public String getResetPinChallenge() throws IdentityGuardSCException {
        // First step of the PIN unblock: the card produces a challenge that
        // getResetChallengeResponse sends to the server, whose unblock code resetPin then gives
        // back to the card.
        String challenge = null;

        String result = javaScriptCredential.unblockPinChallenge();
        try {
            JSONObject resultJson = new JSONObject(result);
            // A card answer without status returns null; status 0 returns params.data as is, and
            // any other status throws.
            if (resultJson.has("status")) {
                if (resultJson.getInt("status") == 0) {
                    challenge = resultJson.getJSONObject("params").getString("data");
                } else {
                    SmartCredentialSDK.logError("SmartCredentialSDK", "Attempt to get PIN unblock challenge failed.");
                    throw new IdentityGuardSCException("An internal error ocurred while obtaining an unblock challenge.");
                }
            }
        } catch (JSONException e) {
            SmartCredentialSDK.logError("SmartCredentialSDK", "Error parsing result for reset PIN challenge request: ", e);
            throw new IdentityGuardSCException("An internal JSON parsing error occurred.  " + e.toString());
        }
        return challenge;
    }

    /**
     * Requests an unblock challenge response from the mobile credential authentication server.
     * 
     * @param smartCredential The smart credential requesting a pin unblock response code
     * @param unblockChallenge The challenge produced from the smart credential device
     * @param registrationPassword The registration password of the smart credential
     * 
     * @return The response code that the smart credential may use to unblock its pin, or an empty string if the smart credential is not registered
     * @throws IdentityGuardSCException Thrown if an error occurs during the response retrieval.
     */
	public String getResetChallengeResponse(SmartCredential smartCredential, String unblockChallenge, String registrationPassword)
			throws IdentityGuardSCException {
		// Empty text is returned for an unregistered credential, without any server call.
		String response = "";
		if (smartCredential.isRegistered()) {

			// Prepare query parameters
			Hashtable parameterList = new Hashtable();
			// The table is raw, so values go in as given, and a null challenge, password or id
			// makes put throw NullPointerException.
			parameterList.put("cmd", "getpinunblockresponsecode");
			parameterList.put("challenge", unblockChallenge);
			parameterList.put("regpwd", registrationPassword);
			// The credential argument, not the loaded one, supplies the id and the URL.
			parameterList.put("scid", smartCredential.getSmartCredentialId());
			// apiversion is fixed at 7, and no version retry is made for this command.
			parameterList.put("apiversion", "7");

			// Prepare POST
			CommRequest commRequest = new CommRequest();
			commRequest.setParameters(parameterList);
			commRequest.setURL(normalizeTxnPollUrl(smartCredential.getProviderUrl()));
			commRequest.setMaximumResponseSize(1000000);

			try {
				// Issue POST
				CommResult commResult = SmartCredentialSDK.getCommCallback().post(commRequest);
				// Parse Response (throw exception if status is not ok).
                if (commResult.getResponseCode() == 200) {
    				// Parse Response
    				JSONTokener jsonTokener = new JSONTokener(new String(commResult.getData(), "UTF-8"));
    				JSONObject jsonObject = (JSONObject) jsonTokener.nextValue();
    				// The status must equal OK exactly, case included, unlike the equalsIgnoreCase
    				// checks in the other commands.
    				if (jsonObject.has("status") && jsonObject.getString("status").equals("OK")) {
    					response = jsonObject.getString("unblockcode");
    				}
                    else {
                        checkResponseStatus(commResult);
                    }
				}
                else {
                    checkResponseStatus(commResult);
                }
			}
			catch (IOException e) {
				SmartCredentialSDK.logError("SmartCredentialSDK", "Error during getting pin reset challenge response", e);
				throwForStatus(null);
			}
			catch (JSONException e) {
				SmartCredentialSDK.logError("SmartCredentialSDK", "Error during getting pin reset challenge response", e);
				throwForStatus(null);
			}
		}

		return response;
	}

    /**
     * Responds to the reset PIN challenge for the smart credential card.
     *
     * @param challengeResponse The response code returned by the mobile credential authentication server.
     * @param newPin The new smart credential PIN to set.
     *
     * @throws IdentityGuardSCException Thrown if an error occurs while resetting the PIN.
     */
    public void resetPin(String challengeResponse, String newPin) throws IdentityGuardSCException {
        // The card checks the server's unblock code and sets the new PIN; any status other than 0,
        // or none, throws the general exception without a retry count.
        String result = javaScriptCredential.respondToUnblockPin(challengeResponse, newPin);
        try {
            JSONObject resultJson = new JSONObject(result);
            if (!resultJson.has("status")) {
                throw new IdentityGuardSCException("An error ocurred while resetting the pin.");
            }
            else if (resultJson.getInt("status" ) != 0) {
                throw new IdentityGuardSCException("An error ocurred while resetting the pin." );
            }
        } catch (JSONException e) {
            SmartCredentialSDK.logError("SmartCredentialSDK", "Error parsing result for PIN reset request: ", e);
            throw new IdentityGuardSCException("An internal JSON parsing error occurred.  " + e.toString());
        }
    }

    /**
     * Signs the provided data with the smart credential card.
     *
     * @param data The data to be signed.
     * @param digestAlgorithm The digest algorithm to be used when signing the data.
     * @return The signature to be used with subsequent verification requests.
     * @throws IdentityGuardSCException Thrown if an error occurs while signing the data.
     */
    public byte[] signData(byte[] data, DigestAlgorithm digestAlgorithm) throws IdentityGuardSCException {
        // Null or empty data returns null without calling the card.
        byte[] result = null;

        if (data != null && data.length != 0) {
            // The digest algorithm goes to the card as its toString text.
            String signResults = javaScriptCredential.signData(data, digestAlgorithm.toString());

            try {
                JSONObject signResultsJSON = new JSONObject(signResults);
                // Card answers map as follows: status 0 with params gives the decoded signature,
                // status 0 without params or no status at all gives null, status 3 means the key
                // container is missing, and any other status is a signing failure.
                if (signResultsJSON.has("status")) {
                    int statusCode = signResultsJSON.getInt("status");
                    if (statusCode == 0) {
                        // data was successfully signed; params should contain the signed hash (signature)
                        if (signResultsJSON.has("params")) {
                            result = ByteCodec.decode(signResultsJSON.getJSONObject("params").getString("data"));
                        }
                    } else if (statusCode == 3) {
                        throw new IdentityGuardSCException("The requested key container couldn't be found.");
                    } else {
                        throw new IdentityGuardSCException("Failed to sign data.");
                    }
                }

            } catch (JSONException e) {
                SmartCredentialSDK.logError("SmartCredentialSDK", "Error attempting to sign data: ", e);
                throw new IdentityGuardSCException("An error occurred while trying to sign the requested data.  Error: " +
                        e.toString());
            }
        }

        return result;
    }

    
    /**
     * Signs the provided data with the smart credential card at a specified PIV Certificate.
     * 
     * @param dataToSign The data to be signed.
     * @param digestAlgorithm The digest algorithm to be used when signing the data.
     * @param piv The PIV container that stores the certificate that the data is to be signed for.
     * 
     * @return The signature to be used with subsequent verification requests.
     * 
     * @throws IdentityGuardSCException Thrown if an error occurs while signing the data.
     */
    public byte[] signData(byte[] dataToSign, DigestAlgorithm digestAlgorithm, PIVKeyAndCertType piv) throws IdentityGuardSCException {
        byte[] result = null;

        // A PIV slot with no certificate returns null before any card call, even for non-empty
        // data.
        if (!hasPivCertificate(piv)) {
            return null;
        }

        if (dataToSign != null && dataToSign.length != 0) {
            // The key reference and data tag for the slot are looked up in the credential's PIV
            // container map and cast to String, and the card signs with that key.
            String signResults = javaScriptCredential.signDataWithTag(dataToSign, digestAlgorithm.toString(),
                    (String) smartCredential.getPivContainerTags(piv).get("keyReference"),
                    (String) smartCredential.getPivContainerTags(piv).get("dataTag"));

            try {
                JSONObject signResultsJSON = new JSONObject(signResults);
                // Result handling matches the overload without a slot, including status 3 for a
                // missing key container.
                if (signResultsJSON.has("status")) {
                    int statusCode = signResultsJSON.getInt("status");
                    if (statusCode == 0) {
                        // data was successfully signed; params should contain the signed hash (signature)
                        if (signResultsJSON.has("params")) {
                            result = ByteCodec.decode(signResultsJSON.getJSONObject("params").getString("data"));
                        }
                    } else if (statusCode == 3) {
                        throw new IdentityGuardSCException("The requested key container couldn't be found.");
                    } else {
                        throw new IdentityGuardSCException("Failed to sign data.");
                    }
                }
            } catch (JSONException e) {
                SmartCredentialSDK.logError("SmartCredentialSDK", "Error attempting to sign data: ", e);
                throw new IdentityGuardSCException("An error occurred while trying to sign the requested data.  Error: " +
                        e.toString());
            }
        }

        return result;
    }

    /**
     * Sends the byte-array command to the smart credential card using the toolkit interface.
     *
     * @param data The command to send to the card.
     * @return The result from the card.
     */
    public byte[] sendAPDU(byte[] data) {
        // Delegates with the toolkit interface.
        return sendAPDU(data, "toolkit");
    }

    /**
     * Sends the byte-array command to the smart credential card and returns the result.
     *
     * @param data          The command to send to the card
     * @param transceiveAPI Specifies whether to use the SmartCredential Toolkit API ("toolkit") or the native interface (any other value).
     * @return The result from the card.
     */
    public byte[] sendAPDU(byte[] data, String transceiveAPI) {
        // The match ignores case; transceiveAPI must not be null. Either path returns the card's
        // answer bytes as the card object gives them.
        if (transceiveAPI.equalsIgnoreCase("toolkit")) {
            return javaScriptCredential.transceiveToolkit(data);
        } else {
            return javaScriptCredential.transceive(data);
        }
    }

    /**
     * Specifies the connection type to use when communicating with the smart credential. This method has no effect.
     *
     * @param connectionType The connection type to use when communicating with the smart credential.
     */
    public void setConnectionType(ConnectionType connectionType) {

    }


    /**
     * Answers an anonymous challenge with the current smart credential and sends the result to the server.
     *
     * @param poll The security challenge holding the transaction id and challenge.
     * @throws IdentityGuardSCException Thrown if an error occurs while processing the challenge.
     */
    public void handleAnonymousChallenge(SecurityChallenge poll) throws IdentityGuardSCException {
        // Answers a challenge without device identity: only the transaction id, API version and
        // the card's signature plus certificate are posted as cmd anonchallenge. The card signs
        // poll.getChallenge(), the challenge text that fillChallengeFields fills from a fetch
        // reply, rather than the transaction id.
        Hashtable<String, String> parameterList = new Hashtable<String, String>();
        parameterList.put("cmd", "anonchallenge");
        parameterList.put("txnid", poll.getChallengeId());
        String lastApi = smartCredential.getFavorite();
        parameterList.put("apiversion", (lastApi != null && !lastApi.equals("")) ? lastApi : "5");

        String challenge = poll.getChallenge();

        String authTokenJSON = javaScriptCredential.authenticate(challenge, poll.getHashAlgorithm().toString());
        byte[] authTokenBytes = null;
        byte[] certificateBytes = null;
        try {
            JSONObject jsonObj = new JSONObject(authTokenJSON);

            if (jsonObj.has("status"))
            {
                if (jsonObj.getInt("status") == 0) {
                    // success (status = 0)
                    authTokenBytes = ByteCodec.decode(jsonObj.getJSONObject(
                            "params").getString("data"));

                    // Load the certificate of the current smart credential
                    certificateBytes = smartCredential.getCertificate();

                    parameterList.put("authtoken",
                            ByteArrays.encode(authTokenBytes, false, 0));
                    parameterList.put("certificate",
                            ByteArrays.encode(certificateBytes, false, 0));
                } else {
                    SmartCredentialSDK.logError("SmartCredentialSDK", "Error authenticating.");
                    throwForStatus(null);
                }
            }
        }
        catch (JSONException e) {
            SmartCredentialSDK.logError("SmartCredentialSDK", "Error parsing auth token: ", e);
            throwForStatus(null);
        }

        // Issue Web Service POST
        CommResult commResult;
        CommRequest commRequest = new CommRequest();
        commRequest.setParameters(parameterList);
        // The first post goes to the challenge's credential's provider, while a version retry goes
        // to the loaded credential's.
        commRequest.setURL(normalizeTxnPollUrl(poll.getSmartCredential().getProviderUrl()));
        commRequest.setMaximumResponseSize(1000000);

        try {
            SmartCredentialSDK.logInfo("SmartCredentialSDK","Post Request URL is:" + commRequest.toString());
            commResult = SmartCredentialSDK.getCommCallback().post(commRequest);

			// A 200 reply ends the call with no parsing.
			if (commResult.getResponseCode() != 200) {
				// check to see if we failed on the API
				JSONTokener jsonTokener = new JSONTokener(new String(commResult.getData(),	"UTF-8"));
				JSONObject jsonObject = (JSONObject) jsonTokener.nextValue();
				if (jsonObject.has("status") && jsonObject.getString("status").equalsIgnoreCase("UNSUPPORTED_VERSION")) {
					SmartCredentialSDK.logInfo("SmartCredentialSDK","Unsupported Version. Retrying..");
					String versions = jsonObject.getString("apiversions");
					smartCredential.setFavorite(SmartCredentialProvider.lastApiVersion(versions));
					parameterList.remove("apiversion");
					parameterList.put("apiversion",	smartCredential.getFavorite());
					commResult = SmartCredentialProvider.postRequest(parameterList, SmartCredentialProvider.normalizeTxnPollUrl(smartCredential.getProviderUrl()));
					jsonTokener = new JSONTokener(new String(commResult.getData(), "UTF-8"));
					jsonObject = (JSONObject) jsonTokener.nextValue();
					// A retry reply without a "status" key is not treated as an error on its own.
					// The checkResponseStatus call after this branch still throws for it, as for
					// any non-200 first response whose retry did not come back OK.
					if (jsonObject.has("status") && !jsonObject.getString("status").equalsIgnoreCase("OK")) {
						checkResponseStatus(commResult);
					}
				} else {
					checkResponseStatus(commResult);
				}
				if (!jsonObject.optString("status").equalsIgnoreCase("OK")) {
					checkResponseStatus(commResult);
				}
			}
	
        }
        catch (IOException e) {
            SmartCredentialSDK.logError("SmartCredentialSDK", "Error parsing security challenge: ", e);
            throwForStatus(null);
        }
        catch (JSONException e) {
            SmartCredentialSDK.logError("SmartCredentialSDK", "Error parsing security challenge: ", e);
            throwForStatus(null);
        }
    }

    // POST wrapper
    private static CommResult postRequest(Hashtable<String, String> parameters, String url)
            throws IdentityGuardSCException {
        // Used only for the single version retry; it applies the same size cap but sets no
        // cookies, so a retry does not carry the session of the refused request.
        CommResult commResult = null;
        CommRequest commRequest = new CommRequest();
        commRequest.setParameters(parameters);
        commRequest.setURL(url);
        commRequest.setMaximumResponseSize(1000000);
        commResult = SmartCredentialSDK.getCommCallback().post(commRequest);
        return commResult;
    }

    private static boolean parseFacePhiLicense(JSONObject jsonObject) throws JSONException {
    	// Reads the license answer: the result value is text holding a JSON array, and only when
    	// it has exactly one entry is that entry's licensed flag returned. Zero or several entries
    	// give false, and an entry missing the serial number or licensed key throws JSONException
    	// to the caller.
    	boolean isFacePhiEnabled = false;
    	if (jsonObject.has(JSON_FACE_RESULT)) {
        	String resultString = jsonObject.getString(JSON_FACE_RESULT);
        	// Building the array from text throws JSONException when the result value is not array
        	// text.
        	JSONArray jsonResultArray = new JSONArray(resultString);
        	// only a single-entry result is evaluated
       		if (jsonResultArray.length() == 1) {
           		JSONObject jArr = jsonResultArray.getJSONObject(0);
               	String licenseIdentity = jArr.getString(JSON_RESPONSE_SERIALNUMBER);
               	isFacePhiEnabled = jArr.getBoolean(JSON_RESPONSE_FACEPHI_LICENSED);
               	SmartCredentialSDK.logInfo("SmartCredentialSDK", "Identity: "+licenseIdentity + " ;facephi licensed ? "+isFacePhiEnabled);
               	if (jsonObject.has(JSON_RESPONSE_lICENSE_ERROR)) {
               		// The logged message is taken from the single result entry.
               		String errorMessage = jArr.getString(JSON_RESPONSE_lICENSE_ERROR);
               		if (errorMessage != null) {
               			SmartCredentialSDK.logWarning("SmartCredentialSDK", "No facephi License for identity: "+licenseIdentity + " ;Error: "+ errorMessage);
               		}

               	}
           	}
       	}
    	return isFacePhiEnabled;
    }
    
    // Private Helper Methods

    private static SecurityChallenge createChallenge(JSONObject jsonObject, SmartCredential smartCredential) throws JSONException {
        // Builds a POLLED challenge only when both txnid and hashalg are present; otherwise
        // returns null, which the poll methods pass on as no pending challenge.
        SecurityChallenge retval = null;
        if (jsonObject.has("txnid") && jsonObject.has("hashalg")) {
            retval = new SecurityChallenge();
            retval.setChallengeId(jsonObject.getString("txnid"));
            retval.setHashAlgorithm(toDigestAlgorithm(jsonObject.getString("hashalg")));
            retval.setSmartCredential(smartCredential);

            retval.setSecurityChallengeState(SecurityChallengeState.POLLED);
        }
        return retval;
    }

    /**
     * Copies a fetch reply field by field onto the given challenge and returns the same object;
     * absent keys leave earlier values in place. Two keys change the loaded credential instead: id
     * sets its smart credential id, and pinprompt sets its PIN prompt policy and, only together
     * with it, its session timeout. fetchChallenge saves the credential afterwards.
     */
    private SecurityChallenge fillChallengeFields(JSONObject jsonObject, SecurityChallenge retval) throws JSONException {
        if (jsonObject.has("summary")) {
            retval.setSummary(jsonObject.getString("summary"));
        }
        if (jsonObject.has("txnid")) {
            retval.setChallengeId(jsonObject.getString("txnid"));
        }
        if (jsonObject.has("challenge")) {
            retval.setChallenge(jsonObject.getString("challenge"));
        }
        if (jsonObject.has("appname")) {
            retval.setAppName(jsonObject.getString("appname"));
        }
        if (jsonObject.has("digest")) {
            retval.setDigest(jsonObject.getString("digest"));
        }
        if (jsonObject.has("digesthash")) {
            retval.setDigestHashAlgorithm(toDigestAlgorithm(jsonObject.getString("digesthash")));
        }
        if (jsonObject.has("name")) {
            retval.setSmartCredentialName(jsonObject.getString("name"));
        }
        if (jsonObject.has("userid")) {
            retval.setUserId(jsonObject.getString("userid"));
        }
        if (jsonObject.has("id")) {
            smartCredential.setSmartCredentialId(jsonObject.getString("id"));
        }
        if (jsonObject.has("date")) {
            Long date = jsonObject.getLong("date");
            if (date != null) {
                // date is in seconds and Date takes milliseconds, so 90 becomes 90000
                // milliseconds; the product is computed in long arithmetic.
                retval.setDate(new Date(date * 1000));
            }
        }

        //check for altered session prompt policy
        if (jsonObject.has("pinprompt")) {
            String pinPromptPolicy = jsonObject.getString("pinprompt");
            smartCredential.setPinPromptPolicy((pinPromptPolicy.equalsIgnoreCase(PinPromptPolicy.SESSION.toString()))?
                    PinPromptPolicy.SESSION :
                    PinPromptPolicy.TRANSACTION);
            // sessiontimeout is read only inside the pinprompt branch, so a reply with a timeout
            // but no pinprompt leaves the credential's timeout unchanged.
            if (jsonObject.has("sessiontimeout")) {
                smartCredential.setPinPromptTimeout(jsonObject.getInt("sessiontimeout"));
            }
        }

        if (jsonObject.has("hashalg")) {
            // A fetch reply's hashalg replaces the one from the poll, mapped by toDigestAlgorithm.
            retval.setHashAlgorithm(toDigestAlgorithm(jsonObject.getString("hashalg")));
        }

        // Transaction details are a list of {"detail", "value"} pairs
        if (jsonObject.has("transactioninfo")) {
            JSONArray jsonTransactInfo = jsonObject.getJSONArray("transactioninfo");
            if (jsonTransactInfo != null) {
                // Each element must be an object with string detail and value keys, or
                // JSONException stops the fetch; an empty array still sets an empty list, which
                // challengeMode treats as no details.
                Vector<NameValue> detailList = new Vector<NameValue>(jsonTransactInfo.length());
                for (int i = 0; i < jsonTransactInfo.length(); i++) {
                    JSONObject tempObj = jsonTransactInfo.getJSONObject(i);
                    String detail = tempObj.getString("detail");
                    String value = tempObj.getString("value");
                    detailList.addElement(new NameValue(detail, value));
                }
                retval.setTransactionDetails(detailList);
            }
        }
        return retval;
    }

    /**
     * Picks the mode by precedence: any transaction detail makes it TRANSACTION, else a null or
     * empty digest makes it AUTHENTICATION, else SIGNING. For example a reply with a digest and
     * two detail pairs is TRANSACTION, not SIGNING.
     */
    private SecurityChallengeMode challengeMode(SecurityChallenge poll) {
        SecurityChallengeMode retval = SecurityChallengeMode.SIGNING;

        if (poll.getTransactionDetails() != null && poll.getTransactionDetails().size() > 0) {
            // has transaction details
            retval = SecurityChallengeMode.TRANSACTION;
        } else if (poll.getDigest() == null || poll.getDigest().equals("")) {
            retval = SecurityChallengeMode.AUTHENTICATION;
        } else {
            // has a digest to sign
            retval = SecurityChallengeMode.SIGNING;
        }

        return retval;
    }

    /**
     * Signs the server's digest only when the challenge has one and the answer is CONFIRM,
     * returning null otherwise so that no digestsignature is sent. A card failure or JSON error
     * yields empty text rather than an exception.
     */
    private String computeDigestSignature(SecurityChallenge poll, ChallengeResponse response) {
        String digestSignatureBase64 = "";
        if (poll.getDigest() != null && ChallengeResponse.CONFIRM.equals(response)) {
            // The digest text is decoded by ByteArrays.decode into the bytes the card signs.
            byte[] digestSignatureBytes = ByteArrays.decode(poll.getDigest());
            try {
                // The bytes go to signHash, so the card signs them as an already computed hash,
                // using the digest algorithm named in the fetch reply.
                String digestHashJSON = javaScriptCredential.signHash(digestSignatureBytes, poll.getDigestHashAlgorithm().toString());
                JSONObject signResultsJSON = new JSONObject(digestHashJSON);

                if (signResultsJSON.has("status") && signResultsJSON.getInt("status") == 0) {
                    if (signResultsJSON.has("params")) {
                        digestSignatureBytes = ByteCodec.decode(signResultsJSON.getJSONObject("params").getString("data"));
                        digestSignatureBase64 = ByteArrays.encode(digestSignatureBytes, false, 0);
                    }
                }
            } catch (JSONException e) {
                SmartCredentialSDK.logError("SmartCredentialSDK", "Attempt to sign digest failed: ", e);
            }
            return digestSignatureBase64;
        }
        return null;
    }


    // Builds the https transaction poll endpoint from a provider URL
    static String normalizeTxnPollUrl(String url) {
        // Builds the endpoint every server call uses: trim, drop a leading plain http scheme, add
        // the https scheme when absent, then add the txnpoll segment unless the text already ends
        // with it, with or without a slash. Example: srv/base/ gains the https scheme in front and
        // txnpoll at the end, while srv/base/txnpoll/ keeps its trailing slash. Null stays null.
        String retval = url;
        if (retval != null) {
            retval = retval.trim();

            // The scheme checks are case-sensitive and only look at the start of the trimmed text.
            if (retval.startsWith("http://")) {
                retval = retval.substring("http://".length());
            }
            if (!retval.startsWith("https://")) {
                retval = "https://" + retval;
            }
            if (!retval.endsWith("/txnpoll") && !retval.endsWith("/txnpoll/")) {
                if (retval.endsWith("/")) {
                    retval += "txnpoll";
                } else {
                    retval += "/txnpoll";
                }
            }
        }

        return retval;
    }

    /**
     * Turns a failed reply into an exception: the body's status text goes to throwForStatus, and a
     * null body, a body without status or one that fails to parse ends in throwForStatus(null),
     * the general exception. It returns without throwing only when decoding the body as UTF-8
     * reports an unsupported encoding.
     */
    private static void checkResponseStatus(CommResult commResult) throws IdentityGuardSCException {
        String status = null;
        if (commResult.getData() != null) {
            JSONObject jsonResult;
            try {
                jsonResult = (JSONObject) new JSONTokener(new String(commResult.getData(), "UTF-8")).nextValue();
                if (jsonResult.has("status")) {
                    status = jsonResult.getString("status");
                    throwForStatus(status);
                    return;
                }
            } catch (JSONException e) {
                SmartCredentialSDK.logError("SmartCredentialSDK", "Error during identity registration: ", e);
            } catch (UnsupportedEncodingException e) {
                SmartCredentialSDK.logError("SmartCredentialSDK", "Unsupported character encoding.", e);
                return;
            }
        }
        throwForStatus(status);
    }

    /**
     * Matches the name against each algorithm's toString ignoring case; a null or unknown name
     * such as xyz falls through to SHA512.
     */
    private static DigestAlgorithm toDigestAlgorithm(String value) {
        DigestAlgorithm retval = null;

        if (DigestAlgorithm.SHA1.toString().equalsIgnoreCase(value)) {
            retval = DigestAlgorithm.SHA1;
        } else if (DigestAlgorithm.SHA224.toString().equalsIgnoreCase(value)) {
            retval = DigestAlgorithm.SHA224;
        } else if (DigestAlgorithm.SHA256.toString().equalsIgnoreCase(value)) {
            retval = DigestAlgorithm.SHA256;
        } else if (DigestAlgorithm.SHA384.toString().equalsIgnoreCase(value)) {
            retval = DigestAlgorithm.SHA384;
        } else if (DigestAlgorithm.MD5.toString().equalsIgnoreCase(value)) {
            retval = DigestAlgorithm.MD5;
        } else {
            retval = DigestAlgorithm.SHA512;
        }

        return retval;
    }

    // Always throws: a specific exception for a known status, a general one otherwise.
    private static void throwForStatus(String status) throws IdentityGuardSCException {
        // Statuses are matched exactly, case included; RETRY_LATER and OUT_OF_SERVICE both map to
        // ServerUnavailableException, and null or any unlisted text, such as a version complaint,
        // becomes the general exception with a fixed message.
        if (status != null && status.equals("REGPW_EXPIRED")) {
            throw new RegPasswordExpiredException();
        }
        if (status != null && status.equals("REGPW_INVALID")) {
            throw new RegPasswordInvalidException();
        }
        if (status != null && status.equals("TRANSACTION_EXPIRED")) {
            throw new SecurityChallengeExpiredException();
        }
        if (status != null && status.equals("RETRY_LATER")) {
            throw new ServerUnavailableException();
        }
        if (status != null && status.equals("OUT_OF_SERVICE")) {
            throw new ServerUnavailableException();
        }
        if (status != null && status.equals("UNAUTHORIZED")) {
            throw new UnauthorizedException();
        }
        if (status != null && status.equals("INVALID_CERTIFICATE")) {
            throw new CertificateInvalidException();
        }
        if (status != null && status.equals("ENCODE_FAILURE")) {
            throw new EncodingFailureException();
        }
        if (status != null && status.equals("INVALID_TRANSACTION")) {
            throw new SecurityChallengeInvalidException();
        }
        throw new IdentityGuardSCException("Unknown error status returned from server.");
    }


	/**
	 * Checks a PIN against the card after selecting the PIV application; it returns true on status
	 * 0 and otherwise throws, never returning false. A failure with params.retries throws
	 * PinInvalidException with the count left, and other failures or unparsable answers throw the
	 * general exception.
	 */
	public boolean verifyPin(String pin) throws IdentityGuardSCException {
		// Surrounding whitespace is removed before the card sees the PIN; a null pin throws
		// NullPointerException here.
		pin = pin.trim();
		// Select the PIV application before verifying
		javaScriptCredential.selectPiv();
		
		String result = javaScriptCredential.verifyPin(pin);
		
		try {
			JSONObject resultJson = new JSONObject(result);
			if(!resultJson.has("status"))
			{
				throw new IdentityGuardSCException("An internal error occurred while processing the verifyPin command.");
			}
			else if(resultJson.getInt("status") !=0)
			{
				if(!resultJson.has("params"))
				{
					throw new IdentityGuardSCException("An internal error occurred while processing the verifyPin command." );
				}
				JSONObject params=resultJson.getJSONObject("params");
				if(params.has("retries"))
				{
					int retries=params.getInt("retries");
					throw new PinInvalidException(retries);
				}
				else
				{
					throw new IdentityGuardSCException("An internal error occurred while processing the verifyPin command." );
				}
			}
			else
			{
				//verification succeeded
				return true;
			}
			
		}
		catch(JSONException e)
		{
			SmartCredentialSDK.logError("SmartCredentialSDK", "Error parsing verify PIN result: ", e);
			throw new IdentityGuardSCException("An internal JSON parsing error occurred.  " + e.toString());
		}


	}


	/**
	 * Same flow as verifyPin for the card's global PIN, given here as a PUK code; a wrong code
	 * also raises PinInvalidException with the remaining tries, and the error texts still name the
	 * verifyPin command.
	 */
	public boolean verifyGlobalPin(String pukCode) throws IdentityGuardSCException {
		// Surrounding whitespace is removed before the card sees the code; a null code throws
		// NullPointerException here.
		pukCode = pukCode.trim();
		// Select the PIV application before verifying
		javaScriptCredential.selectPiv();

		String result = javaScriptCredential.verifyGlobalPin(pukCode);

		try {
			JSONObject resultJson = new JSONObject(result);
			if(!resultJson.has("status"))
			{
				throw new IdentityGuardSCException("An internal error occurred while processing the verifyPin command.");
			}
			else if(resultJson.getInt("status") !=0)
			{
				if(!resultJson.has("params"))
				{
					throw new IdentityGuardSCException("An internal error occurred while processing the verifyPin command." );
				}
				JSONObject params=resultJson.getJSONObject("params");
				if(params.has("retries"))
				{
					int retries=params.getInt("retries");
					throw new PinInvalidException(retries);
				}
				else
				{
					throw new IdentityGuardSCException("An internal error occurred while processing the verifyPin command." );
				}
			}
			else
			{
				//verification succeeded
				return true;
			}

		}
		catch(JSONException e)
		{
			SmartCredentialSDK.logError("SmartCredentialSDK", "Error parsing verify PIN result: ", e);
			throw new IdentityGuardSCException("An internal JSON parsing error occurred.  " + e.toString());
		}
	}
}
