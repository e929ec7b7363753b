/*
 * Adapts the SDK's BeaconApi calls, plus a few extra ones, onto BeaconApiService. Most calls read
 * beaconId from the datastore each time, so a missing id throws BeaconException before any request
 * goes out. The two chat-token calls and downloadFile take no beacon id. Results pass through
 * unchanged, with four exceptions: the config is saved, the unread count is unwrapped,
 * contact-form input is reshaped into a ConversationBodyApi, and an attachment is read through the
 * ContentResolver into bytes before it is uploaded.
 */
package com.melvinia.beacon.internal.data.remote

import android.content.ContentResolver
import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.BeaconException
import com.melvinia.beacon.data.remote.BeaconApi
import com.melvinia.beacon.internal.core.model.ArticleApi
import com.melvinia.beacon.internal.core.model.ArticleDetailsApi
import com.melvinia.beacon.internal.core.model.ArticleSearchResponseApi
import com.melvinia.beacon.internal.core.model.BeaconConfigApi
import com.melvinia.beacon.internal.domain.model.ArticleFeedbackBodyApi
import com.melvinia.beacon.internal.domain.model.BeaconAgent
import com.melvinia.beacon.internal.domain.model.BeaconConversationsApi
import com.melvinia.beacon.internal.domain.model.ConversationApi
import com.melvinia.beacon.internal.domain.model.ConversationThreadsApi
import com.melvinia.beacon.internal.domain.model.CustomField
import com.melvinia.beacon.contactform.config.Attachment
import com.melvinia.beacon.contactform.config.FormFieldValues
import com.melvinia.beacon.internal.core.model.CustomFieldValue
import com.melvinia.beacon.internal.domain.model.TimelineEvent
import com.melvinia.beacon.model.BeaconUser
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody
import java.io.FileNotFoundException

/**
 * The SDK's client of the help-desk server for the beacon the datastore holds.
 */
