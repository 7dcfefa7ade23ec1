/*
 * Apache HttpClient socket factory for https whose SSL sockets come from a TLS context that checks
 * servers through PinnedTrustManager. The context is built on first use and then reused both for
 * new sockets and for layering TLS over an existing socket. connectSocket binds when a local
 * address or port is asked for, connects with the connection timeout, and sets the read timeout
 * from the same params.
 */
package com.dravano.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * HTTPS Layered socket factory with TLS encryption support.
 *
 */
public class TlsSocketFactory implements LayeredSocketFactory {
    private SSLContext sslContext = null;

    /**
     * Any setup failure, including from PinnedTrustManager's constructor, surfaces as an
     * IOException carrying only the message.
     */
    private static SSLContext createSslContext() throws IOException {
        try {
            SSLContext sslcontext = SSLContext.getInstance("TLS");
            sslcontext.init(null, new TrustManager[] {new PinnedTrustManager()}, null);
            return sslcontext;
        } catch (Exception ex) {
            throw new IOException(ex.getMessage());
        }
    }

    /**
     * Built on the first socket request and kept for the life of this factory instance.
     */
    private SSLContext getSslContext() throws IOException {
        if (this.sslContext == null) {
            this.sslContext = createSslContext();
        }
        return this.sslContext;
    }

    @Override
    public Socket connectSocket(
            final Socket socket,
            final String host,
            final int port,
            final InetAddress localAddress,
            final int localPort,
            final HttpParams params) throws IOException {

        int connTimeout = HttpConnectionParams.getConnectionTimeout(params);
        int soTimeout = HttpConnectionParams.getSoTimeout(params);

        InetSocketAddress remoteAddress = new InetSocketAddress(host, port);
        // A socket passed in must already be an SSLSocket, or the cast throws ClassCastException.
        SSLSocket sslsock = (SSLSocket) ((socket == null) ? createSocket() : socket);

        if ((localAddress != null) || (localPort > 0)) {
            // we need to bind explicitly
            int bindPort = localPort;
            // A local address with a negative port binds to any free port.
            if (bindPort < 0) {
                bindPort = 0; // indicates "any"
            }
            InetSocketAddress isa =
                    new InetSocketAddress(localAddress, bindPort);
            sslsock.bind(isa);
        }

        // A connection timeout of 0 waits without limit, per Socket.connect; the read timeout
        // applies to later reads.
        sslsock.connect(remoteAddress, connTimeout);
        sslsock.setSoTimeout(soTimeout);
        return sslsock;

    }

    @Override
    public Socket createSocket() throws IOException {
        return getSslContext().getSocketFactory().createSocket();
    }

    @Override
    public boolean isSecure(final Socket socket) throws IllegalArgumentException {
        // Reports every socket as secure, whatever is passed.
        return true;
    }

    @Override
    public Socket createSocket(
            final Socket socket,
            final String host,
            final int port,
            final boolean autoClose) throws IOException {
        return getSslContext().getSocketFactory().createSocket(socket, host, port, autoClose);
    }

    @Override
    public boolean equals(final Object obj) {
        // Any two instances of exactly this class are equal, and hashCode matches by using the
        // class's hash; subclasses are not equal to it.
        return ((obj != null) && obj.getClass().equals(TlsSocketFactory.class));
    }

    @Override
    public int hashCode() {
        return TlsSocketFactory.class.hashCode();
    }

}
