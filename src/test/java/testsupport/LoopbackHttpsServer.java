/*
 * Runs a real TLS endpoint on loopback for clients that speak HTTPS themselves. The constructor
 * makes an RSA key and a self-signed certificate, keeps both in an in-memory PKCS12 store, and
 * builds a TLS context from it. The server then binds to a free port and sends every path to
 * handle, which records the request and answers with the current status and body. A test reads the
 * port from address, may change the answer with answer, and calls close to stop it.
 */
package testsupport;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.bouncycastle.asn1.x509.GeneralName;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import standin.RestBackend;

/**
 * A real HTTPS server for tests, on 127.0.0.1 and a free port, with a self-signed certificate
 * (for IP 127.0.0.1) made at start. It answers every request with the set status and body and
 * records what was asked. Nothing leaves the machine.
 */
public final class LoopbackHttpsServer implements AutoCloseable {

    /** One request as the server received it. */
    public static final class Received {
        public final String method;
        public final String path;
        /**
         * The exchange's own header map, kept as received.
         */
        public final Headers headers;
        /**
         * Decoded as UTF-8; a request without a body gives "".
         */
        public final String body;

        Received(String method, String path, Headers headers, String body) {
            this.method = method;
            this.path = path;
            this.headers = headers;
            this.body = body;
        }
    }

    /**
     * No authority signed it, so a client must trust this exact certificate to connect.
     */
    public final X509Certificate certificate;
    /**
     * Synchronized because handle runs on the server's thread while the test reads.
     */
    public final List<Received> requests = Collections.synchronizedList(new ArrayList<>());
    private final HttpsServer server;
    /**
     * Unless answer is called, each request gets 200 and an empty JSON object.
     */
    private volatile int status = 200;
    private volatile String body = "{}";

    public LoopbackHttpsServer() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        certificate = RestBackend.selfSigned(keys, "127.0.0.1", new GeneralName(GeneralName.iPAddress, "127.0.0.1"));
        // The same password locks the key entry and unlocks it in the key manager; they must
        // match.
        char[] password = "test".toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        // Loading with nulls creates an empty store; setKeyEntry throws on a store that was never
        // loaded.
        store.load(null, null);
        store.setKeyEntry("server", keys.getPrivate(), password, new Certificate[]{certificate});
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(store, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        // Port 0 lets the system pick a free port, and a backlog of 0 uses the system default.
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle);
        server.start();
    }

    /** "127.0.0.1:<port>", as a user would type the server. */
    public String address() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    public void answer(int status, String body) {
        this.status = status;
        this.body = body;
    }

    private void handle(HttpExchange exchange) throws IOException {
        // The body is read in full before replying, so it is recorded even when the client sends
        // nothing.
        String received = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        requests.add(new Received(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                exchange.getRequestHeaders(), received));
        byte[] out = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        // An empty body gives length 0, which this API treats as chunked, so closing the stream
        // ends the response.
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(out);
        }
    }

    @Override
    public void close() {
        // A delay of 0 stops at once, without waiting for open exchanges to finish.
        server.stop(0);
    }
}
