package com.quickblox.example;

import static com.quickblox.example.ChatExample.print;
import static com.quickblox.example.ChatExample.waitFor;

import com.quickblox.module.chat.QBChatService;
import com.quickblox.module.chat.listeners.ChatMessageListener;
import com.quickblox.module.chat.listeners.SessionListener;
import com.quickblox.module.chat.utils.QBChatUtils;
import com.quickblox.module.chat.xmpp.QBPrivateChat;
import com.quickblox.module.chat.xmpp.XMPPWrapper;
import com.quickblox.module.users.model.QBUser;
import com.quickblox.module.videochat.core.QBVideoChatFactory;
import com.quickblox.module.videochat.core.stun.requests.TcpAllocationCreatePermissionRequest;
import com.quickblox.module.videochat.core.stun.requests.TcpBindingRequestRunnable;
import com.quickblox.module.videochat.core.stun.requests.UdpBindingRequestRunnable;
import com.quickblox.module.videochat.model.listeners.OnQBVideoChatListener;
import com.quickblox.module.videochat.model.objects.CallState;
import com.quickblox.module.videochat.model.objects.CallType;
import com.quickblox.module.videochat.model.objects.VideoChatConfig;
import com.quickblox.module.videochat.model.utils.VideoChatUtils;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.jivesoftware.smack.packet.Message;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The video chat SDK in short, against the local prosody and coturn (stubs/prosody/run.sh start,
 * stubs/coturn/run.sh start): user 1 calls user 2, who learns of the call, and user 1 cancels it;
 * then a STUN binding over TCP and UDP and a TURN allocation over TCP print the addresses found.
 * Runs in Robolectric (for the main looper the SDK posts to), either through main() or as
 * `mvn test -Dtest=VideoChatExample`; it is not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
@Config(manifest = Config.NONE, sdk = 35)
public class VideoChatExample {

    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(VideoChatExample.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // user 1 logs in through the video chat factory, which then listens for call messages
        QBVideoChatFactory factory = new QBVideoChatFactory(new OnQBVideoChatListener() {
            public void onVideoChatStateChange(CallState state, VideoChatConfig config) {
                print("user 1: call state " + state);
            }

            public void onMicrophoneDataReceive(byte[] data) {
            }
        });
        factory.login(new QBUser(1, "pass1"));
        // Login gives no callback here; the factory having added its message listener is what
        // counts as logged in.
        waitFor(factory::isAddedMsgListener);
        print("user 1 logged in");

        // user 2 logs in on a chat connection of its own (the chat service holds one user per process)
        final AtomicBoolean user2In = new AtomicBoolean();
        XMPPWrapper user2Chat = new XMPPWrapper();
        user2Chat.connect(QBChatUtils.getChatLoginShort(2), "pass2", new SessionListener() {
            public void onLoginSuccess() { user2In.set(true); }
            // On error user2In stays false, so the wait below ends in "no answer from the chat
            // server" after 15 s.
            public void onLoginError() { print("user 2 could not log in"); }
            public void onDisconnect() { }
            public void onDisconnectOnError(Exception exc) { }
        });
        waitFor(user2In::get);
        print("user 2 logged in");

        // user 2 learns of calls from the call messages
        final AtomicReference<Message.Type> learned = new AtomicReference<Message.Type>();
        QBPrivateChat chat2 = user2Chat.registerChat();
        chat2.addChatMessageListener(new ChatMessageListener() {
            public void processMessage(Message message) {
                // getAndSet returns the previous type, so a message of the same type as the last
                // one is not printed again.
                if (message.getType() != learned.getAndSet(message.getType())) {
                    // Only the first extension of the message is read.
                    print("user 2: " + message.getType() + " from user " + VideoChatUtils.getSenderId(message.getFrom())
                            + ", session " + VideoChatUtils.getSessionID(message) + ", parameters "
                            + VideoChatUtils.getExtraParams(message.getExtensions().iterator().next().toXML()));
                }
            }

            public boolean accept(Message.Type type) {
                // Only call and cancel messages reach processMessage.
                return type == Message.Type.qbvideochat_call || type == Message.Type.qbvideochat_cancelCall;
            }
        });

        // user 1 calls user 2, then cancels
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("caller", "User 1");
        VideoChatConfig call = factory.createVideoChat(2, CallType.VIDEO_AUDIO, params);
        print("user 1 calls user 2, session " + call.getSessionId());
        // The cancel is sent only after user 2 has seen the call.
        waitFor(() -> learned.get() == Message.Type.qbvideochat_call);
        factory.stopCalling(call);
        print("user 1 cancels");
        waitFor(() -> learned.get() == Message.Type.qbvideochat_cancelCall);

        // STUN binding over TCP and UDP, TURN allocation over TCP with a permission for this host
        final AtomicReference<String> tcpBinding = new AtomicReference<String>();
        // tcpBinding is read straight after run(); if the callback has not set it by then, get()
        // is null and the next line throws.
        new TcpBindingRequestRunnable((fullAddress, socket, port) -> tcpBinding.set(fullAddress)).run();
        // The part after the last comma; with no comma, lastIndexOf gives -1 and the whole string
        // is kept.
        String xorAddress = tcpBinding.get().substring(tcpBinding.get().lastIndexOf(',') + 1);
        print("STUN over TCP: XOR-MAPPED-ADDRESS " + xorAddress + " (" + unXor(xorAddress) + ")");
        new UdpBindingRequestRunnable((socket, fullAddress) -> {
            print("STUN over UDP: mapped address " + fullAddress.split(",")[0] + " for local port " + socket.getLocalPort());
            socket.close();
        }).run();
        // The XOR-mapped address found over TCP is the address this permission is for.
        new TcpAllocationCreatePermissionRequest(VideoChatUtils.fromHexToByteArray(xorAddress), (socket, relayIpPort) -> {
            print("TURN over TCP: relayed address " + relayIpPort);
            try {
                socket.close();
            } catch (java.io.IOException ignore) {
            }
        }).run();

        user2Chat.disconnect();
        QBChatService.getInstance().logout();
    }

    /** "0001" + port and IPv4 address XOR the magic cookie 2112A442, back to "ip:port". */
    static String unXor(String xorAddress) {
        // At least 8 bytes are needed; bytes 0–1 ("0001") are skipped, 2–3 are the port, 4–7 the
        // IPv4 address.
        byte[] value = VideoChatUtils.fromHexToByteArray(xorAddress);
        byte[] cookie = VideoChatUtils.fromHexToByteArray("2112A442");
        // & 0xFF is needed because Java bytes are signed, and 0xD0 would otherwise come out as
        // -48. Example: F1 2B XOR 21 12 gives D0 39, which is port 53305.
        int port = ((value[2] ^ cookie[0]) & 0xFF) << 8 | ((value[3] ^ cookie[1]) & 0xFF);
        // Example: 5E 12 A4 43 XOR 21 12 A4 42 gives 7F 00 00 01, which is 127.0.0.1.
        return ((value[4] ^ cookie[0]) & 0xFF) + "." + ((value[5] ^ cookie[1]) & 0xFF) + "."
                + ((value[6] ^ cookie[2]) & 0xFF) + "." + ((value[7] ^ cookie[3]) & 0xFF) + ":" + port;
    }
}
