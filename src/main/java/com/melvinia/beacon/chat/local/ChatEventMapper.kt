/*
 * Converts chat data between API, database and UI models. Events and users from the API are stored
 * with placeholder author ids when they have none: Long.MAX_VALUE for system authors and 1 for
 * everyone else. toUserApi turns those two ids back into a null id when API objects are rebuilt
 * from stored EventFull rows. toChatEventsUi walks the stored events in order, keeping the
 * previous author's id to decide grouping, and flattens each event into text, attachment and
 * link-preview rows.
 */
package com.melvinia.beacon.chat.local

import com.melvinia.beacon.internal.data.extensions.formatToApi
import com.melvinia.beacon.internal.data.extensions.parseToOffsetDateTime
import com.melvinia.beacon.internal.data.local.db.ChatEnvelopeDB
import com.melvinia.beacon.internal.data.local.db.ChatEventDB
import com.melvinia.beacon.internal.data.local.db.ChatEventDao.EventFull
import com.melvinia.beacon.internal.data.local.db.UserDB
import com.melvinia.beacon.internal.data.remote.chat.AuthorType
import com.melvinia.beacon.internal.data.remote.chat.ChatAttachmentApi
import com.melvinia.beacon.internal.data.remote.chat.ChatEnvelopeApi
import com.melvinia.beacon.internal.data.remote.chat.ChatEventApi
import com.melvinia.beacon.internal.data.remote.chat.ChatEventStatus
import com.melvinia.beacon.internal.data.remote.chat.ThumbnailUrl
import com.melvinia.beacon.internal.data.remote.chat.UserApi
import com.melvinia.beacon.internal.data.remote.chat.ChatEventType
import com.melvinia.beacon.internal.presentation.extensions.initials
import com.melvinia.beacon.internal.presentation.ui.chat.model.AssignedAgent
import com.melvinia.beacon.internal.presentation.ui.chat.model.AttachmentEvent
import com.melvinia.beacon.internal.presentation.ui.chat.model.ChatAuthorUi
import com.melvinia.beacon.internal.presentation.ui.chat.model.ChatEventUi
import com.melvinia.beacon.internal.presentation.ui.chat.model.ChatMessageEvent
import com.melvinia.beacon.internal.presentation.ui.chat.model.EventItem

internal class ChatEventMapper {
    fun toChatEventDb(
        event: ChatEventApi,
        status: ChatEventStatus
    ) = ChatEventDB(
        id = event.id,
        body = event.body,
        createdAt = event.createdAt.parseToOffsetDateTime(),
        status = status,
        type = event.type,
        // Authors without an id get a fixed placeholder id
        authorId = event.author?.let { author ->
            author.id ?: when (author.type) {
                // These are the same placeholders UserRepository.saveUser uses, so an event's
                // authorId matches the id its user row is stored under. A null author leaves
                // authorId null.
                AuthorType.system -> Long.MAX_VALUE
                else -> 1L
            }
        }
    )

    /**
     * Rebuilds the API shape from a stored event. Because init is true, an author stored under a
     * placeholder id comes back as a null author rather than as a user without an id. Missing
     * attachment names, urls and mime types become empty strings, and a missing size becomes 1.
     */
    fun toChatEventApi(eventFull: EventFull) = ChatEventApi(
        id = eventFull.event.id,
        type = eventFull.event.type,
        body = eventFull.event.body.orEmpty(),
        createdAt = eventFull.event.createdAt.formatToApi(),
        author = toUserApi(eventFull.author, init = true),
        attachments = eventFull.attachments.map {
            // The stored attachment has a single thumbnail url, and it is restored as the tiny
            // size.
            ChatAttachmentApi(
                id = it.id,
                name = it.name.orEmpty(),
                url = it.url.orEmpty(),
                size = it.size ?: 1L,
                mime = it.mime.orEmpty(),
                thumbnailUrl = ThumbnailUrl(
                    tiny = it.thumbnailUrl.orEmpty()
                ),
                localUri = it.localUri,
                status = it.status
            )
        }
    )

    /**
     * Long.MAX_VALUE and 1 are the placeholders written for authors without an id, so they map
     * back to a null id. With init true such a user yields null. With init false a UserApi with a
     * null id is still built; for example, a stored system author becomes UserApi(id = null, type
     * = system, ...).
     */
    fun toUserApi(
        user: UserDB,
        init: Boolean
    ) = user.id.takeIf {
        // Don't set the author ID for unidentified users
        it != Long.MAX_VALUE && it != 1L
    }.let { id ->
        // Unidentified users won't have an ID, so don't even construct the object if we're unable
        // to do so
        when {
            (init && id == null) -> null
            else -> UserApi(
                id = id,
                type = user.type,
                displayName = user.displayName,
                initials = user.initials,
                photo = user.photo
            )
        }
    }

