package com.quickblox.module.chat.listeners;

import com.quickblox.module.chat.QBChatRoom;

import java.util.List;

/**
 * Receives the rooms of the chat server on the main thread; null when they could not be fetched.
 */
public interface RoomReceivingListener {

    /**
     * Check rooms for null before use. An empty list means the server listed no rooms.
     */
    public void onReceiveRooms(List<QBChatRoom> rooms);
}
