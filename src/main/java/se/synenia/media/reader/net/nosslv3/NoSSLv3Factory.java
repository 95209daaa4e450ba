/*
 * Wraps the platform's default HTTPS socket factory so that every socket it creates passes through
 * one check and comes back as a NoSSLv3SSLSocket when it is an SSLSocket. This covers both newly
 * connected sockets and sockets layered over an existing one. Cipher suite queries go straight to
 * the wrapped factory.
 */
package se.synenia.media.reader.net.nosslv3;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/** This class is a wrapper used to provide a NoSSLv3SSLSocket whenever an SSL socket is created. */
public class NoSSLv3Factory extends SSLSocketFactory {
    
    private final SSLSocketFactory delegate;
    
    public NoSSLv3Factory() {
        // The delegate is captured once, at construction. If this factory is later installed as
        // the HttpsURLConnection default, it still delegates to the earlier default rather than to
        // itself.
        this.delegate = HttpsURLConnection.getDefaultSSLSocketFactory();
    }
    
    private static Socket makeSocketSafe(Socket socket) {
        // Only SSLSocket instances are wrapped; a plain Socket from the delegate is returned
        // unchanged.
        if (socket instanceof SSLSocket) {
            socket = new NoSSLv3SSLSocket((SSLSocket) socket);
        }
        return socket;
    }
    
    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return makeSocketSafe(delegate.createSocket(host, port));
    }
    
    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return makeSocketSafe(delegate.createSocket(host, port, localHost, localPort));
    }
    
    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return makeSocketSafe(delegate.createSocket(host, port));
    }
    
    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return makeSocketSafe(delegate.createSocket(address, port, localAddress, localPort));
    }
    
    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose)  throws IOException {
        // Layers over the given socket s; the result is checked and wrapped like the sockets from
        // the other overloads.
        return makeSocketSafe(delegate.createSocket(s, host, port, autoClose));
    }
    
    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }
    
    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }
}
