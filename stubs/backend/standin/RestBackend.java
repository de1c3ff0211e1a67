package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.security.auth.x500.X500Principal;

/**
 * Stand-in for the product's REST backend (https://<profile address>/RESTful/index.php/...), which
 * can't be had: one small HTTPS server on 127.0.0.1 and a free port, with a certificate made at start.
 * It answers the paths the app calls in the shapes its parsers read, from in-memory state that what a
 * job posts, puts or deletes changes. Each area's paths are in its own *Routes class. Test class path only.
 */
public final class RestBackend implements AutoCloseable {

    /** One request as the app sent it: method, path groups, form or query fields, JSON body (and its bytes), headers. */
    public static final class Call {
        public final String method;
        public final String path;
        public final List<String> groups = new ArrayList<>();
        public final Map<String, String> fields = new LinkedHashMap<>();
        public final Map<String, List<String>> headers;
        public final String body;
        public final byte[] bytes;

        Call(HttpExchange exchange, String path, byte[] bytes) {
            this.method = exchange.getRequestMethod();
            this.path = path;
            this.headers = exchange.getRequestHeaders();
            this.bytes = bytes;
            this.body = new String(bytes, StandardCharsets.UTF_8);
            decode(exchange.getRequestURI().getRawQuery());
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                decode(body);
            }
        }

        private void decode(String form) {
            if (form == null || form.isEmpty()) {
                return;
            }
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                fields.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }

        /** A field of the form, the query or a JSON body. */
        public String field(String name) {
            if (fields.containsKey(name)) {
                return fields.get(name);
            }
            JSONObject json = json();
            return json.has(name) ? json.optString(name) : null;
        }

        public JSONObject json() {
            try {
                return body.trim().startsWith("{") ? new JSONObject(body) : new JSONObject();
            } catch (Exception e) {
                return new JSONObject();
            }
        }

        public String header(String name) {
            List<String> values = headers.get(name);
            return values == null || values.isEmpty() ? null : values.get(0);
        }

