package stubs.console;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * STAND-IN for the device-management console (a server that commands other machines, so it is
 * not rebuilt). A small HTTP server on loopback that answers each console endpoint the SDK calls
 * with a reply of the shape the SDK parses, built from the request: the group id it was sent, the
 * user who signs in (and the HMAC key issued to that device), the device uid in the path, the key
 * escrowed for the device, the log files uploaded, the device unenrolled ...
 * <p>
 * Start: {@code new ConsoleStandIn().start(0)} (a free port) or {@code main(port)}; the SDK is
 * pointed at {@link #getUrl()} by typing that URL on the server screen (or storing it as the
 * console host). Nothing here is a fixed address: it binds to the loopback interface only.
 */
public class ConsoleStandIn
{
    /** Users the stand-in signs in: user name to password. */
    private final Map<String, String> users = new ConcurrentHashMap<>();
    /** E-mail domains the auto-discovery registry knows: domain to the group id it enrols into. */
    private final Map<String, String> domains = new ConcurrentHashMap<>();
    /** Group ids the console knows. */
    private final List<String> groups = new CopyOnWriteArrayList<>();
    /** Devices that signed in: uid to its record. */
    private final Map<String, Device> devices = new ConcurrentHashMap<>();
    /** Every request the stand-in answered, "METHOD path", for checks. */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    /** Bodies uploaded to the logging, event and data-usage endpoints, by endpoint. */
    private final Map<String, List<byte[]>> uploads = new ConcurrentHashMap<>();
    /** SDK settings JSON answered by the settings endpoint, by config type id. */
    private final Map<String, String> settings = new ConcurrentHashMap<>();

    private final List<Route> routes = new ArrayList<>();
    private HttpServer server;
    private volatile X509Certificate tlsCertificate;
    private String consoleVersion = "23.10.0.0";
    /** The StatusCode the authentication endpoint answers for a good and a bad sign-in. */
    private final String authSuccessCode = "AUTH-0";
    private final String authFailureCode = "AUTH-1001";
    /** The support contact the console gives its devices. */
    private volatile String supportEmail = "support@console.invalid";
    private volatile String supportTelephone = "";
    /** The EULA the console asks users to accept; none by default. */
    private volatile long eulaId;
    private volatile String eulaContent;

    /** One device as the console sees it. */
    public static final class Device
    {
        public final String uid;
        public volatile String user;
        public volatile String groupId;
        public volatile long userId;
        public volatile String hmacKey;
        public volatile String escrowedKey;
        /** Apps (package names) whose user accepted the console's EULA on this device. */
        public final java.util.Set<String> eulaAccepted = ConcurrentHashMap.newKeySet();
        /** HMAC keys registered per application id, and the device auth token each got. */
        public final Map<String, String> appHmacKeys = new ConcurrentHashMap<>();
        /** MDM enrollment status code (4 Enrolled, 8 UnEnrolled, 1000000 not found). */
        public volatile int enrollmentStatus = 4;

        Device(String uid)
        {
            this.uid = uid;
        }
    }

    /** A reply: status, content type and body. */
    public static final class Reply
    {
        final int status;
        final String contentType;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();

        Reply(int status, String contentType, byte[] body)
        {
            this.status = status;
            this.contentType = contentType;
            this.body = body == null ? new byte[0] : body;
        }

        static Reply json(JsonElement json)
        {
            return new Reply(200, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
        }

        static Reply text(int status, String contentType, String body)
        {
            return new Reply(status, contentType, body.getBytes(StandardCharsets.UTF_8));
        }

        static Reply empty(int status)
        {
            return new Reply(status, "text/plain", new byte[0]);
        }

        Reply header(String name, String value)
        {
            headers.put(name, value);
            return this;
        }
    }

    /** A request as the handlers see it. */
    public static final class Request
    {
        public final String method;
        public final String path;
        public final Map<String, String> query;
        public final Map<String, List<String>> headers;
        public final byte[] body;
        public final Matcher match;

        Request(String method, String path, Map<String, String> query, Map<String, List<String>> headers, byte[] body, Matcher match)
        {
            this.method = method;
            this.path = path;
            this.query = query;
            this.headers = headers;
            this.body = body;
            this.match = match;
        }

        public String bodyText()
        {
            return new String(body, StandardCharsets.UTF_8);
        }

