package com.melvinia.beacon.internal.data.local.db

import com.melvinia.beacon.internal.data.remote.chat.AuthorType
import com.melvinia.beacon.internal.data.remote.chat.UserApi

/**
 * Stand-ins for users the API has not named. UserRepository stores an id-less customer under id 1
 * and the id-less system author under Long.MAX_VALUE.
 */
object DefaultUsers {
    val PLACEHOLDER_CUSTOMER_DB = UserDB(
        id = 1L,
        type = AuthorType.customer,
        displayName = null,
        initials = null,
        photo = null
    )

    val PLACEHOLDER_CUSTOMER_API = UserApi(type = AuthorType.customer)

    val SYSTEM_AUTHOR_API = UserApi(type = AuthorType.system)
}
