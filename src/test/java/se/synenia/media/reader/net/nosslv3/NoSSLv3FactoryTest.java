/*
 * Opens a socket from NoSSLv3Factory to a local server socket on a free port and checks that
 * requesting SSLv3 together with TLSv1.2 leaves only TLSv1.2 enabled. No handshake takes place;
 * only the socket's enabled protocols are inspected.
 */
package se.synenia.media.reader.net.nosslv3;

import static org.junit.Assert.assertArrayEquals;

import java.net.InetAddress;
import java.net.ServerSocket;

import javax.net.ssl.SSLSocket;

import org.junit.Test;

/** The factory's sockets never enable SSLv3. */
public class NoSSLv3FactoryTest {
    @Test
    public void socketDropsSSLv3FromTheProtocolsItIsGiven() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
             SSLSocket socket = (SSLSocket) new NoSSLv3Factory().createSocket(InetAddress.getLoopbackAddress(), server.getLocalPort())) {
            socket.setEnabledProtocols(new String[] {"SSLv3", "TLSv1.2"});

            assertArrayEquals(new String[] {"TLSv1.2"}, socket.getEnabledProtocols());
        }
    }
}
