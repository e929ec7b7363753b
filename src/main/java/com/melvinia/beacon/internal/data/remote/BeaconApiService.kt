/*
 * Declares the Retrofit interface for the e-mail help desk, together with the request and response
 * shapes it uses. ApiClient is the caller: it fills in the beacon id for each path and builds the
 * body classes. Suspend methods return the parsed body directly and throw on a non-2xx answer,
 * including those that return nothing. The two streaming downloads return the raw body instead.
 */
package com.melvinia.beacon.internal.data.remote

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
import com.melvinia.beacon.model.BeaconUser
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Streaming

/**
 * The help-desk server's REST calls (Retrofit). Every path is under the beacon's id; the customer
 * is named by the headers BeaconHeadersInterceptor adds.
 */
internal interface BeaconApiService {
    /**
     * ApiClient saves whatever this returns into the datastore.
     */
    @GET("v1/beacons/{beaconId}/config")
    suspend fun getBeaconConfig(@Path("beaconId") beaconId: String): BeaconConfigApi

    @GET("v1/beacons/{beaconId}/agents")
    suspend fun getAgents(@Path("beaconId") beaconId: String): List<BeaconAgent>

    @GET("v1/beacons/{beaconId}/articles")
    suspend fun getArticles(@Path("beaconId") beaconId: String): List<ArticleApi>

    @GET("v1/beacons/{beaconId}/articles/{articleId}")
    suspend fun getArticle(@Path("beaconId") beaconId: String, @Path("articleId") articleId: String): ArticleDetailsApi

    /**
     * query and page go into the query string, and Retrofit encodes the query text.
     */
    @GET("v1/beacons/{beaconId}/search")
    suspend fun searchArticles(
        @Path("beaconId") beaconId: String,
        @Query("query") query: String,
        @Query("page") page: Int
    ): ArticleSearchResponseApi

    /**
     * Returns nothing; a non-2xx answer throws instead.
     */
    @POST("v1/beacons/{beaconId}/articles/{articleId}/feedback")
    suspend fun sendArticleFeedback(
        @Path("beaconId") beaconId: String,
        @Path("articleId") articleId: String,
        @Body body: ArticleFeedbackBodyApi
    )

    @GET("v1/beacons/{beaconId}/custom-fields")
    suspend fun getCustomFields(@Path("beaconId") beaconId: String): List<CustomField>

    /**
     * Answers with a wrapper object, not a bare number.
     */
    @GET("v1/beacons/{beaconId}/conversations/unread")
    suspend fun getUnreadCount(@Path("beaconId") beaconId: String): UnreadCountApi

    @GET("v1/beacons/{beaconId}/conversations")
    suspend fun getConversations(@Path("beaconId") beaconId: String, @Query("page") page: Int): BeaconConversationsApi

    @GET("v1/beacons/{beaconId}/conversations/{conversationId}")
    suspend fun getConversation(
        @Path("beaconId") beaconId: String,
        @Path("conversationId") conversationId: String
    ): ConversationApi

    @GET("v1/beacons/{beaconId}/conversations/{conversationId}/threads")
    suspend fun getConversationThreads(
        @Path("beaconId") beaconId: String,
        @Path("conversationId") conversationId: String,
        @Query("page") page: Int
    ): ConversationThreadsApi

    /**
     * A PUT with no body, where the three ids name the thread. ApiClient reaches this through
     * updateCustomField.
     */
    @PUT("v1/beacons/{beaconId}/conversations/{conversationId}/threads/{threadId}/read")
    suspend fun markThreadRead(
        @Path("beaconId") beaconId: String,
        @Path("conversationId") conversationId: String,
        @Path("threadId") threadId: String
    )

    /**
     * The BeaconUser is sent as the JSON body.
     */
    @POST("v1/beacons/{beaconId}/customers/status")
    suspend fun fetchCustomerStatus(@Path("beaconId") beaconId: String, @Body user: BeaconUser): CustomerStatusApi

    @POST("v1/beacons/{beaconId}/conversations")
    suspend fun createConversation(@Path("beaconId") beaconId: String, @Body body: ConversationBodyApi): ConversationApi

    @POST("v1/beacons/{beaconId}/conversations/{conversationId}/replies")
    suspend fun sendReply(
        @Path("beaconId") beaconId: String,
        @Path("conversationId") conversationId: String,
        @Body body: ReplyBodyApi
    )

    /**
     * The file's bytes are the body; the server answers with the id a message or reply names.
     */
    @POST("v1/beacons/{beaconId}/attachments")
    suspend fun uploadAttachment(
        @Path("beaconId") beaconId: String,
        @Header("X-File-Name") fileName: String,
        @Body file: RequestBody
    ): AttachmentIdApi

    /** A chat attachment, by the url its event gives. */
    @Streaming
    @GET
    suspend fun downloadFile(@retrofit2.http.Url url: String): ResponseBody

    /**
     * Streaming leaves the body unbuffered, so a large file is not held in memory; the caller
     * reads and closes it.
     */
    @Streaming
    @GET("v1/beacons/{beaconId}/conversations/{conversationId}/attachments/{attachmentId}")
    suspend fun downloadThreadAttachment(
        @Path("beaconId") beaconId: String,
        @Path("conversationId") conversationId: String,
        @Path("attachmentId") attachmentId: String
    ): ResponseBody

    /**
     * Ties the device token to one conversation under this beacon.
     */
    @POST("v1/beacons/{beaconId}/push-tokens")
    suspend fun registerPushToken(@Path("beaconId") beaconId: String, @Body body: PushTokenBodyApi)

    /**
     * Takes no beacon id; the name in the body may be null.
     */
    @POST("chat/token")
    suspend fun getChatToken(@Body body: ChatTokenBodyApi): ChatTokenApi

    /**
     * No body and no parameters.
     */
    @POST("chat/token/anonymous")
    suspend fun anonymousChatToken(): ChatTokenApi
}

/**
 * A contact-form message: custom fields by id, the customer's recent steps, attachment ids.
 */
data class ConversationBodyApi(
    val name: String,
    val email: String,
    val subject: String,
    val message: String,
    val customFields: Map<String, String>,
    val timeline: List<Map<String, String>>,
    val attachmentIds: List<String>,
    val userAttributes: Map<String, String>
)

/**
 * The reply text, plus ids that earlier attachment uploads returned.
 */
data class ReplyBodyApi(val body: String, val attachmentIds: List<String>)

/**
 * The device's push token, subscribed to the replies of the customer's conversation.
 */
data class PushTokenBodyApi(val token: String, val conversationId: String)

/**
 * ApiClient.uploadAttachment returns only this string to its caller.
 */
data class AttachmentIdApi(val id: String)

/**
 * ApiClient unwraps count and returns the bare number.
 */
data class UnreadCountApi(val count: Int)

/**
 * customerExists returns the same value as exists.
 */
data class CustomerStatusApi(val exists: Boolean) {
    fun customerExists() = exists
}

/**
 * ApiClient.getChatToken passes a null name through unchanged.
 */
data class ChatTokenBodyApi(val name: String?)

/**
 * token is nullable, and a null is passed on to ApiClient's caller.
 */
data class ChatTokenApi(val token: String?)
