/*
 * Stand-in for the virtual card page (assets www/androidsc.html, missing from the tree) and for
 * the browser engine that runs it (Robolectric's WebView runs no script). The card is what no
 * served package gives, so this is a plain replacement behind JsBridge's contract: a WebView whose
 * loadUrl answers the page's script calls (JSDecryptor.init, SmartcardToolkit.*, EntrustSC.*) in
 * Java. It holds a PIV card application (SELECT, VERIFY, CHANGE REFERENCE DATA, RESET RETRY
 * COUNTER, GENERATE ASYMMETRIC KEY PAIR, PUT DATA, GET DATA, GENERAL AUTHENTICATE) and uses the
 * bridge's Android.* callbacks for key generation, storage, hashing, signing and saving its state,
 * in the state layout VirtualSmartCard reads. No secure channel, PIN unblock or global PIN.
 */
package com.solrator.identityGuard.mobilesc.sdk.credential;

import android.content.Context;
import android.util.Base64;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CardPageWebView extends WebView {

    private static final String PAGE = "file:///android_asset/www/androidsc.html";
    private static final byte[] PIV_AID = {(byte) 0xa0, 0x00, 0x00, 0x03, 0x08, 0x00, 0x00, 0x10, 0x00, 0x01, 0x00};
    private static final byte[] DEFAULT_PUK = "12345678".getBytes();
    private static final int SW_OK = 0x9000;

    private JsBridge bridge;
    private JSONObject state = new JSONObject();
    private boolean selected;
    private boolean pinVerified;
    private JSONObject lastEvent;

    public CardPageWebView(Context context) {
        super(context);
    }

    /**
     * Besides exposing the object to the page, as a real WebView does, this keeps the object named
     * Android as the bridge that every later answer goes to. It must be added before the first
     * loadUrl, or the bridge is still null there.
     */
    @Override
    public void addJavascriptInterface(Object object, String name) {
        super.addJavascriptInterface(object, name);
        if ("Android".equals(name)) {
            bridge = (JsBridge) object;
        }
    }

    /**
     * A real WebView loads the page and runs a javascript: URL as script inside it. Here the page
     * URL only reports completion at once, a javascript: URL is parsed and answered in Java, and
     * any other URL does nothing beyond the base call.
     */
    @Override
    public void loadUrl(String url) {
        super.loadUrl(url);
        if (PAGE.equals(url)) {
            bridge.notifyComplete();
        } else if (url.startsWith("javascript:")) {
            try {
                run(url.substring("javascript:".length()).trim());
            } catch (JSONException e) {
                bridge.logError("Card page script failed: " + e.getMessage());
            }
        }
    }

    private void run(String script) throws JSONException {
        int open = script.indexOf('(');
        if (open < 0 || script.startsWith("EntrustSC.getSession(")) {
            return; // property assignments (FIPS flag, connection type) need no answer here
        }
        String function = script.substring(0, open).trim();
        // Arguments must be JSON literals, because the text between the first opening and the last
        // closing parenthesis is read as a JSON array instead of being evaluated. An expression
        // such as a variable name throws JSONException, which loadUrl logs.
        JSONArray args = new JSONArray("[" + script.substring(open + 1, script.lastIndexOf(')')) + "]");
        switch (function) {
            case "JSDecryptor.init":
                loadState(args.getString(1));
                break;
            case "SmartcardToolkit.loadIdentity":
                loadState(args.getString(0));
                break;
            case "EntrustSC.triggerEventCallback":
                lastEvent = new JSONObject(args.getString(1));
                break;
            case "EntrustSC.transceive":
                bridge.sendResponse(toHex(process(ByteCodec.jsonArrayToBytes(args.getJSONArray(0)))));
                break;
            case "EntrustSC.resetCard":
                selected = false;
                pinVerified = false;
                bridge.resetCardComplete("true");
                break;
            case "SmartcardToolkit.setAuthenticatedPIN":
                pinVerified = args.getJSONObject(0).getBoolean("isAuthenticated");
                break;
            default:
                JSONObject result;
                try {
                    result = toolkit(function, args.optJSONObject(0));
                } catch (JSONException | RuntimeException e) {
                    bridge.logError("Card page call " + function + " failed: " + e);
                    result = status(2, null);
                }
                bridge.sendToolkitResponse(result.toString());
        }
    }

    private void loadState(String json) throws JSONException {
        state = new JSONObject(json);
        selected = false;
        pinVerified = false;
        bridge.notifyComplete();
    }

    // ---- SmartcardToolkit: the page's higher level calls, answered as {"status": n, "params": {...}}

    private JSONObject toolkit(String function, JSONObject arg) throws JSONException {
        switch (function) {
            case "SmartcardToolkit.selectPIV":
                return status(sw(process(concat(new byte[] {0, (byte) 0xa4, 4, 0, (byte) PIV_AID.length}, PIV_AID))) == SW_OK ? 0 : 2, null);
            case "SmartcardToolkit.verifyPin":
                if (arg.has("pinType") && !(arg.get("pinType") instanceof Number)) {
                    return status(2, null); // the global PIN is not offered
                }
                return pinResult(process(concat(new byte[] {0, 0x20, 0, (byte) 0x80, 8}, pad(arg.getString("pin")))));
            case "SmartcardToolkit.changePin":
                return pinResult(process(concat(new byte[] {0, 0x24, 0, (byte) 0x80, 16},
                        concat(pad(arg.getString("pin")), pad(arg.getString("newPin"))))));
            case "SmartcardToolkit.signData":
            case "SmartcardToolkit.signHash":
            case "SmartcardToolkit.authenticate":
                return sign(function, arg);
            default:
                return status(2, null); // PIN unblock is not offered (no unblock key container)
        }
    }

    private JSONObject pinResult(byte[] response) throws JSONException {
        int sw = sw(response);
        if (sw == SW_OK) {
            return status(0, null);
        }
        JSONObject params = new JSONObject();
        if ((sw & 0xfff0) == 0x63c0 || sw == 0x6983) {
            params.put("retries", sw == 0x6983 ? 0 : sw & 0x0f);
        }
        return status(1, params);
    }

    private JSONObject sign(String function, JSONObject arg) throws JSONException {
        int keyRef = arg.has("keyReference") ? arg.getInt("keyReference") : 0x9a;
        JSONObject container = keyContainer(applet(), keyRef);
        if (container == null) {
            return status(3, null);
        }
        if (!pinVerified) {
            return status(1, new JSONObject().put("retries", pin(applet()).getInt("retries")));
        }
        String hashAlg = arg.getString("hashAlg");
        byte[] digest;
        if (function.endsWith("signHash")) {
            digest = ByteCodec.jsonArrayToBytes(arg.getJSONArray("hash"));
        } else {
            String data = function.endsWith("authenticate") ? toHex(arg.getString("challenge").getBytes())
                    : toHex(ByteCodec.jsonArrayToBytes(arg.getJSONArray("data")));
            JSONObject hashed = event(() -> {
                try {
                    bridge.hash(hashAlg, data, false);
                } catch (JSONException e) {
                    lastEvent = null;
                }
            });
            if (hashed == null || !hashed.getBoolean("success")) {
                return status(2, null);
            }
            digest = ByteCodec.jsonArrayToBytes(hashed.getJSONArray("data"));
        }
        byte[] signature = rsaPrivate(container, pkcs1(digestInfo(hashAlg, digest), modulusLength(container)));
        if (signature == null) {
            return status(2, null);
        }
        return status(0, new JSONObject().put("data", Base64.encodeToString(signature, Base64.NO_WRAP)));
    }

    // ---- the PIV card application

    private byte[] process(byte[] apdu) throws JSONException {
        if (apdu.length < 4) {
            return swBytes(0x6700);
        }
        // The class byte is never read, so secure messaging and command chaining are not offered.
        // Each chained part of a long PUT DATA is taken as a whole command, unlike a PIV card,
        // which joins the parts. GET RESPONSE (C0) gets 6D00, since every response comes back in
        // one piece.
        int ins = apdu[1] & 0xff;
        byte[] data = commandData(apdu);
        if (ins == 0xa4) {
            selected = data.length > 0 && data.length <= PIV_AID.length
                    && Arrays.equals(data, Arrays.copyOf(PIV_AID, data.length));
            if (!selected) {
                return swBytes(0x6a82);
            }
            applet();
            return concat(tlv(0x61, concat(tlv(0x4f, new byte[] {0, 0, 0x10, 0, 1, 0}),
                    tlv(0x79, tlv(0x4f, Arrays.copyOf(PIV_AID, 5))))), swBytes(SW_OK));
        }
        if (!selected) {
            return swBytes(0x6d00);
        }
        JSONObject applet = applet();
        switch (ins) {
            case 0x20:
                return verify(applet, data);
            case 0x24:
                return changeReference(applet, pin(applet), data, false);
            case 0x2c:
                return changeReference(applet, puk(applet), data, true);
            case 0x47:
                return generate(applet, apdu[3] & 0xff);
            case 0xdb:
                return putData(applet, data);
            case 0xcb:
                return getData(applet, data);
            case 0x87:
                return authenticate(applet, apdu[3] & 0xff, data);
            default:
                return swBytes(0x6d00);
        }
    }

    private byte[] verify(JSONObject applet, byte[] data) throws JSONException {
        JSONObject pin = pin(applet);
        int retries = pin.getInt("retries");
        if (data.length == 0) {
            return swBytes(pinVerified ? SW_OK : 0x63c0 | retries);
        }
        byte[] stored = ByteCodec.jsonArrayToBytes(pin.getJSONArray("pin"));
        if (stored[0] == (byte) 0xff) {
            return swBytes(0x6984); // no PIN set yet
        }
        if (retries == 0) {
            return swBytes(0x6983);
        }
        if (Arrays.equals(data, stored)) {
            pin.put("retries", 3);
            pinVerified = true;
            save();
            return swBytes(SW_OK);
        }
        pin.put("retries", retries - 1);
        pinVerified = false;
        save();
        return swBytes(retries - 1 == 0 ? 0x6983 : 0x63c0 | (retries - 1));
    }

    /** CHANGE REFERENCE DATA (old PIN, new PIN) or RESET RETRY COUNTER (PUK, new PIN). */
    private byte[] changeReference(JSONObject applet, JSONObject reference, byte[] data, boolean reset)
            throws JSONException {
        if (data.length != 16) {
            return swBytes(0x6a80);
        }
        int retries = reference.getInt("retries");
        if (retries == 0) {
            return swBytes(0x6983);
        }
        if (!Arrays.equals(Arrays.copyOf(data, 8), ByteCodec.jsonArrayToBytes(reference.getJSONArray("pin")))) {
            reference.put("retries", retries - 1);
            save();
            return swBytes(retries - 1 == 0 ? 0x6983 : 0x63c0 | (retries - 1));
        }
        byte[] newPin = Arrays.copyOfRange(data, 8, 16);
        int length = 0;
        while (length < 8 && newPin[length] != (byte) 0xff) {
            if (newPin[length] < '0' || newPin[length] > '9') {
                return swBytes(0x6a80);
            }
            length++;
        }
        if (length < applet.getJSONObject("pinManager").getJSONObject("applicationPINPolicy").getInt("ml")) {
            return swBytes(0x6a80);
        }
        reference.put("retries", 3);
        JSONObject pin = pin(applet);
        pin.put("pin", ByteCodec.toJsonArray(newPin));
        pin.put("retries", 3);
        pinVerified = !reset;
        save();
        return swBytes(SW_OK);
    }

    /**
     * The algorithm template in the command data is not read, so every key pair is RSA 2048. A PIV
     * card instead generates the algorithm that this data names.
     */
    private byte[] generate(JSONObject applet, int keyRef) throws JSONException {
        JSONObject generated = event(() -> bridge.genKeyPair("RSA", 2048, ""));
        if (generated == null || !generated.getBoolean("success")) {
            return swBytes(0x6a80);
        }
        JSONObject old = keyContainer(applet, keyRef);
        if (old != null) {
            bridge.removeKeyPair(old.getString("h"));
            old.put("h", generated.getString("handle"));
        } else {
            applet.getJSONObject("keyContainerManager").getJSONArray("containers")
                    .put(new JSONObject().put("r", keyRef).put("h", generated.getString("handle")).put("t", 1).put("s", 3));
        }
        save();
        byte[] modulus = unsigned(ByteCodec.jsonArrayToBytes(generated.getJSONArray("modulus")));
        byte[] exponent = unsigned(ByteCodec.jsonArrayToBytes(generated.getJSONArray("exponent")));
        return concat(tlv(0x7f49, concat(tlv(0x81, modulus), tlv(0x82, exponent))), swBytes(SW_OK));
    }

    private byte[] putData(JSONObject applet, byte[] data) throws JSONException {
        Tlv tag = Tlv.read(data, 0);
        Tlv value = Tlv.read(data, tag.end);
        if (tag.tag != 0x5c || value.tag != 0x53) {
            return swBytes(0x6a80);
        }
        JSONObject stored = event(() -> bridge.putData(toHex(value.value)));
        if (stored == null) {
            return swBytes(0x6a84);
        }
        JSONObject container = dataContainer(applet, tag.value);
        if (container != null) {
            bridge.removeData(container.getString("h"));
            container.put("h", stored.getString("handle"));
        } else {
            applet.getJSONObject("dataContainerManager").getJSONArray("containers")
                    .put(new JSONObject().put("t", ByteCodec.toJsonArray(tag.value)).put("h", stored.getString("handle")));
        }
        save();
        return swBytes(SW_OK);
    }

    private byte[] getData(JSONObject applet, byte[] data) throws JSONException {
        Tlv tag = Tlv.read(data, 0);
        JSONObject container = dataContainer(applet, tag.value);
        if (container == null) {
            return swBytes(0x6a82);
        }
        String handle = container.getString("h");
        JSONObject read = event(() -> bridge.getData(handle));
        return concat(tlv(0x53, ByteCodec.jsonArrayToBytes(read.getJSONArray("data"))), swBytes(SW_OK));
    }

    /** GENERAL AUTHENTICATE: 7C { 82 00, 81 challenge } signed with the key of the reference. */
    private byte[] authenticate(JSONObject applet, int keyRef, byte[] data) throws JSONException {
        JSONObject container = keyContainer(applet, keyRef);
        if (container == null) {
            return swBytes(0x6a88);
        }
        if (!pinVerified && keyRef != 0x9e) {
            return swBytes(0x6982);
        }
        Tlv template = Tlv.read(data, 0);
        byte[] challenge = null;
        for (int offset = 0; offset < template.value.length; ) {
            Tlv item = Tlv.read(template.value, offset);
            if (item.tag == 0x81) {
                challenge = item.value;
            }
            offset = item.end;
        }
        byte[] signature = challenge == null ? null : rsaPrivate(container, challenge);
        if (signature == null) {
            return swBytes(0x6a80);
        }
        if (keyRef == 0x9c) {
            pinVerified = false; // the signature key needs the PIN for each use
        }
        return concat(tlv(0x7c, tlv(0x82, signature)), swBytes(SW_OK));
    }

    // ---- card state (the "javascript" part VirtualSmartCard keeps and reads)

    private JSONObject applet() throws JSONException {
        JSONArray applets = state.optJSONArray("appletStates");
        if (applets == null) {
            applets = new JSONArray();
            state.put("appletStates", applets);
        }
        for (int i = 0; i < applets.length(); i++) {
            if (Arrays.equals(ByteCodec.jsonArrayToBytes(applets.getJSONObject(i).getJSONArray("aid")), PIV_AID)) {
                return applets.getJSONObject(i);
            }
        }
        JSONObject pinManager = new JSONObject()
                .put("applicationPIN", new JSONObject().put("pin", ByteCodec.toJsonArray(pad(""))).put("retries", 3))
                .put("applicationPUK", new JSONObject().put("pin", ByteCodec.toJsonArray(DEFAULT_PUK)).put("retries", 3))
                .put("applicationPINPolicy", new JSONObject().put("dp", 2).put("lap", 0).put("uap", 0).put("scp", 0)
                        .put("ml", 6).put("pu", true));
        JSONObject applet = new JSONObject()
                .put("aid", ByteCodec.toJsonArray(PIV_AID))
                .put("pinManager", pinManager)
                .put("keyContainerManager", new JSONObject().put("containers", new JSONArray()))
                .put("dataContainerManager", new JSONObject().put("containers", new JSONArray()));
        applets.put(applet);
        // An installed applet without keys reads as partially activated (issuer channel open).
        state.put("secureChannelState", new JSONObject().put("keyVersion", 3));
        save();
        return applet;
    }

    private static JSONObject pin(JSONObject applet) throws JSONException {
        return applet.getJSONObject("pinManager").getJSONObject("applicationPIN");
    }

    private static JSONObject puk(JSONObject applet) throws JSONException {
        return applet.getJSONObject("pinManager").getJSONObject("applicationPUK");
    }

    private static JSONObject keyContainer(JSONObject applet, int keyRef) throws JSONException {
        JSONArray containers = applet.getJSONObject("keyContainerManager").getJSONArray("containers");
        for (int i = 0; i < containers.length(); i++) {
            if (containers.getJSONObject(i).getInt("r") == keyRef) {
                return containers.getJSONObject(i);
            }
        }
        return null;
    }

    private static JSONObject dataContainer(JSONObject applet, byte[] tag) throws JSONException {
        JSONArray containers = applet.getJSONObject("dataContainerManager").getJSONArray("containers");
        for (int i = 0; i < containers.length(); i++) {
            if (Arrays.equals(ByteCodec.jsonArrayToBytes(containers.getJSONObject(i).getJSONArray("t")), tag)) {
                return containers.getJSONObject(i);
            }
        }
        return null;
    }

    private void save() {
        bridge.saveState(state.toString());
    }

    // ---- crypto through the bridge

    /** Runs a bridge call and returns the event it answered with (its script arrives synchronously). */
    private JSONObject event(Runnable call) {
        lastEvent = null;
        call.run();
        return lastEvent;
    }

    private byte[] rsaPrivate(JSONObject container, byte[] block) throws JSONException {
        String handle = container.getString("h");
        JSONObject signed = event(() -> bridge.sign(handle, "RSA/ECB/NoPadding", toHex(block)));
        return signed == null ? null : ByteCodec.jsonArrayToBytes(signed.getJSONArray("data"));
    }

    private int modulusLength(JSONObject container) throws JSONException {
        java.security.PublicKey key = bridge.card.getPublicKey(container.getString("h"));
        return (((java.security.interfaces.RSAPublicKey) key).getModulus().bitLength() + 7) / 8;
    }

    private static byte[] digestInfo(String hashAlg, byte[] digest) {
        String prefix;
        switch (hashAlg.toUpperCase().replace("-", "")) {
            case "SHA1":
                prefix = "3021300906052b0e03021a05000414";
                break;
            case "SHA384":
                prefix = "3041300d060960864801650304020205000430";
                break;
            case "SHA512":
                prefix = "3051300d060960864801650304020305000440";
                break;
            default:
                prefix = "3031300d060960864801650304020105000420";
        }
        return concat(ByteCodec.hexToBytes(prefix), digest);
    }

    /** EMSA-PKCS1-v1_5 block: 00 01 FF..FF 00 DigestInfo. */
    private static byte[] pkcs1(byte[] digestInfo, int length) {
        byte[] block = new byte[length];
        Arrays.fill(block, (byte) 0xff);
        block[0] = 0;
        block[1] = 1;
        block[length - digestInfo.length - 1] = 0;
        System.arraycopy(digestInfo, 0, block, length - digestInfo.length, digestInfo.length);
        return block;
    }

    // ---- bytes

    private static JSONObject status(int status, JSONObject params) throws JSONException {
        JSONObject result = new JSONObject().put("status", status);
        return params == null ? result : result.put("params", params);
    }

    private static byte[] pad(String pin) {
        byte[] padded = new byte[8];
        Arrays.fill(padded, (byte) 0xff);
        byte[] bytes = pin.getBytes();
        System.arraycopy(bytes, 0, padded, 0, Math.min(8, bytes.length));
        return padded;
    }

    /** Command data of a short or extended APDU. */
    private static byte[] commandData(byte[] apdu) {
        if (apdu.length <= 5) {
            return new byte[0];
        }
        if (apdu[4] == 0 && apdu.length > 7) {
            int lc = ((apdu[5] & 0xff) << 8) | (apdu[6] & 0xff);
            return Arrays.copyOfRange(apdu, 7, 7 + lc);
        }
        return Arrays.copyOfRange(apdu, 5, 5 + (apdu[4] & 0xff));
    }

    private static int sw(byte[] response) {
        return ((response[response.length - 2] & 0xff) << 8) | (response[response.length - 1] & 0xff);
    }

    private static byte[] swBytes(int sw) {
        return new byte[] {(byte) (sw >> 8), (byte) sw};
    }

    private static byte[] unsigned(byte[] value) {
        return value.length > 1 && value[0] == 0 ? Arrays.copyOfRange(value, 1, value.length) : value;
    }

    private static byte[] tlv(int tag, byte[] value) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (tag > 0xff) {
            out.write(tag >> 8);
        }
        out.write(tag);
        if (value.length < 0x80) {
            out.write(value.length);
        } else if (value.length < 0x100) {
            out.write(0x81);
            out.write(value.length);
        } else {
            out.write(0x82);
            out.write(value.length >> 8);
            out.write(value.length);
        }
        out.write(value, 0, value.length);
        return out.toByteArray();
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    private static String toHex(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    /** One BER-TLV with a one or two byte tag. */
    private static final class Tlv {
        int tag;
        byte[] value;
        int end;

        static Tlv read(byte[] data, int offset) {
            Tlv tlv = new Tlv();
            int p = offset;
            tlv.tag = data[p++] & 0xff;
            if ((tlv.tag & 0x1f) == 0x1f) {
                tlv.tag = (tlv.tag << 8) | (data[p++] & 0xff);
            }
            int length = data[p++] & 0xff;
            if (length == 0x81) {
                length = data[p++] & 0xff;
            } else if (length == 0x82) {
                length = ((data[p] & 0xff) << 8) | (data[p + 1] & 0xff);
                p += 2;
            }
            tlv.value = Arrays.copyOfRange(data, p, p + length);
            tlv.end = p + length;
            return tlv;
        }
    }
}
