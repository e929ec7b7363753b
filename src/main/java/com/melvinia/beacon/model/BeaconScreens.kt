package com.melvinia.beacon.model

/**
 * Screens the SDK can be opened on.
 */
enum class BeaconScreens {
    HOME,
    ASK,
    ANSWERS,
    ARTICLE,
    MESSAGES,
    CHAT,
    CONTACT_FORM,
    PREVIOUS_MESSAGES
}
