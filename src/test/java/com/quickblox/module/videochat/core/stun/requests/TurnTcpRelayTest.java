/*
 * Runs a TURN sequence over TCP. A TCP binding yields an XOR-mapped address, which the allocation
 * request permits as a peer, and the allocation returns its control socket and relay address. A
 * background thread then runs the connection-attempt and bind step on that control socket,
 * completing two futures with the data streams once a peer connects to the relay. The test
 * connects as that peer and checks that bytes pass through the relay in both directions.
 */
package com.quickblox.module.videochat.core.stun.requests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.quickblox.module.videochat.model.utils.VideoChatUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * TURN over TCP against coturn: allocate a relay, permit the peer found by a binding, accept
 * the peer's connection (ConnectionAttempt, then ConnectionBind) and exchange data through it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(manifest = Config.NONE, sdk = 35)
public class TurnTcpRelayTest {

    @Test
    public void allocatePermitAcceptAndBind() throws Exception {
        // Fails fast when no server answers.
        StunBindingTest.requireServer();
        AtomicReference<String> binding = new AtomicReference<String>();
        new TcpBindingRequestRunnable((address, socket, port) -> binding.set(address)).run();
        // The hex after the last comma becomes the XOR-mapped peer address bytes passed to the
        // permission request.
        byte[] peerXorAddress = VideoChatUtils.fromHexToByteArray(
                binding.get().substring(binding.get().lastIndexOf(',') + 1));

        AtomicReference<Socket> control = new AtomicReference<Socket>();
        AtomicReference<String> relay = new AtomicReference<String>();
        new TcpAllocationCreatePermissionRequest(peerXorAddress, (socket, relayIpPort) -> {
            control.set(socket);
            relay.set(relayIpPort);
        }).run();
        assertNotNull(relay.get());
        assertTrue(relay.get(), relay.get().startsWith("127.0.0.1:"));

        CompletableFuture<DataInputStream> in = new CompletableFuture<DataInputStream>();
        CompletableFuture<DataOutputStream> out = new CompletableFuture<DataOutputStream>();
        // Runs on its own thread because the test thread must make the peer connection this step
        // waits for.
        new Thread(new TcpConnectionAttemptConnectToTurnBindRequests(control.get(), (dataSocket, dos, dis) -> {
            out.complete(dos);
            in.complete(dis);
        })).start();

        String[] relayAddress = relay.get().split(":");
        try (Socket peer = new Socket(relayAddress[0], Integer.parseInt(relayAddress[1]))) {
            // Waits up to 10 s for the bind step to hand over its streams.
            DataInputStream relayed = in.get(10, TimeUnit.SECONDS);
            peer.getOutputStream().write("from peer".getBytes(StandardCharsets.US_ASCII));
            byte[] fromPeer = new byte[9];
            // readFully waits for exactly 9 bytes, however the relay splits them.
            relayed.readFully(fromPeer);
            assertEquals("from peer", new String(fromPeer, StandardCharsets.US_ASCII));

            out.get().write("to peer".getBytes(StandardCharsets.US_ASCII));
            byte[] toPeer = new byte[7];
            new DataInputStream(peer.getInputStream()).readFully(toPeer);
            assertEquals("to peer", new String(toPeer, StandardCharsets.US_ASCII));
        }
        // The control socket stays open through the whole exchange and is closed only at the end.
        control.get().close();
    }
}