internal class ApiClient(
    private val service: BeaconApiService,
    private val datastore: BeaconDatastore,
    private val contentResolver: ContentResolver
) : BeaconApi {

    /**
     * The host app must have set a beacon id before the SDK talks to the server.
     */
    private val beaconId: String
        get() = datastore.beaconId.ifEmpty { throw BeaconException("No beacon id: build the Beacon with one first") }

    /**
     * A fetched config replaces the stored one, so the datastore's getters see it.
     */
    override suspend fun getBeaconConfig(): BeaconConfigApi =
        service.getBeaconConfig(beaconId).also { datastore.saveConfig(it) }

    override suspend fun getAgents(): List<BeaconAgent> = service.getAgents(beaconId)

    override suspend fun getArticles(): List<ArticleApi> = service.getArticles(beaconId)

    override suspend fun getArticle(articleId: String): ArticleDetailsApi = service.getArticle(beaconId, articleId)

    override suspend fun searchArticles(query: String, page: Int): ArticleSearchResponseApi =
        service.searchArticles(beaconId, query, page)

    override suspend fun sendArticleFeedback(articleId: String, articleFeedbackBodyApi: ArticleFeedbackBodyApi) =
        service.sendArticleFeedback(beaconId, articleId, articleFeedbackBodyApi)

    override suspend fun getCustomFields(): List<CustomField> = service.getCustomFields(beaconId)

    /**
     * The server wraps the number in UnreadCountApi; only its count field reaches the caller.
     */
    override suspend fun getUnreadCount(): Int = service.getUnreadCount(beaconId).count

    override suspend fun getConversations(page: Int): BeaconConversationsApi = service.getConversations(beaconId, page)

    override suspend fun getConversation(conversationId: String): ConversationApi =
        service.getConversation(beaconId, conversationId)

    override suspend fun getConversationThreads(conversationId: String, page: Int): ConversationThreadsApi =
        service.getConversationThreads(beaconId, conversationId, page)

    /**
     * Marks a thread of a conversation read (fieldId is the conversation, value the thread).
     */
    override suspend fun updateCustomField(fieldId: String, value: String) =
        service.markThreadRead(beaconId, fieldId, value)

    /**
     * The whole BeaconUser goes as the request body, and the answer carries a single exists flag.
     */
    suspend fun fetchCustomerStatus(user: BeaconUser): CustomerStatusApi = service.fetchCustomerStatus(beaconId, user)

    /**
     * Only the given custom field values are sent, each under its field's id.
     */
    suspend fun createConversation(
        formFieldValues: FormFieldValues,
        customFields: List<CustomFieldValue>,
        events: List<TimelineEvent>,
        userExternalId: Map<String, String>
    ): ConversationApi = service.createConversation(
        beaconId,
        ConversationBodyApi(
            formFieldValues.name,
            formFieldValues.email,
            formFieldValues.subject,
            formFieldValues.message,
            formFieldValues.fields.filterValues { it in customFields }.entries.associate { it.key.id.toString() to it.value.value },
            events.map {
                // Each timeline event becomes a flat string map tagged by type: a Search gives
                // type search and its query, an ArticleViewed gives type article with id and url,
                // and a ChatStarted gives only type chat. The when is used as a value with no
                // else, so a new TimelineEvent subtype will not compile here until it gets a
                // mapping.
                when (it) {
                    is TimelineEvent.Search -> mapOf("type" to "search", "query" to it.query)
                    is TimelineEvent.ArticleViewed -> mapOf("type" to "article", "id" to it.id, "url" to it.url)
                    is TimelineEvent.ChatStarted -> mapOf("type" to "chat")
                }
            },
            formFieldValues.attachments,
            userExternalId
        )
    )

    /**
     * The text and attachment ids are wrapped in ReplyBodyApi, and nothing is returned on success.
     */
    suspend fun sendReply(conversationId: String, body: String, attachmentIds: List<String>) =
        service.sendReply(beaconId, conversationId, ReplyBodyApi(body, attachmentIds))

    suspend fun registerPushToken(token: String, conversationId: String) =
        service.registerPushToken(beaconId, PushTokenBodyApi(token, conversationId))

    /**
     * No beacon id is used here. The name may be null, and the token in the answer may be null
     * too, which the caller receives as is.
     */
    suspend fun getChatToken(name: String?): String? = service.getChatToken(ChatTokenBodyApi(name)).token

    /**
     * Sends no name and no body; the token returned may be null.
     */
    suspend fun anonymousChatToken(): String? = service.anonymousChatToken().token

    /**
     * Sends one picked file's bytes; returns the id the server gave it.
     */
    suspend fun uploadAttachment(attachment: Attachment): String {
        // The whole file is read into memory. If the resolver gives a null stream, this throws
        // FileNotFoundException naming originalUri rather than the uri that was opened.
        val bytes = contentResolver.openInputStream(attachment.uri)?.use { it.readBytes() }
            ?: throw FileNotFoundException(attachment.originalUri)
        // When the file's type is unknown, the generic binary type is sent.
        val mime = attachment.documentFileCompat.type ?: "application/octet-stream"
        // For a malformed type string, toMediaTypeOrNull gives null and the body goes with no
        // content type. The file name travels in a header, not in the body.
        return service.uploadAttachment(beaconId, attachment.name, bytes.toRequestBody(mime.toMediaTypeOrNull())).id
    }

    /**
     * Takes a full url rather than a path under the beacon. The body is streamed, so the caller
     * must read and close it.
     */
    suspend fun downloadFile(url: String): ResponseBody = service.downloadFile(url)

    /**
     * Streamed like downloadFile; the caller owns and closes the returned body.
     */
    suspend fun downloadThreadAttachment(conversationId: String, attachmentId: String): ResponseBody =
        service.downloadThreadAttachment(beaconId, conversationId, attachmentId)
}
