/*
 * A chat participant, stored by id.
 */
package com.melvinia.beacon.internal.data.local.db

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.melvinia.beacon.internal.data.remote.chat.AuthorType

/**
 * type holds the AuthorType, such as customer or system; the name fields and photo may be null.
 */
@Entity
data class UserDB(
    @PrimaryKey val id: Long,
    val type: AuthorType,
    val displayName: String?,
    val initials: String?,
    val photo: String?
)
