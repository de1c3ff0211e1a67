package com.welsanor.call.parking

/**
 * State of a parking spot's dialog, as the <state> text of a dialog-info NOTIFY (RFC 4235) for
 * that spot. A spot whose dialog is TERMINATED is free.
 */
enum class ParkingState(val value: String) {
    CONFIRMED("confirmed"),
    TERMINATED("terminated"),
    EARLY("early"),
    VOID("void")
}
