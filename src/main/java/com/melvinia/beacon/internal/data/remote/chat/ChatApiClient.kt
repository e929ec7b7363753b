/*
 * Wraps ChatApiService so chat callers never pass a token. Every call reads the session id from
 * ChatCache as a bearer token. Calls on the current chat also take the pending id as the chat id.
 * Suspend calls run inside call(), which turns HTTP and other failures into ChatApiException while
 * letting cancellation through. Endpoints that return a bare Response also go through checked(),
 * since Retrofit does not throw for those. authenticateChannel is the one blocking call and maps
 * its own errors.
 */
package com.melvinia.beacon.internal.data.remote.chat

import android.content.ContentResolver
import com.melvinia.beacon.chat.local.ChatCache
import com.melvinia.beacon.internal.domain.model.TimelineEvent
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.HttpException
import java.io.FileNotFoundException
import kotlin.coroutines.cancellation.CancellationException

/**
 * The chat calls of the help desk. The chat token and the current chat id come from the chat
 * store; failures reach callers as ChatApiException.
 */
class ChatApiClient(
    private val service: ChatApiService,
    private val chatDatastore: ChatCache,
    private val contentResolver: ContentResolver
) {

    /**
     * Read on every call, so a new session id takes effect without rebuilding the client.
     */
    private fun token() = "Bearer ${chatDatastore.getSessionId()}"

    /**
     * Used only by methods that take no chat id parameter; the others use the id passed in.
     */
    private fun chatId() = chatDatastore.getPendingId()

    /**
     * The order of the catches matters. ChatApiException is rethrown as is, so a failure from
     * checked() keeps its code instead of being wrapped by the generic branch.
     * CancellationException must escape before the Exception branch, so that coroutine
     * cancellation is not turned into an API error.
     */
    private suspend fun <T> call(name: String, block: suspend () -> T): T = try {
        block()
    } catch (e: HttpException) {
        // For example, a 404 on fetchChat becomes "fetchChat failed: HTTP 404" with code 404.
        throw ChatApiException("$name failed: HTTP ${e.code()}", e.code(), e)
    } catch (e: ChatApiException) {
        throw e
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // Other failures, such as network or parsing errors, keep the default code 0.
        throw ChatApiException("$name failed: ${e.message}", cause = e)
    }

    /**
     * A Response<Unit> endpoint does not throw on a non-2xx status, so this throws instead. call()
     * then rethrows it with the code intact.
     */
    private fun <T> checked(name: String, response: retrofit2.Response<T>) {
        if (!response.isSuccessful) {
            throw ChatApiException("$name failed: HTTP ${response.code()}", response.code())
        }
    }

    /**
     * Blocking: the Pusher client calls it from its own thread.
     */
    fun authenticateChannel(socketId: String, channelName: String): Map<String, RealtimeChannelApi> {
        val response = service.authenticateChannel(
            token(),
            ChatApiService.ChannelAuthBody(socketId, channelName)
        ).execute()
        // Retrofit gives a null body for a non-2xx answer, and this throws with that status. A
        // network failure in execute() surfaces as IOException, not as ChatApiException.
        return response.body()
            ?: throw ChatApiException("authenticateChannel failed: HTTP ${response.code()}", response.code())
    }

    suspend fun getAvailableAgents(): List<UserApi> =
        call("getAvailableAgents") { service.getAvailableAgents(token()) }

    suspend fun sendChat(
        id: String,
        subject: String,
        events: List<TimelineEvent>,
        attachmentCollectionId: String?
    ): ChatEnvelopeApi = call("sendChat") {
        // The TimelineEvents go out unconverted, because ChatBody.timeline is List<Any>.
        service.sendChat(token(), ChatApiService.ChatBody(id, subject, events, attachmentCollectionId))
    }

    @Throws(ChatApiException::class)
    suspend fun fetchChat(chatId: String): ChatEnvelopeApi =
        call("fetchChat") { service.fetchChat(token(), chatId) }

    /**
     * Ends the chat held as pending in ChatCache, not one passed in.
     */
    suspend fun endChat() = call("endChat") { checked("endChat", service.endChat(token(), chatId())) }

    suspend fun sendMessage(chatId: String, eventId: String, body: String, attachments: List<String>) =
        call("sendMessage") {
            checked(
                "sendMessage",
                service.sendMessage(token(), chatId, ChatApiService.MessageBody(eventId, body, attachments))
            )
        }

    /**
     * Sends the file behind attachment.localUri; the server answers with the event that now holds
     * it.
     */
    suspend fun uploadAttachment(chatId: String, attachment: ChatAttachmentApi): ChatEventApi =
        call("uploadAttachment") {
            // A null localUri fails before anything is read, and call() wraps the error with code
            // 0.
            val uri = attachment.localUri ?: throw FileNotFoundException("${attachment.name} has no file")
            val bytes = contentResolver.openInputStream(uri)?.use { it.readBytes() }
                ?: throw FileNotFoundException(uri.toString())
            // The bytes go as the multipart part "file", named by attachment.name and typed by
            // attachment.mime, next to a text part carrying the attachment's id.
            val file = MultipartBody.Part.createFormData(
                "file",
                attachment.name,
                bytes.toRequestBody(attachment.mime.toMediaTypeOrNull())
            )
            service.uploadAttachment(token(), chatId, attachment.id.toRequestBody(), file)
        }

    /**
     * Sends the same request as getLatestEvent, using the pending chat id.
     */
    suspend fun fetchEvent(eventId: String): ChatEventApi =
        call("fetchEvent") { service.fetchEvent(token(), chatId(), eventId) }

    @Throws(ChatApiException::class)
    suspend fun fetchEvents(): List<ChatEventApi> =
        call("fetchEvents") { service.fetchEvents(token(), chatId()) }

    /**
     * The event as the server holds it now, e.g. after a MESSAGE_ADDED or MESSAGE_UPDATED push.
     */
    suspend fun getLatestEvent(id: String): ChatEventApi =
        call("getLatestEvent") { service.fetchEvent(token(), chatId(), id) }

    /**
     * Only the count field of the answer is returned.
     */
    @Throws(ChatApiException::class)
    suspend fun getEventCount(): Int =
        call("getEventCount") { service.getEventCount(token(), chatId()).count }

    /**
     * Success is simply a 2xx status; checked() turns any other status into ChatApiException.
     */
    @Throws(ChatApiException::class)
    suspend fun syncEvents() = call("syncEvents") { checked("syncEvents", service.syncEvents(token(), chatId())) }
}
