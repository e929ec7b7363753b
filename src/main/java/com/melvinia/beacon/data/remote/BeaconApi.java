/*
 * Declares the help-desk remote calls as Kotlin suspend functions, seen from Java: each takes a
 * Continuation, returns Object and may throw IOException. The calls cover articles, article search
 * and feedback, custom fields, the beacon config, agents, the unread count, conversations and
 * their threads.
 */
package com.melvinia.beacon.data.remote;

import com.melvinia.beacon.internal.core.model.ArticleApi;
import com.melvinia.beacon.internal.core.model.ArticleDetailsApi;
import com.melvinia.beacon.internal.core.model.ArticleSearchResponseApi;
import com.melvinia.beacon.internal.core.model.BeaconConfigApi;
import com.melvinia.beacon.internal.domain.model.ArticleFeedbackBodyApi;
import com.melvinia.beacon.internal.domain.model.BeaconAgent;
import com.melvinia.beacon.internal.domain.model.BeaconConversationsApi;
import com.melvinia.beacon.internal.domain.model.ConversationApi;
import com.melvinia.beacon.internal.domain.model.ConversationThreadsApi;
import com.melvinia.beacon.internal.domain.model.CustomField;

import java.io.IOException;
import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

public interface BeaconApi {
    /**
     * Under Kotlin's suspend convention, the returned Object is either the result itself or
     * COROUTINE_SUSPENDED. In the suspended case, the value arrives later through the
     * continuation.
     */
    Object getArticle(String articleId, Continuation<? super ArticleDetailsApi> continuation) throws IOException;

    Object getArticles(Continuation<? super List<? extends ArticleApi>> continuation) throws IOException;

    Object getCustomFields(Continuation<? super List<CustomField>> continuation) throws IOException;

    Object getConversation(String conversationId, Continuation<? super ConversationApi> continuation) throws IOException;

    Object getUnreadCount(Continuation<? super Integer> continuation) throws IOException;

    Object getBeaconConfig(Continuation<? super BeaconConfigApi> continuation) throws IOException;

    Object getAgents(Continuation<? super List<BeaconAgent>> continuation) throws IOException;

    /**
     * Search results come one page at a time, chosen by the int page passed with the query text.
     */
    Object searchArticles(String query, int page, Continuation<? super ArticleSearchResponseApi> continuation) throws IOException;

    /**
     * The conversation list is paged the same way, by an int page number.
     */
    Object getConversations(int page, Continuation<? super BeaconConversationsApi> continuation) throws IOException;

    /**
     * Threads are fetched per conversation id, one page at a time.
     */
    Object getConversationThreads(String conversationId, int page, Continuation<? super ConversationThreadsApi> continuation) throws IOException;

    /**
     * Sends feedback for one article as an ArticleFeedbackBodyApi; success yields only Unit.
     */
    Object sendArticleFeedback(String articleId, ArticleFeedbackBodyApi articleFeedbackBodyApi, Continuation<? super Unit> continuation) throws IOException;

    /**
     * Sets one custom field, by its id, to a string value; success yields only Unit.
     */
    Object updateCustomField(String fieldId, String value, Continuation<? super Unit> continuation) throws IOException;
}
