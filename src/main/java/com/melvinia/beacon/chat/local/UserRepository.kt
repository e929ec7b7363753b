/*
 * Stores API users in the local database and reads them back by id. saveUser gives a user without
 * an id the same placeholder id that ChatEventMapper writes into events, so an event's authorId
 * finds its user row through getUser.
 */
package com.melvinia.beacon.chat.local

import com.melvinia.beacon.internal.data.local.db.UserDB
import com.melvinia.beacon.internal.data.local.db.UserDao
import com.melvinia.beacon.internal.data.remote.chat.AuthorType
import com.melvinia.beacon.internal.data.remote.chat.UserApi

internal class UserRepository(private val userDao: UserDao, private val mapper: ChatEventMapper) {

    suspend fun saveUser(userApi: UserApi): Long {
        val userDb = UserDB(
            id = when (userApi.id) {
                // Users without an id get a fixed placeholder id: Long.MAX_VALUE for the system,
                // 1 for everyone else.
                null -> when (userApi.type) {
                    AuthorType.system -> Long.MAX_VALUE
                    else -> 1L
                }
                else -> userApi.id
            },
            type = userApi.type,
            displayName = userApi.displayName,
            initials = userApi.initials,
            photo = userApi.photo
        )
        // Returns whatever userDao.insert returns. Two users of the same kind without an id share
        // one placeholder id.
        return userDao.insert(userDb)
    }

    suspend fun getUser(userId: Long): UserDB = userDao.loadUserById(userId)
}
