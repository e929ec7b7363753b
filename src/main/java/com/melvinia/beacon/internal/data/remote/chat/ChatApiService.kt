/*
 * Declares the Retrofit chat endpoints and their request bodies. Each method takes the full
 * Authorization header value, which ChatApiClient builds. Most methods are suspend and return
 * parsed bodies. authenticateChannel instead returns a Call to run synchronously. endChat,
 * sendMessage and syncEvents return a raw Response, so their caller must check the status itself.
 */
package com.melvinia.beacon.internal.data.remote.chat

import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path

/**
 * The help desk's chat endpoints (Retrofit). Every call carries the chat token as a bearer token.
 */
interface ChatApiService {

    /**
     * A plain Call rather than suspend, so it can be run with execute() outside a coroutine.
     */
    @POST("chat/channels/auth")
    fun authenticateChannel(
        @Header("Authorization") token: String,
        @Body body: ChannelAuthBody
    ): Call<Map<String, RealtimeChannelApi>>

    @GET("chat/agents")
    suspend fun getAvailableAgents(@Header("Authorization") token: String): List<UserApi>

    @POST("chat/chats")
    suspend fun sendChat(
        @Header("Authorization") token: String,
        @Body body: ChatBody
    ): ChatEnvelopeApi

    @GET("chat/chats/{chatId}")
    suspend fun fetchChat(
        @Header("Authorization") token: String,
        @Path("chatId") chatId: String
    ): ChatEnvelopeApi

    /**
     * Response<Unit> means a failed status does not throw, so the caller must check it.
     */
    @POST("chat/chats/{chatId}/end")
    suspend fun endChat(
        @Header("Authorization") token: String,
        @Path("chatId") chatId: String
    ): retrofit2.Response<Unit>

    /**
     * Also returns Response<Unit>; ChatApiClient checks its status.
     */
    @POST("chat/chats/{chatId}/events")
    suspend fun sendMessage(
        @Header("Authorization") token: String,
        @Path("chatId") chatId: String,
        @Body body: MessageBody
    ): retrofit2.Response<Unit>

    /**
     * Multipart: the id travels as a text part next to the file part.
     */
    @Multipart
    @POST("chat/chats/{chatId}/attachments")
    suspend fun uploadAttachment(
        @Header("Authorization") token: String,
        @Path("chatId") chatId: String,
        @Part("id") id: RequestBody,
        @Part file: MultipartBody.Part
    ): ChatEventApi

    @GET("chat/chats/{chatId}/events/{eventId}")
    suspend fun fetchEvent(
        @Header("Authorization") token: String,
        @Path("chatId") chatId: String,
        @Path("eventId") eventId: String
    ): ChatEventApi

    @GET("chat/chats/{chatId}/events")
    suspend fun fetchEvents(
        @Header("Authorization") token: String,
        @Path("chatId") chatId: String
    ): List<ChatEventApi>

    /**
     * Answers with EventCountApi, a wrapper around the number.
     */
    @GET("chat/chats/{chatId}/events/count")
    suspend fun getEventCount(
        @Header("Authorization") token: String,
        @Path("chatId") chatId: String
    ): EventCountApi

    @POST("chat/chats/{chatId}/events/sync")
    suspend fun syncEvents(
        @Header("Authorization") token: String,
        @Path("chatId") chatId: String
    ): retrofit2.Response<Unit>

    /**
     * The Pusher socket and channel that the client asks to join.
     */
    data class ChannelAuthBody(val socketId: String, val channelName: String)

    /**
     * timeline holds the customer's TimelineEvents; declared as Any so each is written by its own
     * class.
     */
    data class ChatBody(
        val id: String,
        val subject: String,
        val timeline: List<Any>,
        val attachmentCollectionId: String?
    )

    /**
     * ChatApiClient puts the caller's eventId into id.
     */
    data class MessageBody(val id: String, val body: String, val attachments: List<String>)

    data class EventCountApi(val count: Int)
}