        public String header(String name)
        {
            for (Map.Entry<String, List<String>> entry : headers.entrySet())
            {
                if (entry.getKey() != null && entry.getKey().equalsIgnoreCase(name) && !entry.getValue().isEmpty())
                {
                    return entry.getValue().get(0);
                }
            }
            return null;
        }

        public JsonObject bodyJson()
        {
            try
            {
                JsonElement element = JsonParser.parseString(bodyText());
                return element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
            }
            catch (RuntimeException e)
            {
                return new JsonObject();
            }
        }
    }

    /** Answers one request. */
    public interface Handler
    {
        Reply handle(Request request) throws Exception;
    }

    private static final class Route
    {
        final String method;
        final Pattern pattern;
        final Handler handler;

        Route(String method, String regex, Handler handler)
        {
            this.method = method;
            this.pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
            this.handler = handler;
        }
    }

    public ConsoleStandIn()
    {
        users.put("user1", "password1");
        groups.add("standin");
        routes();
    }

    private static final String UID = "/deviceservices/awmdmsdk/v[0-9]+/platform/5/uid/([^/]+)";

    private void routes()
    {
        route("GET", "/autodiscovery/awmdmsdk/v1/domain/([^/]+)", this::discoverByDomain);
        route("POST", "/deviceservices/enrollment/airwatchenroll\\.aws/validategroupidentifier", this::validateGroupId);
        route("POST", "/deviceservices/authenticationendpoint\\.aws", this::authenticate);
        route("GET", "/deviceservices/awmdmsdk/v1/platform/5/uid/([^/]+)/status", this::statusV1);
        route("GET", "/deviceservices/awmdmsdk/v2/platform/5/uid/([^/]+)/status", this::statusV2);
        route("POST", UID + "/appstatus", this::appStatus);
        route("*", "/deviceservices/android/settingsendpoint\\.aspx", this::sdkSettings);
        route("POST", "/deviceservices/awmdmsdk/v3/certificateservice/requestcertificate/certificateissuer/([^/]+)", this::requestCertificate);
        route("POST", UID + "/keystore/storekey", this::storeKey);
        route("GET", UID + "/keystore/retrievekey/devicekeyusage/2", this::retrieveKey);
        route("GET", UID + "/keystore/retrievekey/devicekeyusage/2/enrollmentuserid/[0-9]+", this::retrieveKey);
        route("POST", UID + "/logging", request -> upload("logging", request));
        route("POST", "/deviceservices/firedeviceevent", this::events);
        route("POST", "/deviceservices/awmdmsdk/v3/samples/datausagemultipleapp", request -> upload("datausage", request));
        route("POST", "/deviceservices/airwatchbeacon\\.svc/checkin", this::beacon);
        route("POST", "/deviceservices/certificatepinningreportingendpoint", request -> upload("pinningreport", request));
        route("GET", UID + "/command/unenroll", this::unenroll);
        route("POST", "/deviceservices/android/processor\\.aspx", this::commands);
        route("POST", "/deviceservices/deviceinfo\\.svc/getsupportinfo", this::supportInfo);
        route("GET", "/deviceservices/vidmconfigdetailsendpoint", this::vidmSettings);
        route("GET", UID + "/app/([^/]+)/eula/required", this::eulaRequired);
        route("GET", UID + "/app/([^/]+)/eula", this::eula);
        route("POST", UID + "/app/([^/]+)/eula/accept", this::acceptEula);
        route("POST", UID + "/app/([^/]+)/registerhmac", this::registerHmac);
        route("GET", "/deviceservices/authenticationendpoint\\.aws", this::loginType);
        route("GET", "/deviceservices/authenticationtype", this::loginTypeV2);
        route("GET", "/deviceservices/awmdmsdk/v1/platform/5/user/([0-9]+)/information", this::userInformation);
        route("GET", "/deviceservices/devices/([^/]+)/token", this::analyticsToken);
        route("GET", "/deviceservices/certificatepinningendpoint", this::pinnedKeys);
        route("GET", "/deviceservices/trustservicesettings", this::trustServiceSettings);
        route("GET", "/sslpinning/settings", this::pinnedKeys);
        new SecureChannelStandIn(this).install();
    }

    /** Adds an endpoint; method "*" takes any method. Later routes may extend the stand-in. */
    public ConsoleStandIn route(String method, String pathRegex, Handler handler)
    {
        routes.add(new Route(method, pathRegex, handler));
        return this;
    }

    public ConsoleStandIn addUser(String user, String password)
    {
        users.put(user, password);
        return this;
    }

