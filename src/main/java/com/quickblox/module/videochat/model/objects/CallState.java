/*
 * Stages of a call: calling, accepted, rejected, cancelled or unanswered.
 */
package com.quickblox.module.videochat.model.objects;

public enum CallState {
    ON_CALLING, ON_ACCEPT_BY_USER, ON_REJECTED_BY_USER, ON_CANCELED_CALL, ON_DID_NOT_ANSWERED
}
