/*
 * Builds one TLS SSLContext whose trust decisions come from a CertificateTrustManager, then
 * forwards every SSLSocketFactory call to that context's factory. Wrapping the factory rather than
 * exposing it lets callers create this factory directly with a context and handler. All sockets
 * and cipher suite queries therefore share a single context and trust manager.
 */
package unnamed;

import android.content.Context;
import android.os.Handler;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * TLS sockets that trust what {@link CertificateTrustManager} trusts: the platform's certificates,
 * plus the ones the user accepted when asked (the question is posted to the given handler).
 */
public class AppSslSocketFactory extends SSLSocketFactory {

    private final SSLSocketFactory delegate;

    public AppSslSocketFactory(Context context, Handler handler) throws GeneralSecurityException {
        // "TLS" lets the provider negotiate any TLS version it supports rather than pinning one.
        SSLContext sslContext = SSLContext.getInstance("TLS");
        // Passing this array replaces the platform's default trust manager, so server chains are
        // judged only by CertificateTrustManager; null keeps the provider's default key managers.
        sslContext.init(null, new TrustManager[]{new CertificateTrustManager(context, handler)},
                new SecureRandom());
        // The factory is taken once here and reused for every socket below.
        delegate = sslContext.getSocketFactory();
    }

    /**
     * Answers come from the delegate, so the reported suites match the ones its sockets actually
     * use.
     */
    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket() throws IOException {
        // Returns an unconnected socket; the caller connects it later.
        return delegate.createSocket();
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
            throws IOException {
        // Layers TLS over an already connected socket, for example one opened through a proxy;
        // with autoClose, closing the TLS socket also closes the underlying one.
        return delegate.createSocket(socket, host, port, autoClose);
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return delegate.createSocket(host, port);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort)
            throws IOException {
        return delegate.createSocket(host, port, localHost, localPort);
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return delegate.createSocket(host, port);
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress,
                               int localPort) throws IOException {
        return delegate.createSocket(address, port, localAddress, localPort);
    }
}