    public ConsoleStandIn addGroup(String groupId)
    {
        groups.add(groupId);
        return this;
    }

    /** Registers an e-mail domain with auto-discovery: its users enrol into this console and group. */
    public ConsoleStandIn addDomain(String domain, String groupId)
    {
        domains.put(domain.toLowerCase(Locale.ENGLISH), groupId);
        return this;
    }

    public ConsoleStandIn putSettings(String configTypeId, String json)
    {
        settings.put(configTypeId, json);
        return this;
    }

    /** Sets the EULA users must accept (content null: none). */
    public ConsoleStandIn setEula(long id, String content)
    {
        this.eulaId = id;
        this.eulaContent = content;
        return this;
    }

    /** Starts on the loopback interface; port 0 takes a free port. */
    public synchronized ConsoleStandIn start(int port) throws IOException
    {
        return serve(HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0));
    }

    /**
     * Starts over TLS on the loopback interface with a server certificate made now (issued by the
     * stand-in CA for "localhost" and 127.0.0.1); the server sends that certificate alone as its chain.
     */
    public synchronized ConsoleStandIn startTls(int port) throws Exception
    {
        KeyPair keys = CertificateIssuer.newKeyPair();
        tlsCertificate = CertificateIssuer.issueServer(keys);
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setKeyEntry("server", keys.getPrivate(), new char[0], new Certificate[] { tlsCertificate });
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(store, new char[0]);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        return serve(https);
    }

    /** The certificate the TLS stand-in serves (null over plain HTTP). */
    public X509Certificate getTlsCertificate()
    {
        return tlsCertificate;
    }

