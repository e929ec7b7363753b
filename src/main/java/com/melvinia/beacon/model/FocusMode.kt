package com.melvinia.beacon.model

/**
 * Which side of the home screen leads: self-service answers, asking, or neither.
 */
enum class FocusMode {
    NEUTRAL,
    SELF_SERVICE,
    ASK_FIRST
}
