package stubs.console;

import com.google.gson.JsonObject;

import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * STAND-IN part of the console: the secure channel's server side. It hands out its channel
 * certificate (made at start) with a check-in token, takes the device identity certificate at
 * check-in and issues a channel URL for the device. A body posted to that URL is opened with the
 * channel key, answered by the console endpoint its envelope key names, and the answer is enveloped
 * back to the device certificate. The app must ship the channel certificate as its bundled server
 * certificate ({@link #getChannelCertificate()}); a device never sees a channel it can't check.
 */
public final class SecureChannelStandIn
{
    static final String BASE = "/deviceservices/securechannel";

    /** Envelope key of a wrapped message to the console path that answers it. */
    private static final Map<String, String> ENDPOINTS = new LinkedHashMap<>();

    static
    {
        ENDPOINTS.put("settingsEndPoint", "/deviceservices/android/settingsendpoint.aspx");
        ENDPOINTS.put("beacon", "/deviceservices/airwatchbeacon.svc/checkin");
        ENDPOINTS.put("commandProcessor", "/deviceservices/android/processor.aspx");
        ENDPOINTS.put("supportInfo", "/deviceservices/deviceinfo.svc/getsupportinfo");
    }

    private final ConsoleStandIn console;
    private final KeyPair channelKeys;
    private final X509Certificate channelCertificate;
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final Map<String, X509Certificate> deviceCertificates = new ConcurrentHashMap<>();

    SecureChannelStandIn(ConsoleStandIn console)
    {
        this.console = console;
        try
        {
            channelKeys = CertificateIssuer.newKeyPair();
            channelCertificate = CertificateIssuer.issue("CN=Console Stand-in Secure Channel", channelKeys);
        }
        catch (Exception e)
        {
            throw new IllegalStateException(e);
        }
        CHANNELS.put(console, this);
    }

    private static final Map<ConsoleStandIn, SecureChannelStandIn> CHANNELS = Collections.synchronizedMap(new java.util.WeakHashMap<>());

    /** The channel certificate (DER) of the console's secure channel. */
    public static byte[] getChannelCertificate(ConsoleStandIn console) throws Exception
    {
        return CHANNELS.get(console).channelCertificate.getEncoded();
    }

    void install()
    {
        console.route("POST", BASE + "/certificaterequest", this::certificateRequest);
        console.route("POST", BASE + "/checkin", this::checkIn);
        console.route("POST", BASE + "/device/([^/]+)", this::channel);
    }

    private ConsoleStandIn.Reply certificateRequest(ConsoleStandIn.Request request) throws Exception
    {
        String uid = request.bodyJson().has("DeviceUid") ? request.bodyJson().get("DeviceUid").getAsString() : "";
        if (uid.isEmpty())
        {
            return ConsoleStandIn.Reply.empty(400);
        }
        String token = UUID.randomUUID().toString();
        tokens.put(uid, token);
        JsonObject checkIn = new JsonObject();
        checkIn.addProperty("Url", console.getUrl() + BASE + "/checkin");
        checkIn.addProperty("Token", token);
        JsonObject reply = new JsonObject();
        reply.addProperty("ServerCertificate", Base64.getEncoder().encodeToString(channelCertificate.getEncoded()));
        reply.add("CheckInData", checkIn);
        return ConsoleStandIn.Reply.json(reply);
    }

    private ConsoleStandIn.Reply checkIn(ConsoleStandIn.Request request) throws Exception
    {
        JsonObject body = request.bodyJson();
        String uid = body.has("DeviceUid") ? body.get("DeviceUid").getAsString() : "";
        String token = body.has("Token") ? body.get("Token").getAsString() : "";
        if (uid.isEmpty() || !token.equals(tokens.remove(uid)) || !body.has("DeviceCertificate"))
        {
            return ConsoleStandIn.Reply.empty(403);
        }
        byte[] der = Base64.getDecoder().decode(body.get("DeviceCertificate").getAsString());
        deviceCertificates.put(uid, (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(der)));
        JsonObject reply = new JsonObject();
        reply.addProperty("SecurityLevel", 2);
        reply.addProperty("SecureChannelUrl", console.getUrl() + BASE + "/device/" + uid);
        return ConsoleStandIn.Reply.json(reply);
    }

    private ConsoleStandIn.Reply channel(ConsoleStandIn.Request request) throws Exception
    {
        String uid = request.match.group(1);
        X509Certificate device = deviceCertificates.get(uid);
        if (device == null)
        {
            // No check-in for this device: the SDK sets the channel up again on 412.
            return ConsoleStandIn.Reply.empty(412);
        }
        byte[] plain = open(request.body);
        int split = indexOf(plain, (byte) '\n');
        String key = new String(plain, 0, Math.max(split, 0), StandardCharsets.UTF_8);
        byte[] body = split < 0 ? new byte[0] : Arrays.copyOfRange(plain, split + 1, plain.length);
        String path = ENDPOINTS.get(key);
        if (path == null)
        {
            return ConsoleStandIn.Reply.text(404, "text/plain", "no endpoint for envelope key " + key);
        }
        Map<String, String> query = new LinkedHashMap<>();
        query.put("uid", uid);
        ConsoleStandIn.Reply inner = console.answer("POST", path, query, request.headers, body);
        if (inner.status != 200)
        {
            return inner;
        }
        return new ConsoleStandIn.Reply(200, "application/octet-stream; version=2", envelope(inner.body, device));
    }

    private byte[] open(byte[] enveloped) throws Exception
    {
        for (RecipientInformation recipient : new CMSEnvelopedData(enveloped).getRecipientInfos().getRecipients())
        {
            return recipient.getContent(new JceKeyTransEnvelopedRecipient(channelKeys.getPrivate()));
        }
        throw new IllegalArgumentException("no recipient");
    }

    private static byte[] envelope(byte[] data, X509Certificate recipient) throws Exception
    {
        CMSEnvelopedDataGenerator generator = new CMSEnvelopedDataGenerator();
        generator.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(recipient));
        return generator.generate(new CMSProcessableByteArray(data),
                new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES256_CBC).build()).getEncoded();
    }

    private static int indexOf(byte[] data, byte value)
    {
        for (int i = 0; i < data.length; i++)
        {
            if (data[i] == value)
            {
                return i;
            }
        }
        return -1;
    }
}
