package com.welsanor.call.voicemail.data

/**
 * The mailbox greetings a user can record. fileName is the greeting's name on the server (the
 * "filename" of the greeting list, the greetingType of the download and delete requests, the
 * upload's form field) and the base name of its local files; the names are the voicemail
 * greetings of the routing steps ("busy", "unavailable").
 */
enum class GreetingType(val fileName: String) {
    BUSY("busy"),
    UNAVAILABLE("unavailable")
}
