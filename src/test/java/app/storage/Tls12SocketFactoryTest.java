/*
 * Checks that sockets made by a Tls12SocketFactory wrapping the default SSL factory have only
 * TLSv1.2 enabled. A loopback server on a free port gives createSocket a real endpoint, and
 * reading the enabled protocols needs no handshake.
 */
package app.storage;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.*;

import javax.net.ssl.*;

@RunWith(RobolectricTestRunner.class)
public class Tls12SocketFactoryTest {

    @Test
    public void socketsComeBackWithOnlyTls12Enabled() throws Exception {
        Tls12SocketFactory factory = new Tls12SocketFactory(SSLContext.getDefault().getSocketFactory());
        InetAddress local = InetAddress.getLoopbackAddress();
        try (ServerSocket server = new ServerSocket(0, 1, local);
             Socket socket = factory.createSocket(local, server.getLocalPort())) {
            assertArrayEquals(new String[]{"TLSv1.2"}, ((SSLSocket) socket).getEnabledProtocols());
        }
    }
}
