package com.melvinia.beacon.chat.notification

/**
 * Creates the SDK's notification channels before a notification is posted.
 */
interface ChannelsCreator {
    fun createChannels()
}
