package com.melvinia.beacon.internal.data.realtime

/**
 * Data of the presence channel's events (typing, agent joined): the user they are about.
 */
data class RealTimeEventWithUserApiWrapper(val user: RealTimeEventUserWrapper)
