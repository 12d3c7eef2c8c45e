package com.quickblox.module.videochat.core;

/**
 * The STUN/TURN request classes use this class's name as their log tag.
 */
public class QBVideoChat {
}
