/*
 * Every text follows the same precedence: first a label in the beacon config under a fixed key,
 * then a bundled string resource. A few getters put a datastore value, the company or user name,
 * ahead of both. resolve finds its resource by building the resource name at runtime, whereas the
 * named getters bind a resource id directly. Several getters only delegate to another, so both
 * return the same text.
 */
package com.melvinia.beacon.internal.presentation.common

import android.content.Context
import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.ui.R

/**
 * The SDK's texts: the beacon config's labels where it has one under the text's name, else the
 * SDK's own string resources.
 */
class StringResolver(private val context: Context, private val datastore: BeaconDatastore) {

    /**
     * The config's label called name, or the resource hs_beacon_<name>, or name itself.
     */
    fun resolve(name: String): String {
        // The early return skips the resource lookup whenever a label exists, even an empty one,
        // because only a missing key falls through.
        datastore.config.labels[name]?.let { return it }
        // The name is appended verbatim, so resolve("tryAgain") looks for hs_beacon_tryAgain.
        // getIdentifier returns 0 when nothing matches.
        val id = context.resources.getIdentifier("hs_beacon_$name", "string", context.packageName)
        return if (id != 0) context.getString(id) else name
    }

    /**
     * Unlike resolve, the resource id is fixed here, so a missing label never falls back to the
     * bare name.
     */
    private fun text(name: String, id: Int): String = datastore.config.labels[name] ?: context.getString(id)

    fun answersTab() = text("answers", R.string.hs_beacon_answers)
    fun askTab() = text("ask", R.string.hs_beacon_ask)
    fun searchHint() = text("searchLabel", R.string.hs_beacon_search_hint)
    fun suggestedArticles() = text("suggestedForYou", R.string.hs_beacon_suggested_for_you)
    fun noResults() = text("noResults", R.string.hs_beacon_no_results)
    fun startChat() = text("chatWithUs", R.string.hs_beacon_chat_with_us)
    fun sendMessage() = text("sendAMessage", R.string.hs_beacon_send_a_message)
    fun previousMessages() = text("previousMessages", R.string.hs_beacon_previous_messages)
    fun getErrorMessage() = text("somethingWentWrong", R.string.hs_beacon_something_went_wrong)
    fun tryAgain() = text("tryAgain", R.string.hs_beacon_try_again)
    fun noContent() = text("noContent", R.string.hs_beacon_no_content)
    fun agentsAvailable() = text("agentsAvailable", R.string.hs_beacon_agents_available)
    /**
     * A non-empty company name beats even a config label; only an empty one reaches text.
     */
    fun getTeamTitle() = datastore.companyName.ifEmpty { text("teamTitle", R.string.hs_beacon_team_title) }
    fun getTeamSubtitle() = text("teamSubtitle", R.string.hs_beacon_team_subtitle)
    fun defaultName() = text("agent", R.string.hs_beacon_agent)

    /** Notification channels: fixed ids, names the user sees in the system settings. */
    fun replyChannelId() = "com.melvinia.beacon.REPLIES"
    /**
     * Names follow the labels, while the ids beside them are constants, so relabelling changes
     * what users see without changing the channel id.
     */
    fun replyChannelName() = text("notificationReplyChannel", R.string.hs_beacon_notify_reply_channel)
    fun chatChannelId() = "com.melvinia.beacon.CHAT"
    fun chatChannelName() = text("notificationChatChannel", R.string.hs_beacon_notify_chat_channel)

    /** The channel (by id) conversation and chat notifications are posted to. */
    fun conversationNotificationChannelName() = replyChannelId()
    /**
     * Returns the id, not the name, so callers receive com.melvinia.beacon.CHAT.
     */
    fun chatNotificationChannelName() = chatChannelId()

    /**
     * The user's stored name comes first; an empty one falls back to the "you" label or resource.
     */
    fun getNotificationUserName() = datastore.getName().ifEmpty { text("you", R.string.hs_beacon_notify_user) }
    fun getReplyLabel() = text("reply", R.string.hs_beacon_notify_reply)
    fun getMarkAsReadLabel() = text("markAsRead", R.string.hs_beacon_notify_mark_as_read)
    /**
     * Shares the label key agent with defaultName, so one config label renames both. Without that
     * label they read different resources.
     */
    fun conversationDefaultAgentName() = datastore.companyName.ifEmpty { text("agent", R.string.hs_beacon_notify_agent) }
    fun conversationReplyDefaultTitle() = text("newReply", R.string.hs_beacon_notify_conversation_reply)
    /**
     * Delegating keeps chat and conversation notifications on the same agent fallback.
     */
    fun chatDefaultAgentName() = conversationDefaultAgentName()
    fun chatReplyDefaultTitle() = text("newChatMessage", R.string.hs_beacon_notify_chat_reply)
    fun chatEndedTitle() = text("chatEnded", R.string.hs_beacon_notify_chat_ended)
    fun chatInactivityTitle() = text("stillThere", R.string.hs_beacon_notify_chat_inactivity)
    fun ratingBarText() = text("ratingBarText", R.string.hs_beacon_rating_bar_text)
    fun feedbackButtonText() = text("feedbackButtonText", R.string.hs_beacon_feedback_thanks)
    fun escalationTitle() = text("escalationTitle", R.string.hs_beacon_escalation_title)
    fun escalationSearchTitle() = text("escalationSearchTitle", R.string.hs_beacon_escalation_search_title)
    fun escalationSearchMessage() = text("escalationSearchMessage", R.string.hs_beacon_escalation_search_message)
    fun escalationTalkTitle() = text("escalationTalkTitle", R.string.hs_beacon_escalation_talk_title)
    fun escalationTalkMessage() = text("escalationTalkMessage", R.string.hs_beacon_escalation_talk_message)
    fun escalationFeedbackText() = text("escalationFeedbackText", R.string.hs_beacon_escalation_feedback_text)
    fun articleNotFound() = text("articleNotFound", R.string.hs_beacon_article_not_found)

    /** The help bot: its name and what it says in a chat. */
    fun botName() = text("botName", R.string.hs_beacon_bot_name)
    fun welcome() = text("chatbotGreet", R.string.hs_beacon_bot_welcome)
    fun suggestions() = text("chatbotSuggestions", R.string.hs_beacon_bot_suggestions)
    fun handoff() = text("chatbotHandoff", R.string.hs_beacon_bot_handoff)
    fun outOfHours() = text("chatbotOutOfHours", R.string.hs_beacon_bot_out_of_hours)
    fun reminder() = text("chatbotReminder", R.string.hs_beacon_bot_reminder)
    fun fallback() = text("chatbotFallback", R.string.hs_beacon_bot_fallback)

    /**
     * Same text as the chat-ended notification title.
     */
    fun getConversationEnded() = chatEndedTitle()
    fun getNavigationDescription() = text("navigation", R.string.hs_beacon_chat_navigation)

    /**
     * These chat UI texts can be relabelled too; the config must use the key string, not the
     * method name.
     */
    fun tapToRetryText() = text("tapToRetry", R.string.hs_beacon_chatui_tap_to_retry)
    fun imageDownloadFailedText() = text("imageDownloadFailed", R.string.hs_beacon_chatui_image_download_failed)
    fun downloadingText() = text("downloading", R.string.hs_beacon_chatui_downloading)
    fun getFailedText() = text("messageFailed", R.string.hs_beacon_chatui_failed)

    /** A text the bot is given: the config's label when the text names one, else the text itself. */
    fun resolveText(text: String) = datastore.config.labels[text] ?: text
}
