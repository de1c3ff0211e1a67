package com.welsanor.call;

/**
 * Audio State of the device
 */
public enum LinphoneSimpleListener$LinphoneOnAudioChangedListener$AudioState {
    /**
     * Ordinal order is EARPIECE then SPEAKER; reordering changes ordinals.
     */
    EARPIECE,
    SPEAKER,
}
