package com.melvinia.beacon.internal.data.remote.chat

/**
 * A chat participant as the API sends it. Unidentified users have no id.
 */
data class UserApi(
    val id: Long? = null,
    val type: AuthorType,
    val displayName: String? = null,
    val initials: String? = null,
    val photo: String? = null
)
