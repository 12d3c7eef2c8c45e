/*
 * Discovers the public address of a new UDP socket with one binding request to the server on port
 * 3478. run sends the request and, only when a reply arrives within the timeout, builds an address
 * string from it. It passes that string to the listener along with the still-open socket.
 * processBindingResponse reads the mapped IPv4 address and port at fixed offsets of the reply. It
 * joins them with the machine's first non-loopback IPv4 address, the socket's local port and a
 * fixed trailing segment.
 */
package com.quickblox.module.videochat.core.stun.requests;

import com.quickblox.module.videochat.core.stun.requests.listeners.OnUdpBindingRequestListener;
import com.quickblox.module.videochat.model.definition.VideoChatConstants;
import com.quickblox.module.videochat.model.utils.Debugger;
import com.quickblox.module.videochat.model.utils.TurnMessagesGenerator;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;

public class UdpBindingRequestRunnable implements Runnable {

    private DatagramSocket dataSocket;
    private OnUdpBindingRequestListener listener;

    public UdpBindingRequestRunnable(OnUdpBindingRequestListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        Debugger.logConnection("BindingRequestByUdp");
        byte[] responseData = sendBindingRequest();

        if (responseData != null) {
            String fullAddress = processBindingResponse(responseData);
            listener.onCompleteHandler(dataSocket, fullAddress);
        }
    }

    /**
     * Sends one binding request over UDP and waits up to 3 s for the reply. Any exception, a
     * timeout included, yields null and the listener is not called.
     */
    private byte[] sendBindingRequest() {
        byte[] bindingResponseArray = null;

        // Getting the message ready
        bindingResponseArray = TurnMessagesGenerator.getBindingRequestMessage();

        // Sending data
        try {
            // Bound to any free local port, which processBindingResponse later reports as the
            // local port.
            dataSocket = new DatagramSocket();

            byte[] receiveBuffer = new byte[128];

            DatagramPacket receivePacket = new DatagramPacket(receiveBuffer,
                    receiveBuffer.length);
            DatagramPacket sendPacket = new DatagramPacket(bindingResponseArray,
                    bindingResponseArray.length, InetAddress.getByName(VideoChatConstants.SERVER_IP),
                    3478);
            dataSocket.send(sendPacket);

            // A lost request or reply ends the wait with a SocketTimeoutException.
            dataSocket.setSoTimeout(3000);
            dataSocket.receive(receivePacket);
            // getData returns the whole 128-byte buffer, not only the received length, so the
            // offsets read later always lie inside the array. Bytes past the datagram's end stay
            // zero.
            bindingResponseArray = receivePacket.getData();
        } catch (Exception e) {
            e.printStackTrace();
            bindingResponseArray = null;
        }

        return bindingResponseArray;
    }

    private String processBindingResponse(byte[] responseArray) {
        String fullAddress = "";
        byte[] ipArray = new byte[4];

        // Bytes 40 to 43 are copied as they stand into an IPv4 address, and bytes 38 and 39 below
        // form the port.
        System.arraycopy(responseArray, 40, ipArray, 0, 4);
        try {
            InetAddress inet4Address = Inet4Address.getByAddress(ipArray);

            byte[] portArray = new byte[2];
            System.arraycopy(responseArray, 38, portArray, 0, 2);

            int port = twoBytesToInteger(portArray);

            String localAddress = getLocalIpAddress();
            int localPort = dataSocket.getLocalPort();

            fullAddress = inet4Address.toString().replace("/", "")
                    + ":" + port + "," + localAddress + ":" + localPort
                            + ",0001cb03 714e44b4"
            ;
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }

        return fullAddress;
    }

    /**
     * Returns the first IPv4 non-loopback address in interface enumeration order, or an empty
     * string if there is none or the enumeration fails.
     */
    private String getLocalIpAddress() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en
                    .hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr
                        .hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (inetAddress instanceof Inet4Address && !inetAddress.isLoopbackAddress()) {
                        return inetAddress.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            System.out.println("ex: " + e.toString());
        }
        return "";
    }

    private int twoBytesToInteger(byte[] value) {
        // Masking with 0xff undoes sign extension, since byte 0x90 would otherwise become -112.
        // The order is big-endian, so 0x1F,0x90 gives 31*256+144 = 8080.
        int temp0 = value[0] & 0xff;
        int temp1 = value[1] & 0xff;

        return (temp0 << 8) + temp1;
    }
}