    /**
     * The customer is referred to by the id UserRepository.saveUser stores it under; an agent
     * without an id is left out, as in ChatRepository.updateAssignedAgent.
     */
    fun mapToChatEnvelopeDB(chat: ChatEnvelopeApi) = ChatEnvelopeDB(
        id = chat.id,
        customerId = chat.customer.id ?: 1L,
        agentId = chat.agent?.id,
        pusherPresence = chat.pusherPresence,
        pusherPrivate = chat.pusherPrivate,
        isEnded = chat.ended
    )

    /**
     * Keeps the stored id as it is, including a placeholder id.
     */
    fun toUserUi(user: UserDB) = AssignedAgent(
        id = user.id,
        type = user.type,
        displayName = user.displayName,
        initials = user.initials,
        photo = user.photo
    )

    /**
     * An API user without an id gets 1, the placeholder used for non-system users without an id.
     */
    fun toAssignedAgent(user: UserApi) = AssignedAgent(
        id = user.id ?: 1L,
        type = user.type,
        displayName = user.displayName,
        initials = user.initials,
        photo = user.photo
    )

    /**
     * The chat list's rows: a message's text, then one row a file and one a link preview. A row
     * by the same author as the one before it is grouped with it; line items show as lines.
     */
    fun toChatEventsUi(events: List<EventFull>): List<ChatEventUi> {
        val rows = mutableListOf<ChatEventUi>()
        // Holds the author id of the previous event. It is null before the first event, so the
        // first row is never grouped.
        var previousAuthor: Long? = null
        events.forEach { full ->
            val event = full.event
            // For example, authors 5, 5, 7 give grouped values false, true, false. Line items are
            // never grouped, but they still update previousAuthor below, so a message right after
            // a line item by the same author is grouped.
            val grouped = previousAuthor == full.author.id && event.type != ChatEventType.lineItem
            val author = toChatAuthorUi(full.author, grouped)
            val body = event.body.orEmpty()
            when {
                event.type == ChatEventType.lineItem ->
                    rows += ChatMessageEvent(event.id, ChatEventType.DAY_LINE, author, event.status, body)
                event.type == ChatEventType.isTypingMessage ->
                    rows += ChatMessageEvent(event.id, ChatEventType.isTypingMessage, author, event.status, body, grouped)
                // An event whose body is empty, and that is neither a line item nor a typing
                // marker, adds no text row; its attachments and previews are still added below.
                body.isNotEmpty() ->
                    rows += ChatMessageEvent(event.id, ChatEventType.MESSAGE, author, event.status, body, grouped)
            }
            // An attachment is grouped if its author matched the previous event or if this event
            // already produced a text row, so a file sent with text sits under that text. A
            // missing size becomes 0 here.
            full.attachments.forEach {
                rows += AttachmentEvent(
                    id = it.id, eventId = event.id, agent = author, status = event.status,
                    fileName = it.name.orEmpty(), url = it.url.orEmpty(), mime = it.mime.orEmpty(),
                    size = it.size ?: 0L, localUri = it.localUri, attachmentStatus = it.status,
                    isGrouped = grouped || body.isNotEmpty()
                )
            }
            full.unfurledMedia.forEach {
                // The row id joins the event id and the preview url, so previews within one event
                // get distinct ids when their urls differ.
                rows += EventItem(event.id + it.url, author, event.status, it.url, it.title, it.description, true)
            }
            previousAuthor = full.author.id
        }
        return rows
    }

    /**
     * Stored initials take precedence; otherwise they are derived from the display name, which
     * counts as empty when null. The name is shown only for non-customer authors that start a
     * group, and system and bot authors are both flagged as system.
     */
    private fun toChatAuthorUi(user: UserDB, grouped: Boolean) = ChatAuthorUi(
        name = user.displayName,
        initials = user.initials ?: user.displayName.orEmpty().initials(),
        avatarUrl = user.photo,
        isCustomer = user.type == AuthorType.customer,
        showsName = user.type != AuthorType.customer && !grouped,
        isSystem = user.type == AuthorType.system || user.type == AuthorType.bot
    )
}
