package com.quickblox.module.videochat.core.senders;

import java.util.LinkedList;

/**
 * Base of a sender thread: packets queued with videoAudioDatas.add are taken with get(0) and
 * remove(0) by run(). Both flags start true: the thread waits while suspended and sends while
 * isSendData holds.
 */
public abstract class SenderRunnable implements Runnable {

    /**
     * The flags are volatile because another thread changes them while run() reads them.
     */
    protected volatile boolean isSuspendData = true;
    protected volatile boolean isSendData = true;

    protected final PacketQueue videoAudioDatas = new PacketQueue();

    protected abstract void sendVideoAudioData(byte[] videoAudioData);

    /**
     * Filled by the producer thread and drained by the sender thread. get(0) waits for a packet as
     * long as sending goes on, and gives an empty packet once sending has stopped.
     */
    protected class PacketQueue {

        private final LinkedList<byte[]> packets = new LinkedList<byte[]>();

        public synchronized void add(byte[] packet) {
            packets.add(packet);
            // notifyAll() wakes a get() that is waiting for a packet at once.
            notifyAll();
        }

        public synchronized byte[] get(int index) {
            while (packets.size() <= index && isSendData) {
                try {
                    // The wait is timed because clearing isSendData does not notify. A stop is
                    // seen within 50 ms.
                    wait(50);
                } catch (InterruptedException e) {
                    // An interrupt ends the wait like a stop does, with an empty packet.
                    return new byte[0];
                }
            }
            // An empty array means no packet. remove() on an empty queue does nothing.
            return packets.size() > index ? packets.get(index) : new byte[0];
        }

        public synchronized void remove(int index) {
            if (packets.size() > index) {
                packets.remove(index);
            }
        }
    }
}
