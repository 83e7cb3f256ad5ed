package app.storage;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

@RunWith(RobolectricTestRunner.class)
public class Tls12SocketFactoryTest {

    @Test
    public void socketsComeBackWithOnlyTls12Enabled() throws Exception {
        Tls12SocketFactory factory = new Tls12SocketFactory(SSLContext.getDefault().getSocketFactory());
        InetAddress local = InetAddress.getLoopbackAddress();
        try (ServerSocket server = new ServerSocket(0, 2, local);
             Socket direct = factory.createSocket(local, server.getLocalPort());
             Socket plain = new Socket(local, server.getLocalPort());
             Socket layered = factory.createSocket(plain, "localhost", server.getLocalPort(), true)) {
            String[] only12 = {"TLSv1.2"};
            assertArrayEquals(only12, ((SSLSocket) direct).getEnabledProtocols());
            assertArrayEquals(only12, ((SSLSocket) layered).getEnabledProtocols());
        }
    }
}