        /** The signed-in user, from the app token the request carries, or null. */
        public User user(RestBackend backend) {
            return backend.tokens.get(header("X-frSIP-App-Token"));
        }
    }

    /** An answer: HTTP status and body (text, or the bytes of a file). */
    public static final class Reply {
        public final int status;
        public final String body;
        public final String type;
        public final byte[] bytes;

        public Reply(int status, String body, String type) {
            this.status = status;
            this.body = body;
            this.type = type;
            this.bytes = body.getBytes(StandardCharsets.UTF_8);
        }

        public Reply(int status, byte[] bytes, String type) {
            this.status = status;
            this.body = "";
            this.type = type;
            this.bytes = bytes;
        }

        public static Reply json(Object body) {
            return new Reply(200, String.valueOf(body), "application/json; charset=utf-8");
        }

        public static Reply status(int status, Object body) {
            return new Reply(status, String.valueOf(body), "application/json; charset=utf-8");
        }
    }

    /** The answer to a request without a valid app token: the app signs the user out. */
    public static Reply unauthorized() {
        return Reply.status(401, new JSONObject(Map.of("success", false, "message", "Invalid token")));
    }

    public interface Handler {
        Reply handle(Call call) throws Exception;
    }

    /** A user of the phone system: extension, sign-in PIN, full name. */
    public static final class User {
        public final String extension;
        public final String username;
        public volatile String pin;
        public final String fullName;
        public volatile String email;
        /** Sign-in asks for a one-time code, "mailed" to mailedCode. */
        public volatile boolean twoFactor;
        public volatile String mailedCode;
        /** A password reset link was "mailed" (forgot password). */
        public volatile boolean resetMailed;
        /** Sent at sign-in: the account has messaging (chat), and must change its password. */
        public volatile boolean messaging = true;
        public volatile boolean changePasswordActive;

        public User(String extension, String username, String pin, String fullName) {
            this.extension = extension;
            this.username = username;
            this.pin = pin;
            this.fullName = fullName;
            this.email = username + "@example.test";
        }
    }

    private static final String BASE = "/RESTful/index.php/";
    /** The server version sent at sign-in. */
    public static final String VERSION = "5.4.0";

    public final X509Certificate certificate;
    public final Map<String, User> users = Collections.synchronizedMap(new LinkedHashMap<>());
    /** App token -> signed-in user. */
    public final Map<String, User> tokens = Collections.synchronizedMap(new LinkedHashMap<>());
    /** Every request received, "METHOD path", for tests and tries to look at. */
    public final List<String> received = Collections.synchronizedList(new ArrayList<>());
    private final List<Map.Entry<Pattern, Handler>> routes = new ArrayList<>();
    private final HttpsServer server;
    /** The IM paths' state, which the chat's XMPP server also reports to. */
    public final MessagingRoutes messaging = new MessagingRoutes();
    /** Sign-in, tokens and the QR web login's codes. */
    public final AccountRoutes account = new AccountRoutes();
    /** The numbering plan and schedule paths' state. */
    public final ScheduleRoutes schedule = new ScheduleRoutes();
    /** The event-dispatcher websocket, served beside the REST paths. */
    public final EventDispatcher events;

    public RestBackend() throws Exception {
        addUser(new User("201", "alice", "4711", "Alice Adams"));
        addUser(new User("202", "bob", "4712", "Bob Brown"));
        addUser(new User("203", "carol", "4713", "Carol Clark"));
        account.register(this);
        new CallRoutes().register(this);
        new ServiceRoutes().register(this);
        messaging.register(this);
        new ContactRoutes().register(this);
        new MeetingRoutes().register(this);
        new SettingsRoutes().register(this);
        schedule.register(this);

        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        certificate = selfSigned(keys, "127.0.0.1", new GeneralName(GeneralName.iPAddress, "127.0.0.1"),
                new GeneralName(GeneralName.dNSName, "localhost"));
        char[] password = "standin".toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setKeyEntry("server", keys.getPrivate(), password, new Certificate[]{certificate});
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(store, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::serve);
        server.start();
        events = new EventDispatcher(this, tls);
    }

    public void addUser(User user) {
        users.put(user.extension, user);
    }

    /**
     * Answers requests whose path after /RESTful/index.php/ matches the regular expression whole
     * (the app's URL names the verb: get/, post/, put/, delete/); its groups go to Call.groups.
     * A path outside /RESTful/index.php/ is matched whole, from its leading "/".
     */
    public void on(String pathRegex, Handler handler) {
        routes.add(Map.entry(Pattern.compile(pathRegex), handler));
    }

    /** "127.0.0.1:<port>", as a user types the server on the login screen. */
    public String address() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    private void serve(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String path = exchange.getRequestURI().getPath();
        received.add(exchange.getRequestMethod() + " " + path);
        Reply reply = Reply.status(404, new JSONObject(Map.of("success", false, "message", "Not found")));
        String rest = path.startsWith(BASE) ? path.substring(BASE.length()) : path;
        for (Map.Entry<Pattern, Handler> route : routes) {
            Matcher match = route.getKey().matcher(rest);
            if (match.matches()) {
                Call call = new Call(exchange, rest, body);
                for (int i = 1; i <= match.groupCount(); i++) {
                    call.groups.add(match.group(i));
                }
                try {
                    reply = route.getValue().handle(call);
                } catch (Exception e) {
                    reply = Reply.status(500, new JSONObject(Map.of("success", false, "message", String.valueOf(e))));
                }
                break;
            }
        }
        byte[] out = reply.bytes;
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        exchange.sendResponseHeaders(reply.status, out.length == 0 ? -1 : out.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(out);
        }
    }

    @Override
    public void close() {
        server.stop(0);
        try {
            events.stop(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** A certificate for the keys, made now and valid for a day, named by its common name and alternative names. */
    public static X509Certificate selfSigned(KeyPair keys, String commonName, GeneralName... names) throws Exception {
        X500Principal name = new X500Principal("CN=" + commonName);
        long now = System.currentTimeMillis();
        X509V3CertificateGenerator generator = new X509V3CertificateGenerator();
        generator.setSerialNumber(new BigInteger(63, new SecureRandom()).add(BigInteger.ONE));
        generator.setIssuerDN(name);
        generator.setSubjectDN(name);
        generator.setNotBefore(new Date(now - 60_000));
        generator.setNotAfter(new Date(now + 86_400_000));
        generator.setPublicKey(keys.getPublic());
        generator.setSignatureAlgorithm("SHA256withRSA");
        generator.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(names));
        byte[] encoded = generator.generate(keys.getPrivate()).getEncoded();
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(encoded));
    }
}
