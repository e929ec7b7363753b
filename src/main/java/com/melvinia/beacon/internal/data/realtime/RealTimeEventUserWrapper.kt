/*
 * Inner layer of presence-event JSON: the user object.
 */
package com.melvinia.beacon.internal.data.realtime

import com.melvinia.beacon.internal.data.remote.chat.UserApi

data class RealTimeEventUserWrapper(val user: UserApi)
