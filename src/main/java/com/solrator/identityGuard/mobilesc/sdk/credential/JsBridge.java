package com.solrator.identityGuard.mobilesc.sdk.credential;

import android.os.Looper;
import android.util.Log;
import android.webkit.JavascriptInterface;

import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.solrator.identityGuard.mobilesc.sdk.DigestAlgorithm;
import com.solrator.identityGuard.mobilesc.sdk.util.SdkLog;

/**
 * This bridge provides communication between the JavaScript Entrust Smart Credential and the
 * Java or native platform architecture.
 */
public class JsBridge
{

    /**
     * Associated javascript Entrust Smart Credential instance.
     */
    final JavaScriptCredential host;

    /**
     * The virtual smart card that the javascript Entrust Smart Credential is associated with.
     */
    VirtualSmartCard card;

    /**
     * Creates a {@link JsBridge}.
     *
     * @param host Associated javascript Entrust Smart Credential instance.
     */
    public JsBridge(final JavaScriptCredential host) {
        this.host = host;
    }

    /**
     * Evaluates the script in the JavaScript environment. The method can be invoked from any
     * thread.
     *
     * @param script The script to be run in the JavaScript environment.
     */
    final void evaluateScript(final String script) {
        // The prefix makes loadUrl run the text as script rather than navigate.
        final String escapedScript = "javascript:" + script;
        // WebView calls must run on the main thread, so calls from other threads are posted to the
        // main handler.
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            SdkLog.info("JavaScriptSC", "Invoking JS from main event thread");
            host.webView.loadUrl(escapedScript);
        } else {
            host.mainHandler.post(new PostScriptTask(this, escapedScript));
        }
    }

    /**
     * Provide JavaScript Smart Credential with state required to function. Inject the state into
     * the JavaScript environment.
     *
     * @param card The card to load the state from.
     * @param reload True if this is the second or subsequent load for the Smart Credential instance
     *               and false otherwise.
     */
    public void loadState(VirtualSmartCard card, boolean reload) {
        // Reloading the same card skips re-injecting state and only marks the page loaded.
        if (reload && this.card == card) {
            host.pageLoaded.set(true);
            return;
        }
        // The card is stored before the null check, so a null card clears the previous one.
        this.card = card;
        if (card == null) {
            SdkLog.error("JavaScriptSC", "Virtual Smart Card is null.");
            return;
        }
        SdkLog.info("JavaScriptSC", "Retrieving state information.");
        final String jsState = card.getStateJson();
        if (jsState != null && jsState.length() > 0) {
            SdkLog.info("JavaScriptSC", "Loaded jsState of length: " + jsState.length());
            // Only double quotes are escaped, because the state is placed inside a double-quoted
            // JS string literal.
            final String escapedState = jsState.replace("\"", "\\\"");
            // A first load initialises the decryptor with the state; a reload passes it to
            // loadIdentity.
            evaluateScript(
                reload ? "SmartcardToolkit.loadIdentity(\"" + escapedState + "\")" :
                "JSDecryptor.init(\"0a9c6929d4c686579867bc47\", \"" + escapedState + "\", \"WARN\")"
            );
        } else {
            // Neither script runs here, so the page is not marked loaded.
            SdkLog.error("JavaScriptSC", "No state for JavaScript Smart Credential!");
        }
    }

    /**
     * Computes the CMAC of the given {@code data} using the encypherment key specified by the given
     * {@code keyHandle}.
     *
     * @param keyHandle The handle for the symmetric key to use for CMAC operation.
     * @param cipher The cipher algorithm to use with the CMAC operation.
     * @param dataHex The data to run through the CMAC operation.
     * @param additionalDataHex Additional data to run through the CMAC operation.
     */
    @JavascriptInterface
    public void cmac(
        final String keyHandle,
        final String cipher,
        final String dataHex,
        final String additionalDataHex
    ) {
        // Called from JavaScript on a WebView binder thread, not the main thread; the result
        // returns through evaluateScript.
        SdkLog.info("JavaScriptSC", "cmac invoked");
        final byte[] data = ByteCodec.hexToBytes(dataHex);
        final byte[] additionalData = ByteCodec.hexToBytes(additionalDataHex);
        final JSONObject response = new JSONObject();
        try {
            // Throws if no card has been loaded, since card is not null-checked.
            final byte[] cmacData = card.cmacData(
                keyHandle,
                cipher,
                data,
                additionalData
            );
            // A null result becomes success false so the JS callback still fires.
            if (cmacData != null) {
                response.put("success", true);
                response.put("data", /* byte array as json array */ ByteCodec.toJsonArray(cmacData));
            } else {
                response.put("success", false);
            }
            // The JSON is escaped and passed as a string literal; the event name must match the JS
            // listener.
            evaluateScript(
                "EntrustSC.triggerEventCallback(\"SCCrypto:cmac\", \"" +
                    response.toString().replace("\"", "\\\"") +
                "\")");
        } catch (final JSONException e) {
            // On JSONException no callback is sent, so the JS caller receives no event.
            SdkLog.error("JavaScriptSC", "Caught JSONException in cmac: " + e.getMessage());
        }
    }

    /**
     * Decrypts the data in {@code dataHex} using the decryption key specified by the given
     * {@code keyHandle}
     *
     * @param keyHandle The handle for the private key to use to perform the decryption operation.
     * @param cipher The cipher algorithm to use with the decryption operation.
     * @param dataHex The data to decrypt.
     */
    @JavascriptInterface
    public void decrypt(final String keyHandle, final String cipher, final String dataHex) {
        // Same request and response pattern as cmac, with no additional data.
        final byte[] data = ByteCodec.hexToBytes(dataHex);
        final JSONObject response = new JSONObject();
        try {
            final byte[] deData = card.decryptData(
                keyHandle,
                cipher,
                data
            );
            if (deData != null) {
                response.put("success", true);
                response.put("data", /* byte array as json array */ ByteCodec.toJsonArray(deData));
            } else {
                response.put("success", false);
            }
            // The event name "SCCrypto:decrypt" must match the JS listener.
            evaluateScript(
                "EntrustSC.triggerEventCallback(\"SCCrypto:decrypt\", \"" +
                    response.toString().replace("\"", "\\\"") +
                "\")");
        } catch (final JSONException e) {
            SdkLog.error("JavaScriptSC", "Caught JSONException in decrypt: " + e.getMessage());
        }
    }

    /**
     * Decrypts the data in {@code dataHex} using the decryption key specified by the given
     * {@code keyHandle}.
     *
     * @param keyHandle The handle for the private key to use to perform the decryption operation.
     * @param cipher The cipher algorithm to use with the decryption operation.
     * @param dataHex Data to decrypt using the key from {@code keyHandle}.
     * @param ivHex The initialization vector (IV) for the decryption operation.
     */
    @JavascriptInterface
    public void decryptIv(
        final String keyHandle,
        final String cipher,
        final String dataHex,
        final String ivHex
    ) {
        // Both the data and the IV are hex strings decoded before the call.
        final byte[] data = ByteCodec.hexToBytes(dataHex);
        final byte[] iv = ByteCodec.hexToBytes(ivHex);
        final JSONObject response = new JSONObject();
        try {
            final byte[] deData = card.decryptDataIv(
                keyHandle,
                cipher,
                data,
                iv
            );
            if (deData != null) {
                response.put("success", true);
                response.put("data", /* byte array as json array */ ByteCodec.toJsonArray(deData));
            } else {
                response.put("success", false);
            }
            // The event name "SCCrypto:decryptIv" must match the JS listener.
            evaluateScript(
                "EntrustSC.triggerEventCallback(\"SCCrypto:decryptIv\", \"" +
                    response.toString().replace("\"", "\\\"") +
                "\")");
        } catch (final JSONException e) {
            SdkLog.error("JavaScriptSC", "Caught JSONException in decryptIv: " + e.getMessage());
        }
    }

    /**
     * Encrypts the data in {@code dataHex} using the encryption key specified by the given
     * {@code keyHandle}
     *
     * @param keyHandle The handle for the private key to use to perform the encryption operation.
     * @param cipher The cipher algorithm to use with the encryption operation.
     * @param dataHex The data to encrypt.
     */
    @JavascriptInterface
    public void encrypt(final String keyHandle, final String cipher, final String dataHex) {
        // Same request and response pattern as decrypt, calling encryptData.
        final byte[] data = ByteCodec.hexToBytes(dataHex);
        final JSONObject response = new JSONObject();
        try {
            final byte[] enData = card.encryptData(
                keyHandle,
                cipher,
                data
            );
            if (enData != null) {
                response.put("success", true);
                response.put("data", /* byte array as json array */ ByteCodec.toJsonArray(enData));
            } else {
                response.put("success", false);
            }
            // The event name "SCCrypto:encrypt" must match the JS listener.
            evaluateScript(
                "EntrustSC.triggerEventCallback(\"SCCrypto:encrypt\", \"" +
                    response.toString().replace("\"", "\\\"") +
                "\")");
        } catch (final JSONException e) {
            SdkLog.error("JavaScriptSC", "Caught JSONException in encrypt: " + e.getMessage());
        }
    }

    /**
     * Encrypts the data in {@code dataHex} using the encryption key specified by the given
     * {@code keyHandle}.
     *
     * @param keyHandle The handle for the private key to use to perform the encryption operation.
     * @param cipher The cipher algorithm to use with the encryption operation.
     * @param dataHex Data to encrypt using the key from {@code keyHandle}.
     * @param ivHex The initialization vector (IV) for the encryption operation.
     */
    @JavascriptInterface
    public void encryptIv(
        final String keyHandle,
        final String cipher,
        final String dataHex,
        final String ivHex
    ) {
        // Same pattern as decryptIv, calling encryptDataIv.
        final byte[] data = ByteCodec.hexToBytes(dataHex);
        final byte[] iv = ByteCodec.hexToBytes(ivHex);
        final JSONObject response = new JSONObject();
        try {
            final byte[] enData = card.encryptDataIv(
                keyHandle,
                cipher,
                data,
                iv
            );
            if (enData != null) {
                response.put("success", true);
                response.put("data", /* byte array as json array */ ByteCodec.toJsonArray(enData));
            } else {
                response.put("success", false);
            }
            evaluateScript(
                "EntrustSC.triggerEventCallback(\"SCCrypto:encryptIv\", \"" +
                    response.toString().replace("\"", "\\\"") +
                "\")");
        } catch (final JSONException e) {
            // The log names "encrypt" although this is encryptIv.
            SdkLog.error("JavaScriptSC", "Caught JSONException in encrypt: " + e.getMessage());
        }
    }

    /**
     * Generates an asymmetric (public/private) key pair and associates it with a handle.
     *
     * Implements {@code SCCrypto.genKeyPair(callback)}.
     *
     * @param keyHandle The handle/identifier to associate the key with.
     * @param keySize The key size.
     * @param keyParams Additional key generation parameters.
     */
    @JavascriptInterface
    public void genKeyPair(final String keyHandle, final int keySize, final String keyParams) {
        SdkLog.info("JavaScriptSC", "genKeyPair invoked");
        // The handle returned by the card may differ from the one requested; the returned one is
        // reported.
        final String handle = card.putKeyBytes(keyHandle, keySize, ByteCodec.hexToBytes(keyParams));
        final PublicKey publicKey = card.getPublicKey(handle);
        final JSONObject response = new JSONObject();
        try {
            response.put("success", true);
            response.put("handle", handle);
            // Modulus and exponent are sent only for RSA keys; other algorithms get success and
            // handle only.
            if (publicKey.getAlgorithm().equals("RSA")) {
                final RSAPublicKey rsaKey = (RSAPublicKey) publicKey;
                // BigInteger.toByteArray is two's complement, so the value may carry a leading
                // zero byte, for example a 2048-bit modulus gives 257 bytes.
                response.put(
                    "modulus",
                    ByteCodec.toJsonArray(rsaKey.getModulus().toByteArray())
                );
                response.put(
                    "exponent",
                    ByteCodec.toJsonArray(rsaKey.getPublicExponent().toByteArray())
                );
            }
            evaluateScript(
                "EntrustSC.triggerEventCallback(\"SCCrypto:genKeyPair\", \"" +
                    response.toString().replace("\"", "\\\"") +
                "\")");
        } catch (final JSONException e) {
            SdkLog.error("JavaScriptSC", "Caught JSONException in genKeyPair: " + e.getMessage());
        }
    }

    /**
     * Returns the data stored by Entrust Smart Credential.
     *
     * Implements {@code SCStorage.getData(callback)}.
     *
     * @param data The identifier for the piece of data to return from storage.
     */
    @JavascriptInterface
    public void getData(final String data) {
        // The card lookup runs before the try, so a failure here sends no callback.
        final JSONArray dataJson = ByteCodec.toJsonArray(card.getData(data));
        final JSONObject response = new JSONObject();
        try {
            response.put("success", true);
            response.put("data", dataJson);
            evaluateScript(
                "EntrustSC.triggerEventCallback(\"SCStorage:getData\", \"" +
                    response.toString().replace("\"", "\\\"") +
                "\")");
        } catch (final JSONException e) {
            SdkLog.error("JavaScriptSC", "Caught JSONException in getData: " + e.getMessage());
        }
    }

    /**
     * Computes the digest (hash) of the value of {@code dataString}.
     *
     * If {@code isRawText} is true, the {@code dataString} is assumed to hold UTF-8 encoded
     * characters. Otherwise, if {@code false}, the {@code dataString} is assumed to hold a
     * hexadecimal-encoded string that should be converted to the binary equivalent before
     * computing the digest.
     *
     * @param algorithm   The digest algorithm to compute the digest.
     * @param dataString  The text to compute the digest.
     * @param isRawText   True/False indicating whether {@code dataString} holds raw text or a
     *                    hexadecimal-encoded string.
     * @throws JSONException Thrown if the failure response cannot be built.
     */
    @JavascriptInterface
    public void hash(
        final String algorithm,
        final String dataString,
        final boolean isRawText
    ) throws JSONException {
        // Unlike the other methods, every path here sends a callback, including failures.
        final JSONObject response = new JSONObject();
        SdkLog.info("JavaScriptSC", "hash invoked");
        try {
            final byte[] data;
            if (isRawText)
            {
                final String text;
                // Surrounding double quotes are stripped, so "\"abc\"" hashes as abc. An empty
                // string makes charAt(0) throw, which is caught below as a failure.
                if ((dataString.charAt(0) == '\"') && (dataString.charAt(dataString.length() - 1) == '\"')) {
                    text = dataString.substring(1, dataString.length() - 1);
                } else {
                    text = dataString;
                }
                data = text.getBytes("UTF-8");
            } else {
                data = ByteCodec.hexToBytes(dataString);
            }
            MessageDigest messageDigest = null;
            // Names are matched without regard to case, but the enum's own spelling is passed to
            // getInstance.
            if (algorithm.equalsIgnoreCase(DigestAlgorithm.SHA1.toString())) {
                messageDigest = MessageDigest.getInstance(DigestAlgorithm.SHA1.toString());
            } else if (algorithm.equalsIgnoreCase(DigestAlgorithm.SHA224.toString())) {
                messageDigest = MessageDigest.getInstance(DigestAlgorithm.SHA224.toString());
            } else if (algorithm.equalsIgnoreCase(DigestAlgorithm.SHA256.toString())) {
                messageDigest = MessageDigest.getInstance(DigestAlgorithm.SHA256.toString());
            } else if (algorithm.equalsIgnoreCase(DigestAlgorithm.SHA384.toString())) {
                messageDigest = MessageDigest.getInstance(DigestAlgorithm.SHA384.toString());
            } else if (algorithm.equalsIgnoreCase(DigestAlgorithm.SHA512.toString())) {
                messageDigest = MessageDigest.getInstance(DigestAlgorithm.SHA512.toString());
            } else if (algorithm.equalsIgnoreCase(DigestAlgorithm.MD5.toString())) {
                messageDigest = MessageDigest.getInstance(DigestAlgorithm.MD5.toString());
            } else {
                // Unknown algorithms leave messageDigest null, so only this failure response is
                // sent.
                response.put("success", false);
                logError("Invalid hash algorithm: " + algorithm);
            }
            // Ready to perform the hash computation.
            if (messageDigest != null) {
                messageDigest.update(data);
                final byte[] digest = messageDigest.digest();
                if (digest != null) {
                    final JSONArray digestJson = ByteCodec.toJsonArray(digest);
                    response.put("success", true);
                    response.put("data", digestJson);
                } else {
                    response.put("success", false);
                }
            }
        } catch (final Exception e) {
            // logError accepts param of type String not Throwable
            logError("Caught exception in AndroidSC.hash() with message: " + e.getMessage());
            // This put sits outside the try and can throw JSONException to the JS caller, as the
            // method declares.
            response.put("success", false);
        }
        evaluateScript(
            "EntrustSC.triggerEventCallback(\"SCCrypto:hash\", \"" +
                response.toString().replace("\"", "\\\"") +
            "\")");
    }

    /**
     * Computes the HMAC digest for {@code dataHex} using the HMAC key from {@code keyHandle}.
     *
     * @param keyHandle The handle for the HMAC key to use during the HMAC operation.
     * @param algorithm The algorithm to use in the HMAC operation.
     * @param dataHex The data to take the HMAC digest in hexadecimal notation.
     * @param additionalDataHex Additional data to take the HMAC digest in hexadecimal notation.
     */
    @JavascriptInterface
    public void hmac(
        final String keyHandle,
        final String algorithm,
        final String dataHex,
        final String additionalDataHex
    ) {
        SdkLog.info("JavaScriptSC", "hmac invoked.");
        final byte[] data = ByteCodec.hexToBytes(dataHex);
        final byte[] additionalData = ByteCodec.hexToBytes(additionalDataHex);
        final JSONObject response = new JSONObject();
        try {
            // Same response pattern as cmac, with an algorithm name in place of a cipher.
            final byte[] hmacData = card.hmacData(
                keyHandle,
                algorithm,
                data,
                additionalData
            );
            if (hmacData != null) {
                final JSONArray dataArray = ByteCodec.toJsonArray(hmacData);
                response.put("success", true);
                response.put("data", dataArray);
            } else {
                response.put("success", false);
            }
            evaluateScript(
                "EntrustSC.triggerEventCallback(\"SCCrypto:hmac\", \"" +
                    response.toString().replace("\"", "\\\"") +
                "\")");
        } catch (JSONException e) {
            // This method logs the whole exception, not just its message.
            SdkLog.error("JavaScriptSC", "Caught JSONException in hmac:", e);
        }
    }

    /**
     * Imports the key pair given as {@code keyJson} and associates it with a handle.
     *
     * @param keyHandle The handle for the key.
     * @param keySize The key size.
     * @param keyJson The asymmetric keys as a JSON array to import.
     */
    @JavascriptInterface
    public void importKeyPair(final String keyHandle, final int keySize, final String keyJson) {
        SdkLog.info("JavaScriptSC", "importKeyPair invoked");
        try {
            // A malformed keyJson lands in the catch below, so no callback is sent.
            final JSONArray keyParams = new JSONArray(keyJson);
            final String handle = card.putKeyJson(keyHandle, keySize, keyParams);
            final JSONObject response = new JSONObject();
            response.put("success", true);
            response.put("handle", handle);
            evaluateScript(
                "EntrustSC.triggerEventCallback(\"SCCrypto:importKeyPair\", \"" +
                    response.toString().replace("\"", "\\\"") +
                "\")");
        } catch (final JSONException e) {
            SdkLog.error(
                "JavaScriptSC",
                "Caught JSONException in importKeyPair: " + e.getMessage()
            );
        }
    }

    /**
     * Logs the error message through the SDK logger.
     *
     * @param message The error message to log.
     */
    @JavascriptInterface
    public void logError(final String message) {
        // Messages are tagged "JS ->" to show they came from the JavaScript side.
        SdkLog.error("JavaScriptSC", "JS -> " + message);
    }

    /**
     * Logs the information message through the SDK logger.
     *
     * @param message The information message to log.
     */
    @JavascriptInterface
    public void logInfo(final String message) {
        SdkLog.info("JavaScriptSC", "JS -> " + message);
    }

    /**
     * Logs the warning message through the SDK logger.
     *
     * @param message The warning message to log.
     */
    @JavascriptInterface
    public void logWarning(final String message) {
        SdkLog.warning("JavaScriptSC", "JS -> " + message);
    }

    /**
     * Performs the mac3Ot3DESRetail operation with the key from {@code keyHandle}.
     *
     * @param keyHandle The handle for the key to use to perform the mac3Ot3DESRetail operation.
     * @param clearText The data to mac3Ot3DESRetail.
     * @param additionalData Additional data to mac3Ot3DESRetail.
     */
    @JavascriptInterface
    public void mac3Ot3DESRetail(String keyHandle, String clearText, String additionalData) {
        // No null check here: the result is always reported as success.
        final byte[] decryptedBytes = card.mac3Ot3DESRetail(keyHandle, ByteCodec.hexToBytes(clearText), ByteCodec.hexToBytes(additionalData));
        final JSONArray dataJson = ByteCodec.toJsonArray(decryptedBytes);
        final JSONObject response = new JSONObject();
        try {
            response.put("success", true);
            response.put("data", dataJson);
            evaluateScript(
                "EntrustSC.triggerEventCallback(\"SCCrypto:mac3Ot3DESRetail\", \"" +
                    response.toString().replace("\"", "\\\"") +
                "\")");
        } catch (final JSONException e) {
            SdkLog.error(
                "JavaScriptSC",
                "Caught JSONException in mac3Ot3DESRetail: " + e.getMessage()
            );
        }
    }

    /**
     * Performs the mac3Ot3TDES operation with the key from {@code keyHandle}.
     *
     * @param keyHandle The handle for the key to use to perform the mac operation.
     * @param clearText The data to mac3Ot3TDES.
     */
    @JavascriptInterface
    public void mac3Ot3TDES(String keyHandle, String clearText) {
        // Same pattern as mac3Ot3DESRetail without additional data.
        final byte[] data = ByteCodec.hexToBytes(clearText);
        final byte[] decryptedBytes = card.mac3Ot3TDES(keyHandle, data);
        final JSONArray dataJson = ByteCodec.toJsonArray(decryptedBytes);
        final JSONObject response = new JSONObject();
        try {
            response.put("success", true);
            response.put("data", dataJson);
            evaluateScript(
                "EntrustSC.triggerEventCallback(\"SCCrypto:mac3Ot3TDES\", \"" +
                    response.toString().replace("\"", "\\\"") +
                "\")");
        } catch (final JSONException e) {
            SdkLog.error(
                "JavaScriptSC",
                "Caught JSONException in mac3Ot3TDES: " + e.getMessage()
            );
        }
    }

    /**
     * Invoked by JS Entrust Smart Credential when it is loaded.
     */
    @JavascriptInterface
    public void notifyComplete() {
        // Wakes a thread waiting on the host monitor for the page to finish loading; the flag is
        // set before notify so a waiter that checks it sees the change.
        synchronized (host) {
            host.pageLoaded.set(true);
            host.notify();
        }
    }

    /**
     * Implements {@code SCStorage.putData(data, callback)}.
     *
     * @param dataHex The data to be added to storage in hexadecimal notation.
     */
    @JavascriptInterface
    public void putData(final String dataHex) {
        final byte[] data = ByteCodec.hexToBytes(dataHex);
        // Reports the handle the card assigns so JS can later fetch or remove the data.
        final String handle = card.putData(data);
        final JSONObject response = new JSONObject();
        try {
            response.put("success", true);
            response.put("handle", handle);
            evaluateScript(
                "EntrustSC.triggerEventCallback(\"SCStorage:putData\", \"" +
                    response.toString().replace("\"", "\\\"") +
                "\")");
        } catch (final JSONException e) {
            SdkLog.error("JavaScriptSC", "Caught JSONException in putData: " + e.getMessage());
        }
    }

    /**
     * Associates the given {@code secretKeyHex} with a secret key handle.
     *
     * Implements {@code SCCrypto.putSymmetricKey(callback, secretKeyHex)}.
     *
     * @param secretKeyHex The secret key as a hexadecimal-encoded value.
     */
    @JavascriptInterface
    public void putSymmetricKey(final String secretKeyHex) {
        SdkLog.info("JavaScriptSC", "putSymmetricKey invoked");
        // The raw key bytes go to the card; only the handle goes back to JS.
        final String handle = card.putKeyRaw(ByteCodec.hexToBytes(secretKeyHex));
        final JSONObject response = new JSONObject();
        try {
            response.put("success", true);
            response.put("handle", handle);
            evaluateScript(
                "EntrustSC.triggerEventCallback(\"SCCrypto:putSymmetricKey\", \"" +
                    response.toString().replace("\"", "\\\"") +
                "\")");
        } catch (final JSONException e) {
            SdkLog.error(
                "JavaScriptSC",
                "Caught JSONException in putSymmetricKey: " + e.getMessage()
            );
        }
    }

    /**
     * Implements {@code SCCrypto.randomBytes(callback, size)}.
     *
     * @param size The length of the byte array to return.
     */
    @JavascriptInterface
    public void randomBytes(final int size) {
        // A negative size throws NegativeArraySizeException before any callback; zero gives an
        // empty array.
        final byte[] randomBytes = new byte[size];
        card.fillRandom(randomBytes, 0, size);
        final JSONArray dataJson = ByteCodec.toJsonArray(randomBytes);
        final JSONObject response = new JSONObject();
        try {
            response.put("success", true);
            response.put("data", dataJson);
            evaluateScript(
                "EntrustSC.triggerEventCallback(\"SCCrypto:randomBytes\", \"" +
                    response.toString().replace("\"", "\\\"") +
                "\")");
        } catch (final JSONException e) {
            SdkLog.error(
                "JavaScriptSC",
                "Caught JSONException in randomBytes: " + e.getMessage()
            );
        }
    }

    /**
     * Removes the data stored in storage.
     *
     * @param data The identifier for the piece of data to removing from storage.
     */
    @JavascriptInterface
    public void removeData(final String data) {
        // No callback is sent for this request.
        card.removeData(data);
    }

    /**
     * Handles a request to remove the asymmetric keys with the given handle.
     *
     * @param keyHandle The handle of the asymmetric keys to be removed.
     */
    @JavascriptInterface
    public void removeKeyPair(String keyHandle) {
        SdkLog.info("JavaScriptSC", "removeKeyPair invoked");
        // Only hasKey is called; its result is ignored and no callback is sent.
        card.hasKey(keyHandle);
    }

    /**
     * Handles a request to remove the symmetric key handle from key storage.
     *
     * @param keyHandle The handle to remove.
     */
    @JavascriptInterface
    public void removeSymmetricKey(String keyHandle) {
        SdkLog.info("JavaScriptSC", "removeSymmetricKey invoked");
        // Calls hasPrivateKey and ignores its result, then always reports success.
        card.hasPrivateKey(keyHandle);
        final JSONObject response = new JSONObject();
        try {
            response.put("success", true);
            evaluateScript(
                "EntrustSC.triggerEventCallback(\"SCCrypto:removeSymmetricKey\", \"" +
                    response.toString().replace("\"", "\\\"") +
                "\")");
        } catch (final JSONException e) {
            SdkLog.error(
                "JavaScriptSC",
                "Caught JSONException in removeSymmetricKey: " + e.getMessage()
            );
        }
    }

    /**
     * Invoked by JavaScript Entrust Smart Credential in automatic reset procedure.
     *
     * @param result True/False indicating reset procedure result.
     */
    @JavascriptInterface
    public void resetCardComplete(final String result) {
        // The waiting thread reads resetResult after being woken on the host monitor.
        synchronized (host) {
            host.resetResult = result;
            host.notify();
        }
    }

    /**
     * Persists the state JSON from JavaScript into the card; failures are logged and not reported
     * back.
     */
    @JavascriptInterface
    public void saveState(String state)
    {
        try
        {
            card.saveState(state);
        }
        catch (Exception e)
        {
            SdkLog.error("JavaScriptSC", "Failure while saving state: " + e.toString() + " -> " + Log.getStackTraceString(e));
        }
    }

    /**
     * Sets the transceive result from the JavaScript Entrust Smart Credential and notifies the
     * threads waiting on the current monitor.
     *
     * @param dataHex The response data in hexadecimal notation.
     */
    @JavascriptInterface
    public void sendResponse(final String dataHex) {
        synchronized (host) {
            // The response is stored before notify so the thread waiting for the transceive result
            // sees it on waking.
            host.transceiveResult = ByteCodec.hexToBytes(dataHex);
            host.notify();
        }
    }

    /**
     * Sets the result of the toolkit command request and notifies the threads waiting on
     * the current monitor.
     *
     * @param result A string representation of the JSON response from the javascript Smart
     *               Credential.
     */
    @JavascriptInterface
    public void sendToolkitResponse(final String result) {
        synchronized (host) {
            // The result is stored under the host lock before waking the waiting toolkit caller.
            host.toolkitResult = result;
            host.notify();
        }
    }

    /**
     * Computes the digital signature of {@code dataHex} using the signature key from
     * {@code keyHandle}.
     *
     * @param keyHandle The signature key for the signature operation.
     * @param algorithm The algorithm to use for the signature operation.
     * @param dataHex The data to sign.
     */
    @JavascriptInterface
    public void sign(final String keyHandle, final String algorithm, final String dataHex) {
        SdkLog.info("JavaScriptSC", "sign invoked");
        final byte[] data = ByteCodec.hexToBytes(dataHex);
        // Signing goes through decryptData with the key handle and algorithm; the result is
        // reported as success without a null check.
        final byte[] signature = card.decryptData(keyHandle, algorithm, data);
        final JSONArray dataJson = ByteCodec.toJsonArray(signature);
        final JSONObject response = new JSONObject();
        try {
            response.put("success", true);
            response.put("data", dataJson);
            evaluateScript(
                "EntrustSC.triggerEventCallback(\"SCCrypto:sign\", \"" +
                    response.toString().replace("\"", "\\\"") +
                "\")");
        } catch (final JSONException e) {
            SdkLog.error("JavaScriptSC", "Caught JSONException in sign: " + e.getMessage());
        }
    }

}
