package com.quickblox.module.videochat.core;

/**
 * The call itself (accepting, media, finishing) is not part of these files; the STUN/TURN request
 * classes only use this class's name as their log tag.
 */
public class QBVideoChat {
}
