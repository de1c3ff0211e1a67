package testsupport;

import org.bouncycastle.asn1.x509.GeneralName;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.util.DNSUtil;
import org.jivesoftware.smack.util.dns.DNSResolver;
import org.jivesoftware.smack.util.dns.HostAddress;
import org.jivesoftware.smack.util.dns.SRVRecord;
import org.minidns.dnsname.DnsName;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import javax.net.ssl.X509TrustManager;

import standin.RestBackend;

/**
 * Debian's prosody (apt-get install prosody) on loopback, for the tests that chat over XMPP: a config
 * made in a temporary folder (c2s on 127.0.0.1 and a free port, the virtual host and its MUC component
 * conference.<domain>, TLS with a certificate made here), the users registered with prosodyctl, the
 * server started as its own process and stopped by its pid. The app trusts its certificate once the
 * user accepted it, as the app's HTTPS does; Smack's resolver answers from loopback only, so no DNS
 * query leaves the machine. Start it once per test class.
 */
public final class Prosody implements AutoCloseable {
    public final String domain;
    public final int port;
    public final X509Certificate certificate;
    private final Path dir;
    private final Process process;

    /** Starts prosody for the domain with these users (user name -> password). */
    public static Prosody start(String domain, Map<String, String> users) throws Exception {
        return new Prosody(domain, users);
    }

    private Prosody(String domain, Map<String, String> users) throws Exception {
        this.domain = domain;
        dir = Files.createTempDirectory("prosody");
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = free.getLocalPort();
        }
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        certificate = RestBackend.selfSigned(keys, domain, new GeneralName(GeneralName.dNSName, domain),
                new GeneralName(GeneralName.dNSName, "conference." + domain), new GeneralName(GeneralName.iPAddress, "127.0.0.1"));
        write("key.pem", pem("PRIVATE KEY", keys.getPrivate().getEncoded()));
        write("cert.pem", pem("CERTIFICATE", certificate.getEncoded()));
        Files.createDirectories(dir.resolve("data"));
        Files.createDirectories(dir.resolve("certs"));
        String user = System.getProperty("user.name");
        write("prosody.cfg.lua", String.join("\n",
                "prosody_user = " + lua(user), "prosody_group = " + lua(user), "run_as_root = true",
                "data_path = " + lua(dir.resolve("data")), "certificates = " + lua(dir.resolve("certs")),
                "pidfile = " + lua(dir.resolve("prosody.pid")), "admin_socket = " + lua(dir.resolve("admin.sock")),
                "log = { info = " + lua(dir.resolve("prosody.log")) + " }",
                "interfaces = { \"127.0.0.1\" }", "c2s_ports = { " + port + " }", "c2s_direct_tls_ports = { }",
                "s2s_ports = { }", "component_ports = { }", "http_ports = { }", "https_ports = { }",
                "modules_enabled = { \"disco\", \"roster\", \"saslauth\", \"tls\", \"blocklist\", \"carbons\","
                        + " \"ping\", \"private\", \"vcard\", \"lastactivity\" }",
                "modules_disabled = { \"s2s\", \"offline\" }", "authentication = \"internal_plain\"", "c2s_require_encryption = true",
                "ssl = { key = " + lua(dir.resolve("key.pem")) + ", certificate = " + lua(dir.resolve("cert.pem")) + " }",
                "VirtualHost " + lua(domain),
                "Component " + lua("conference." + domain) + " \"muc\"",
                // The app's group create joins its new room again (Smack leaves and re-enters): the
                // room made again is open at once, as the configured one was.
                "muc_room_locking = false", ""));
        String config = dir.resolve("prosody.cfg.lua").toString();
        for (Map.Entry<String, String> account : users.entrySet()) {
            run("prosodyctl", "--config", config, "register", account.getKey(), domain, account.getValue());
        }
        process = new ProcessBuilder("prosody", "-F", "--config", config)
                .redirectErrorStream(true).redirectOutput(dir.resolve("prosody.out").toFile()).start();
        long end = System.currentTimeMillis() + 10_000;
        while (!accepts()) {
            if (!process.isAlive() || System.currentTimeMillis() > end) {
                close();
                throw new IOException("prosody did not start: " + Files.readString(dir.resolve("prosody.out")));
            }
            Thread.sleep(20);
        }

        useLoopback();
    }

    /**
     * Smack resolving names from loopback only (Robolectric's sandbox keeps Smack's state per test
     * class, so a test calls this where it begins).
     */
    public static void useLoopback() {
        DNSUtil.setDNSResolver(new DNSResolver(false) {
            @Override
            protected List<SRVRecord> lookupSRVRecords0(DnsName name, List<HostAddress> failed,
                                                        ConnectionConfiguration.DnssecMode mode) {
                return Collections.emptyList();
            }

            @Override
            protected List<InetAddress> lookupHostAddress0(DnsName name, List<HostAddress> failed,
                                                           ConnectionConfiguration.DnssecMode mode) {
                String host = name.toString();
                return host.equals("localhost") || host.equals("127.0.0.1")
                        ? Collections.singletonList(InetAddress.getLoopbackAddress()) : Collections.emptyList();
            }
        });
    }

    /** Trusts this server's certificate only: for the other users' clients. */
    public X509TrustManager trustManager() {
        return new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                throw new CertificateException("no client certificates");
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                if (!chain[0].equals(certificate)) {
                    throw new CertificateException("not the chat server's certificate");
                }
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[]{certificate};
            }
        };
    }

    private boolean accepts() {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("127.0.0.1", port), 200);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public void close() throws Exception {
        if (process != null) {
            process.destroy();
            process.waitFor();
        }
        try (Stream<Path> files = Files.walk(dir)) {
            files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        }
    }

    private void run(String... command) throws Exception {
        Process run = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(run.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (run.waitFor() != 0) {
            throw new IOException(String.join(" ", command) + ": " + output);
        }
    }

    private void write(String name, String text) throws IOException {
        Files.writeString(dir.resolve(name), text);
    }

    private static String lua(Object value) {
        return "\"" + value.toString().replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static String pem(String type, byte[] der) {
        return "-----BEGIN " + type + "-----\n" + Base64.getMimeEncoder(64, new byte[]{'\n'}).encodeToString(der)
                + "\n-----END " + type + "-----\n";
    }
}
