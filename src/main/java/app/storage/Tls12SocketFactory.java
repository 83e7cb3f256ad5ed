/*
 * Wraps another SSLSocketFactory so that each SSL socket it creates has only TLS 1.2 enabled. Each
 * createSocket overload forwards to the delegate and passes the result through enableTls12. Cipher
 * suite queries go straight to the delegate.
 */
package app.storage;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class Tls12SocketFactory extends SSLSocketFactory {

    private final SSLSocketFactory delegate;

    private static final String[] TLS_PROTOCOLS = {"TLSv1.2"};

    public Tls12SocketFactory(SSLSocketFactory baseFactory) {
        this.delegate = baseFactory;
    }

    private Socket enableTls12(Socket socket) {
        // Non-SSL sockets are returned unchanged. setEnabledProtocols replaces the whole list, so
        // TLS 1.0, 1.1 and 1.3 are all disabled on these sockets.
        if (socket instanceof SSLSocket) {
            ((SSLSocket) socket).setEnabledProtocols(TLS_PROTOCOLS);
        }
        return socket;
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        return enableTls12(delegate.createSocket(s, host, port, autoClose));
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return enableTls12(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return enableTls12(delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return enableTls12(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return enableTls12(delegate.createSocket(address, port, localAddress, localPort));
    }
}