    private ConsoleStandIn serve(HttpServer server)
    {
        this.server = server;
        server.createContext("/", this::dispatch);
        server.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "console-stand-in");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
        return this;
    }

    public synchronized void stop()
    {
        if (server != null)
        {
            server.stop(0);
            server = null;
        }
    }

    public int getPort()
    {
        return server.getAddress().getPort();
    }

    /** The URL to type on the server screen, e.g. "http://127.0.0.1:40123". */
    public String getUrl()
    {
        return (tlsCertificate == null ? "http://" : "https://") + server.getAddress().getAddress().getHostAddress() + ":" + getPort();
    }

    public List<String> getRequests()
    {
        return Collections.unmodifiableList(requests);
    }

    public List<byte[]> getUploads(String kind)
    {
        List<byte[]> list = uploads.get(kind);
        return list == null ? Collections.emptyList() : Collections.unmodifiableList(list);
    }

    public Device getDevice(String uid)
    {
        return devices.get(uid);
    }

    public Map<String, Device> getDevices()
    {
        return Collections.unmodifiableMap(devices);
    }

    private void dispatch(HttpExchange exchange) throws IOException
    {
        try
        {
            String method = exchange.getRequestMethod().toUpperCase(Locale.ENGLISH);
            String path = exchange.getRequestURI().getPath();
            requests.add(method + " " + path);
            byte[] body = readAll(exchange.getRequestBody());
            send(exchange, answer(method, path, parseQuery(exchange.getRequestURI().getRawQuery()),
                    exchange.getRequestHeaders(), body));
        }
        catch (Exception e)
        {
            send(exchange, Reply.text(500, "text/plain", "stand-in error: " + e));
        }
        finally
        {
            exchange.close();
        }
    }

    /** The reply of the first route that takes the method and path; 404 when none does. */
    Reply answer(String method, String path, Map<String, String> query, Map<String, List<String>> headers, byte[] body)
            throws Exception
    {
        for (Route route : routes)
        {
            Matcher matcher = route.pattern.matcher(path);
            if (matcher.matches() && ("*".equals(route.method) || route.method.equals(method)))
            {
                return route.handler.handle(new Request(method, path, query, headers, body, matcher));
            }
        }
        return Reply.text(404, "text/plain", "no such endpoint: " + method + " " + path);
    }

    private void send(HttpExchange exchange, Reply reply) throws IOException
    {
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        exchange.getResponseHeaders().set("x-aw-version", consoleVersion);
        for (Map.Entry<String, String> header : reply.headers.entrySet())
        {
            exchange.getResponseHeaders().set(header.getKey(), header.getValue());
        }
        boolean noBody = reply.body.length == 0 || reply.status == 204 || reply.status == 304;
        exchange.sendResponseHeaders(reply.status, noBody ? -1 : reply.body.length);
        if (!noBody)
        {
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(reply.body);
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) != -1)
        {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    private static Map<String, String> parseQuery(String rawQuery)
    {
        Map<String, String> query = new LinkedHashMap<>();
        if (rawQuery == null || rawQuery.isEmpty())
        {
            return query;
        }
        for (String pair : rawQuery.split("&"))
        {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            query.put(URLDecoder.decode(key, StandardCharsets.UTF_8).toLowerCase(Locale.ENGLISH),
                    URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return query;
    }

    /** The device a request names in its path, or the one its HMAC headers sign for. */
    private Device deviceOf(Request request)
    {
        String uid = request.match.groupCount() >= 1 ? request.match.group(1) : request.header("aw-device-uid");
        return uid == null ? null : devices.get(uid);
    }

    /** A request signed by the HMAC key issued to the device in its aw-device-uid header. */
    private boolean isSigned(Request request)
    {
        String uid = request.header("aw-device-uid");
        String authorization = request.header("Authorization");
        Device device = uid == null ? null : devices.get(uid);
        return device != null && device.hmacKey != null && authorization != null && authorization.startsWith(uid + ":")
                && authorization.length() > uid.length() + 1;
    }

    private static String xmlElement(String xml, String name)
    {
        Matcher m = Pattern.compile("<" + name + ">\\s*(?:<!\\[CDATA\\[(.*?)\\]\\]>|([^<]*))\\s*</" + name + ">", Pattern.DOTALL).matcher(xml);
        if (!m.find())
        {
            return null;
        }
        return m.group(1) != null ? m.group(1) : m.group(2);
    }

    // ---- endpoints ----

    /** Auto-discovery (the registry): the console URL and group id for a registered e-mail domain. */
    private Reply discoverByDomain(Request request)
    {
        String groupId = domains.get(URLDecoder.decode(request.match.group(1), StandardCharsets.UTF_8).toLowerCase(Locale.ENGLISH));
        if (groupId == null)
        {
            return Reply.empty(404);
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("EnrollmentUrl", getUrl());
        reply.addProperty("GroupId", groupId);
        return Reply.json(reply);
    }

    private Reply validateGroupId(Request request)
    {
        JsonObject body = request.bodyJson();
        String groupId = body.has("GroupId") && !body.get("GroupId").isJsonNull() ? body.get("GroupId").getAsString() : "";
        boolean known = false;
        for (String group : groups)
        {
            known |= group.equalsIgnoreCase(groupId);
        }
        JsonObject status = new JsonObject();
        status.addProperty("Code", known ? 1 : 2);
        JsonObject reply = new JsonObject();
        reply.add("Status", status);
        reply.addProperty("GroupId", groupId);
        return Reply.json(reply);
    }

    private Reply authenticate(Request request)
    {
        String xml = request.bodyText();
        String user = xmlElement(xml, "Username");
        String password = xmlElement(xml, "Password");
        if (password == null)
        {
            password = xmlElement(xml, "AuthorizationCode");
        }
        String uid = xmlElement(xml, "Udid");
        String group = xmlElement(xml, "ActivationCode");
        JsonObject reply = new JsonObject();
        String expected = user == null ? null : users.get(user);
        if (uid == null || uid.isEmpty() || expected == null || !expected.equals(password))
        {
            reply.addProperty("StatusCode", authFailureCode);
            return Reply.json(reply);
        }
        Device device = devices.computeIfAbsent(uid, Device::new);
        device.user = user;
        device.groupId = group;
        device.enrollmentStatus = 4;
        if (device.userId == 0)
        {
            device.userId = 1000 + devices.size();
        }
        device.hmacKey = UUID.randomUUID().toString();
        reply.addProperty("StatusCode", authSuccessCode);
        reply.addProperty("UserId", device.userId);
        reply.addProperty("AWHMACKey", device.hmacKey);
        reply.addProperty("IsEulaAcceptanceRequired", eulaContent != null && device.eulaAccepted.isEmpty());
        return Reply.json(reply);
    }

    private int enrollmentStatusOf(String uid)
    {
        Device device = devices.get(uid);
        return device == null ? 1000000 : device.enrollmentStatus;
    }

    private static JsonObject setting(String name, String value, String nameKey, String valueKey)
    {
        JsonObject item = new JsonObject();
        item.addProperty(nameKey, name);
        item.addProperty(valueKey, value);
        return item;
    }

    private Reply statusV1(Request request)
    {
        String uid = request.match.group(1);
        Device device = devices.get(uid);
        if (device == null)
        {
            return Reply.text(200, "application/json", ""); // a device the console doesn't hold: an empty 200
        }
        JsonArray reply = new JsonArray();
        reply.add(setting("ismanaged", String.valueOf(device != null), "DeviceSetting", "SettingValue"));
        reply.add(setting("enrollmentstatus", String.valueOf(enrollmentStatusOf(uid)), "DeviceSetting", "SettingValue"));
        reply.add(setting("compliancestatus", device == null ? "0" : "3", "DeviceSetting", "SettingValue"));
        reply.add(setting("devicelocationgroup", device == null || device.groupId == null ? "" : device.groupId, "DeviceSetting", "SettingValue"));
        reply.add(setting("groupcode", device == null || device.groupId == null ? "" : device.groupId, "DeviceSetting", "SettingValue"));
        reply.add(setting("managedby", device == null ? "0" : "1", "DeviceSetting", "SettingValue"));
        return Reply.json(reply);
    }

    private Reply statusV2(Request request)
    {
        String uid = request.match.group(1);
        Device device = devices.get(uid);
        JsonObject reply = new JsonObject();
        reply.addProperty("ismanaged", device != null);
        reply.addProperty("enrollmentstatus", enrollmentStatusOf(uid));
        reply.addProperty("compliancestatus", device == null ? 0 : 3);
        reply.addProperty("groupcode", device == null || device.groupId == null ? "" : device.groupId);
        reply.addProperty("ManagedBy", device == null ? 0 : 1);
        return Reply.json(reply);
    }

    private Reply appStatus(Request request)
    {
        String uid = request.match.group(1);
        Device device = devices.get(uid);
        JsonObject reply = new JsonObject();
        reply.addProperty("appaccessstatus", device != null && device.enrollmentStatus == 4 ? "AppSupported" : "AppNotSupported");
        JsonArray status = new JsonArray();
        status.add(setting("enrollmentstatus", String.valueOf(enrollmentStatusOf(uid)), "setting", "value"));
        status.add(setting("ismanaged", String.valueOf(device != null), "setting", "value"));
        status.add(setting("usercontextid", device == null || device.user == null ? "" : device.user, "setting", "value"));
        status.add(setting("shareddevicestatus", "NotAvailable", "setting", "value"));
        reply.add("devicestatus", status);
        JsonObject authentication = new JsonObject();
        authentication.addProperty("ssoenabled", false);
        authentication.addProperty("authenticationurl", "");
        reply.add("authentication", authentication);
        Reply answer = Reply.json(reply);
        return new Reply(200, "application/json;version=2", answer.body);
    }

    /** Support contact for the device named in the request ({"request":{"Uid":...}}). */
    private Reply supportInfo(Request request)
    {
        JsonObject body = request.bodyJson();
        JsonObject inner = body.has("request") && body.get("request").isJsonObject() ? body.getAsJsonObject("request") : new JsonObject();
        String uid = inner.has("Uid") ? inner.get("Uid").getAsString() : request.query.get("uid");
        if (uid == null || !devices.containsKey(uid))
        {
            return Reply.empty(404);
        }
        JsonObject d = new JsonObject();
        d.addProperty("Email", supportEmail);
        d.addProperty("Telephone", supportTelephone);
        JsonObject reply = new JsonObject();
        reply.add("d", d);
        return Reply.json(reply);
    }

    /** Identity-manager settings for the device named by the id query: the stand-in's console has none configured. */
    private Reply vidmSettings(Request request)
    {
        String uid = request.query.get("id");
        if (uid == null || !devices.containsKey(uid) || !isSigned(request))
        {
            return Reply.empty(401);
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("VIdmServerUrl", "");
        reply.addProperty("IsVidmConfigured", false);
        reply.addProperty("GreenBoxServerUrl", "");
        reply.addProperty("IsGreenBoxCatalogEnabled", false);
        return Reply.json(reply);
    }

    public ConsoleStandIn setSupportContact(String email, String telephone)
    {
        this.supportEmail = email;
        this.supportTelephone = telephone;
        return this;
    }

    private Reply eulaRequired(Request request)
    {
        Device device = devices.get(request.match.group(1));
        if (device == null)
        {
            return Reply.empty(404);
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("IsEulaAcceptanceRequired", eulaContent != null && !device.eulaAccepted.contains(request.match.group(2)));
        return Reply.json(reply);
    }

    private Reply eula(Request request)
    {
        if (!devices.containsKey(request.match.group(1)) || eulaContent == null)
        {
            return Reply.empty(404);
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("EulaContentId", eulaId);
        reply.addProperty("EulaContent", eulaContent);
        return Reply.json(reply);
    }

    private Reply acceptEula(Request request)
    {
        Device device = devices.get(request.match.group(1));
        JsonObject body = request.bodyJson();
        if (device == null || eulaContent == null || !body.has("EulaContentId") || body.get("EulaContentId").getAsLong() != eulaId)
        {
            return Reply.empty(400);
        }
        device.eulaAccepted.add(request.match.group(2));
        return Reply.empty(200);
    }

    /** Registers the HMAC key an application made on a signed-in device; answers the device auth token it issues. */
    private Reply registerHmac(Request request)
    {
        Device device = devices.get(request.match.group(1));
        JsonObject body = request.bodyJson();
        if (device == null || device.userId == 0 || !body.has("HmacKey"))
        {
            return Reply.empty(403);
        }
        device.appHmacKeys.put(request.match.group(2), body.get("HmacKey").getAsString());
        JsonObject reply = new JsonObject();
        reply.addProperty("DeviceAuthToken", UUID.randomUUID().toString());
        return Reply.json(reply);
    }

    private boolean isKnownGroup(String groupId)
    {
        for (String group : groups)
        {
            if (group.equalsIgnoreCase(groupId))
            {
                return true;
            }
        }
        return false;
    }

    /** Login type check: the stand-in's groups sign in with user name and password (200). */
    private Reply loginType(Request request)
    {
        if (!isKnownGroup(request.header("ActivationCode")))
        {
            return Reply.empty(400);
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("RedirectUrl", "");
        return Reply.json(reply);
    }

    private Reply loginTypeV2(Request request)
    {
        if (!isKnownGroup(request.header("ActivationCode")))
        {
            return Reply.empty(400);
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("authenticationType", "UnKnown");
        return Reply.json(reply);
    }

    private Reply userInformation(Request request)
    {
        long userId = Long.parseLong(request.match.group(1));
        if (!isSigned(request))
        {
            return Reply.empty(401);
        }
        for (Device device : devices.values())
        {
            if (device.userId == userId)
            {
                JsonObject reply = new JsonObject();
                reply.addProperty("UserName", device.user);
                return Reply.json(reply);
            }
        }
        return Reply.empty(404);
    }

    /** An analytics token for the device: a JWT (unsigned, "alg":"none") naming the device and its user. */
    private Reply analyticsToken(Request request)
    {
        Device device = devices.get(request.match.group(1));
        if (device == null || !"jwt".equalsIgnoreCase(request.query.get("tokentype")))
        {
            return Reply.empty(404);
        }
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        JsonObject claims = new JsonObject();
        claims.addProperty("sub", device.uid);
        claims.addProperty("user", device.user);
        claims.addProperty("iat", System.currentTimeMillis() / 1000);
        String token = encoder.encodeToString("{\"alg\":\"none\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + encoder.encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8)) + ".";
        JsonObject reply = new JsonObject();
        reply.addProperty("Token", token);
        return Reply.json(reply);
    }

    /**
     * Pinned keys, by host: the host asked about (URL query) or the one the request came to. Each
     * list is empty: the pinning service asks the console by host alone (port 443), which a
     * stand-in on a free loopback port never is, so no pin the stand-in could give is ever fetched.
     */
    private Reply pinnedKeys(Request request)
    {
        String host = request.query.get("url");
        if (host == null)
        {
            String hostHeader = request.header("Host");
            host = hostHeader == null ? "" : hostHeader.replaceFirst(":[0-9]+$", "");
        }
        JsonObject reply = new JsonObject();
        reply.add(host, new JsonArray());
        return Reply.json(reply);
    }

    /** The trust service is this stand-in itself. */
    private Reply trustServiceSettings(Request request)
    {
        JsonObject reply = new JsonObject();
        reply.addProperty("Uri", getUrl());
        return Reply.json(reply);
    }

    private Reply sdkSettings(Request request)
    {
        String uid = request.query.get("uid");
        if (uid == null || !devices.containsKey(uid))
        {
            return Reply.text(500, "text/plain", "device not enrolled");
        }
        String configType = request.query.getOrDefault("configtypeid", "");
        String json = settings.get(configType);
        if (json == null)
        {
            JsonObject empty = new JsonObject();
            empty.add("PayloadGroups", new JsonArray());
            json = empty.toString();
        }
        return Reply.text(200, "application/json", json);
    }

    private Reply requestCertificate(Request request) throws Exception
    {
        Device device = devices.get(request.header("aw-device-uid"));
        if (device == null || !isSigned(request))
        {
            return Reply.empty(401);
        }
        String issuer = URLDecoder.decode(request.match.group(1), StandardCharsets.UTF_8);
        String password = UUID.randomUUID().toString().substring(0, 12);
        byte[] pkcs12 = CertificateIssuer.issuePkcs12("CN=" + device.user + ", OU=" + issuer, device.user, password.toCharArray());
        JsonObject reply = new JsonObject();
        reply.addProperty("ResponseType", "Certificate");
        reply.addProperty("Pkcs12", Base64.getEncoder().encodeToString(pkcs12));
        reply.addProperty("Password", password);
        reply.addProperty("Url", "null");
        reply.addProperty("Challenge", "null");
        reply.addProperty("SubjectName", "CN=" + device.user);
        reply.addProperty("SubjectAlternateName", "null");
        reply.addProperty("KeyUsage", "160");
        reply.addProperty("KeySize", "2048");
        reply.addProperty("KeyType", "RSA");
        reply.addProperty("Message", "null");
        reply.addProperty("Success", "1");
        return Reply.json(reply);
    }

    private Reply storeKey(Request request)
    {
        Device device = deviceOf(request);
        if (device == null || !isSigned(request))
        {
            return Reply.empty(device == null ? 404 : 403); // an HMAC the console doesn't take: 403
        }
        JsonObject body = request.bodyJson();
        JsonObject req = body.has("req") ? body.getAsJsonObject("req") : body; // the legacy form wraps it
        if (req == null || !req.has("Base64EncodedKey"))
        {
            return Reply.empty(400);
        }
        device.escrowedKey = req.get("Base64EncodedKey").getAsString();
        return Reply.empty(200);
    }

    private Reply retrieveKey(Request request)
    {
        Device device = deviceOf(request);
        if (device == null || !isSigned(request))
        {
            return Reply.empty(device == null ? 404 : 403);
        }
        if (device.escrowedKey == null)
        {
            return Reply.empty(404);
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("Base64EncodedKey", device.escrowedKey);
        return Reply.json(reply);
    }

    private Reply upload(String kind, Request request)
    {
        if (request.body.length == 0)
        {
            return Reply.empty(400);
        }
        uploads.computeIfAbsent(kind, k -> new CopyOnWriteArrayList<>()).add(request.body);
        return Reply.empty(200);
    }

    /** Device events (the NIAP event log): the console answers a stored batch with 201 Created. */
    private Reply events(Request request)
    {
        Reply stored = upload("event", request);
        return stored.status == 200 ? Reply.empty(201) : stored;
    }

    /** A beacon check-in: Status 1 for a device the console holds, -1 (record invalid) for any other. */
    private Reply beacon(Request request)
    {
        Reply stored = upload("beacon", request);
        if (stored.status != 200)
        {
            return stored;
        }
        Matcher uid = Pattern.compile("\"DeviceIdentifier\"\\s*:\\s*\"([^\"]+)\"").matcher(request.bodyText());
        JsonObject d = new JsonObject();
        d.addProperty("Status", uid.find() && devices.containsKey(uid.group(1)) ? 1 : -1);
        JsonObject reply = new JsonObject();
        reply.add("d", d);
        return Reply.json(reply);
    }

    private Reply unenroll(Request request)
    {
        Device device = deviceOf(request);
        if (device == null || !isSigned(request))
        {
            return Reply.empty(device == null ? 404 : 401);
        }
        device.enrollmentStatus = 8;
        device.hmacKey = null;
        return Reply.empty(200);
    }

    /** The command poll: no command is queued, so the reply is empty (a body would be read as a command and polled again). */
    private Reply commands(Request request)
    {
        return Reply.empty(200);
    }

    /** Starts the stand-in on the port given (or a free one) and prints its URL. */
    public static void main(String[] args) throws Exception
    {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        ConsoleStandIn standIn = new ConsoleStandIn().start(port);
        System.out.println("console stand-in at " + standIn.getUrl());
        Thread.currentThread().join();
    }
}
