/*
 * Runs the TCP and UDP binding requests against the server at VideoChatConstants.SERVER_IP and
 * checks the addresses they report through their callbacks. Each binding in the success tests runs
 * on the test thread via run(), and its callback stores the result in an atomic reference for the
 * assertions. One test points SERVER_IP at an address where nothing listens and restores it in
 * finally, because the field is shared static state.
 */
package com.quickblox.module.videochat.core.stun.requests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quickblox.module.videochat.model.definition.VideoChatConstants;

import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** STUN binding over TCP and UDP against coturn (stubs/coturn/run.sh). */
@RunWith(RobolectricTestRunner.class)
@Config(manifest = Config.NONE, sdk = 35)
public class StunBindingTest {

    /** 127.0.0.1 XOR the magic cookie 2112A442. */
    static final String XOR_LOOPBACK = "5E12A443";

    /** The bindings give nothing when nothing listens, so the server is checked first. */
    @Before
    public void serverIsUp() throws Exception {
        requireServer();
    }

    static void requireServer() throws Exception {
        try (Socket socket = new Socket()) {
            // Throws if nothing accepts within 2 s, which fails the test before any binding runs.
            socket.connect(new InetSocketAddress(VideoChatConstants.SERVER_IP, 3478), 2000);
        }
    }

    @Test
    public void bindingOverTcpGivesTheXorMappedAddress() {
        AtomicReference<String> fullAddress = new AtomicReference<String>();
        new TcpBindingRequestRunnable((address, socket, port) -> fullAddress.set(address)).run();

        // Takes the text after the last comma; its first four hex digits must be 0001 and its last
        // eight the XOR'd loopback address.
        String xorAddress = fullAddress.get().substring(fullAddress.get().lastIndexOf(',') + 1);
        assertEquals(16, xorAddress.length());
        assertTrue(xorAddress, xorAddress.startsWith("0001") && xorAddress.endsWith(XOR_LOOPBACK));
    }

    @Test
    public void bindingsEndWithoutAResultWhenNothingAnswers() throws Exception {
        String server = VideoChatConstants.SERVER_IP;
        // SERVER_IP is a mutable static field, so setting it redirects both bindings; finally puts
        // the old value back for the other tests.
        VideoChatConstants.SERVER_IP = "127.0.0.2"; // nothing listens there
        try {
            AtomicBoolean called = new AtomicBoolean();
            Thread tcp = new Thread(new TcpBindingRequestRunnable((address, socket, port) -> called.set(true)));
            Thread udp = new Thread(new UdpBindingRequestRunnable((socket, address) -> called.set(true)));
            for (Thread binding : new Thread[] {tcp, udp}) {
                // Daemon threads cannot keep the JVM running if a binding outlasts the joins.
                binding.setDaemon(true);
                binding.start();
            }
            // Each binding gets up to 5 s, after which it must have ended without calling back.
            tcp.join(5000);
            udp.join(5000);
            assertFalse("tcp", tcp.isAlive());
            assertFalse("udp", udp.isAlive());
            assertFalse(called.get());
        } finally {
            VideoChatConstants.SERVER_IP = server;
        }
    }

    @Test
    public void bindingOverUdpGivesTheMappedAddressOfItsSocket() {
        AtomicReference<DatagramSocket> socket = new AtomicReference<DatagramSocket>();
        AtomicReference<String> fullAddress = new AtomicReference<String>();
        new UdpBindingRequestRunnable((dataSocket, address) -> {
            socket.set(dataSocket);
            fullAddress.set(address);
        }).run();

        // The mapped address is the first comma-separated field and must equal the loopback
        // address with the callback socket's own port.
        String mapped = fullAddress.get().split(",")[0];
        assertEquals("127.0.0.1:" + socket.get().getLocalPort(), mapped);
        // The callback hands the socket over, so the test closes it.
        socket.get().close();
    }
}
