/*
 * An SSLSocket that passes every call it overrides to a wrapped socket, filtering SSLv3 out of the
 * protocol lists on the way in. Protocols are filtered in the constructor, in setEnabledProtocols
 * and in setSSLParameters, so the handshake only offers what is left. Getters return the wrapped
 * socket's values unchanged. Only overridden methods reach the wrapped socket; any other Socket
 * method, such as setKeepAlive, runs on this object's own base socket, which is never connected.
 */
package se.synenia.media.reader.net.nosslv3;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

/**
 * An SSL socket that wraps another and never enables SSLv3 on it: SSLv3 is dropped from the
 * wrapped socket's protocols at once and from every protocol list set later.
 */
public class NoSSLv3SSLSocket extends SSLSocket {
    private static final String SSL_V3 = "SSLv3";

    /**
     * The socket that does all the work; this wrapper owns it and closes it on close.
     */
    private final SSLSocket delegate;

    public NoSSLv3SSLSocket(SSLSocket delegate) {
        this.delegate = delegate;
        // This runs the overriding setter on the wrapped socket's current list, so SSLv3 is gone
        // at once. For example, ["SSLv3", "TLSv1.2"] becomes ["TLSv1.2"]. It relies on delegate
        // being assigned first.
        setEnabledProtocols(delegate.getEnabledProtocols());
    }

    /**
     * Returns a new array in the same order without the first entry equal to "SSLv3". The match is
     * exact and case-sensitive, and the input array is left unchanged.
     */
    private static String[] withoutSSLv3(String[] protocols) {
        List<String> kept = new ArrayList<>(Arrays.asList(protocols));
        kept.remove(SSL_V3);
        return kept.toArray(new String[0]);
    }

    @Override
    public void setEnabledProtocols(String[] protocols) {
        delegate.setEnabledProtocols(withoutSSLv3(protocols));
    }

    @Override
    public void setSSLParameters(SSLParameters params) {
        // Null protocols mean the parameters set none, so they pass on untouched. Otherwise the
        // caller's SSLParameters object itself is changed before it is handed on.
        if (params.getProtocols() != null) {
            params.setProtocols(withoutSSLv3(params.getProtocols()));
        }
        delegate.setSSLParameters(params);
    }

    @Override
    public SSLParameters getSSLParameters() {
        // Returned straight from the wrapped socket, so it shows the already filtered protocols.
        return delegate.getSSLParameters();
    }

    @Override
    public String[] getEnabledProtocols() {
        return delegate.getEnabledProtocols();
    }

    @Override
    public String[] getSupportedProtocols() {
        return delegate.getSupportedProtocols();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    @Override
    public String[] getEnabledCipherSuites() {
        return delegate.getEnabledCipherSuites();
    }

    @Override
    public void setEnabledCipherSuites(String[] suites) {
        // Cipher suites pass through unfiltered; only protocols are checked.
        delegate.setEnabledCipherSuites(suites);
    }

    @Override
    public SSLSession getSession() {
        return delegate.getSession();
    }

    @Override
    public void addHandshakeCompletedListener(HandshakeCompletedListener listener) {
        delegate.addHandshakeCompletedListener(listener);
    }

    @Override
    public void removeHandshakeCompletedListener(HandshakeCompletedListener listener) {
        delegate.removeHandshakeCompletedListener(listener);
    }

    @Override
    public void startHandshake() throws IOException {
        // The handshake uses the wrapped socket's protocol list, which every setter here has
        // already filtered.
        delegate.startHandshake();
    }

    @Override
    public void setUseClientMode(boolean mode) {
        delegate.setUseClientMode(mode);
    }

    @Override
    public boolean getUseClientMode() {
        return delegate.getUseClientMode();
    }

    @Override
    public void setNeedClientAuth(boolean need) {
        delegate.setNeedClientAuth(need);
    }

    @Override
    public boolean getNeedClientAuth() {
        return delegate.getNeedClientAuth();
    }

    @Override
    public void setWantClientAuth(boolean want) {
        delegate.setWantClientAuth(want);
    }

    @Override
    public boolean getWantClientAuth() {
        return delegate.getWantClientAuth();
    }

    @Override
    public void setEnableSessionCreation(boolean flag) {
        delegate.setEnableSessionCreation(flag);
    }

    @Override
    public boolean getEnableSessionCreation() {
        return delegate.getEnableSessionCreation();
    }

    @Override
    public void connect(SocketAddress endpoint, int timeout) throws IOException {
        // Connecting and binding act on the wrapped socket only, which is why the state queries
        // below also read from it.
        delegate.connect(endpoint, timeout);
    }

    @Override
    public void bind(SocketAddress bindpoint) throws IOException {
        delegate.bind(bindpoint);
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return delegate.getInputStream();
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        return delegate.getOutputStream();
    }

    @Override
    public void close() throws IOException {
        // Closes the wrapped socket; this object's own base socket is not closed.
        delegate.close();
    }

    @Override
    public boolean isConnected() {
        return delegate.isConnected();
    }

    @Override
    public boolean isClosed() {
        return delegate.isClosed();
    }

    @Override
    public InetAddress getInetAddress() {
        return delegate.getInetAddress();
    }

    @Override
    public int getPort() {
        return delegate.getPort();
    }

    @Override
    public InetAddress getLocalAddress() {
        return delegate.getLocalAddress();
    }

    @Override
    public int getLocalPort() {
        return delegate.getLocalPort();
    }

    @Override
    public SocketAddress getRemoteSocketAddress() {
        return delegate.getRemoteSocketAddress();
    }

    @Override
    public void setSoTimeout(int timeout) throws SocketException {
        delegate.setSoTimeout(timeout);
    }

    @Override
    public int getSoTimeout() throws SocketException {
        return delegate.getSoTimeout();
    }

    @Override
    public void setTcpNoDelay(boolean on) throws SocketException {
        delegate.setTcpNoDelay(on);
    }

    @Override
    public void shutdownInput() throws IOException {
        delegate.shutdownInput();
    }

    @Override
    public void shutdownOutput() throws IOException {
        delegate.shutdownOutput();
    }
}
