/*
 * Builds the home screen's starting state. It stores the user JWT, loads the remote config, runs
 * customer identification and fetches agents when messaging is on. It then picks one of three
 * results according to which of messaging and docs the config enables. The ask paths also record
 * in the datastore whether a logged-in user has unread messages, and chat availability is queried
 * only when chat is enabled. With neither feature on, it throws NoHomeContentException.
 */
package com.melvinia.beacon.internal.domain.usecase

import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.article.search.GetArticleSuggestionsUseCase
import com.melvinia.beacon.data.remote.BeaconApi
import com.melvinia.beacon.internal.core.model.ArticleApi
import com.melvinia.beacon.internal.domain.model.ArticleUI
import com.melvinia.beacon.internal.domain.model.BeaconAgent
import com.melvinia.beacon.internal.domain.usecase.chat.ChatAgentAvailabilityUseCase
import com.melvinia.beacon.internal.presentation.ui.home.NoHomeContentException
import com.melvinia.beacon.internal.ui.model.HomeInitResult
import com.melvinia.beacon.model.FocusMode
import java.io.IOException

internal class HomeInitUseCase(
  private val datastore: BeaconDatastore,
  private val repository: BeaconApi,
  private val identifyCustomerUseCase: IdentifyCustomerUseCase,
  private val chatAgentAvailabilityUseCase: ChatAgentAvailabilityUseCase,
  private val getArticleSuggestionsUseCase: GetArticleSuggestionsUseCase
) {

  private suspend fun checkChatAgentAvailability(hasConfigMessagingEnabled: Boolean): Boolean {
    return if (hasConfigMessagingEnabled) {
      chatAgentAvailabilityUseCase()
    } else {
      false
    }
  }

  /**
   * Anonymous users count as having none; otherwise any unread count above zero counts as previous
   * conversations.
   */
  private suspend fun checkHasPreviousConversations() =
    if (datastore.isUserLoggedIn()) repository.getUnreadCount() > 0 else false

  private fun toArticleUIs(suggestions: List<ArticleApi>): List<ArticleUI> {
    return suggestions.map { ArticleUI.fromApi(it) }
  }

  /**
   * Read from the datastore, not from the config that invoke fetched.
   */
  private fun isMessagingAndDocsEnabled() = datastore.isMessagingEnabled() && datastore.areDocsEnabled()

  private suspend fun answersOnly(): HomeInitResult.Answers {
    val docSuggestions = toArticleUIs(getArticleSuggestionsUseCase())
    return HomeInitResult.Answers(docSuggestions)
  }

  private suspend fun askOnly(
    hasChatEnabled: Boolean,
    agents: List<BeaconAgent>
  ): HomeInitResult {
    // The flag is stored in the datastore rather than carried in the Ask result.
    datastore.setHasPreviousConversations(checkHasPreviousConversations())
    val isMessagingAndDocsEnabled = isMessagingAndDocsEnabled()
    val chatAgentsAvailable = checkChatAgentAvailability(hasChatEnabled)

    return HomeInitResult.Ask(
        isMessagingAndDocsEnabled = isMessagingAndDocsEnabled,
        chatAgentsAvailable = chatAgentsAvailable,
        hasChatEnabled = hasChatEnabled,
        agents = agents
    )
  }

  private suspend fun bothAskAnswersEnabled(
    focusMode: FocusMode,
    hasChatEnabled: Boolean,
    agents: List<BeaconAgent>
  ): HomeInitResult.AskAndAnswers {
    val chatAgentsAvailable = checkChatAgentAvailability(hasChatEnabled)
    val hasPreviousConversations = checkHasPreviousConversations()

    datastore.setHasPreviousConversations(hasPreviousConversations)
    val suggestions = toArticleUIs(getArticleSuggestionsUseCase())
    val isMessagingAndDocsEnabled = isMessagingAndDocsEnabled()
    return HomeInitResult.AskAndAnswers(
        suggestions,
        agents,
        isMessagingAndDocsEnabled,
        chatAgentsAvailable,
        focusMode
    )
  }

  @Throws(IOException::class, NoHomeContentException::class)
  suspend operator fun invoke(userJwt: String?): HomeInitResult {
    // Stored before any request is made; a null value is passed through as is.
    datastore.setUserJwt(userJwt)

    val config = repository.getBeaconConfig()
    // Its Boolean result is ignored; it runs only for the not-found flag it writes to the
    // datastore.
    identifyCustomerUseCase()

    // Agents are fetched only when messaging is on; otherwise an empty list is passed on.
    val agents: List<BeaconAgent> = if (config.messagingEnabled) {
      repository.getAgents()
    } else {
      emptyList()
    }

    // Example: messaging on with docs off goes to askOnly; messaging off with docs on goes to
    // answersOnly, where neither chat availability nor the unread count is checked.
    return if (config.messagingEnabled && config.docsEnabled) {

      bothAskAnswersEnabled(
          config.display.focusMode,
          config.messaging.chatEnabled,
          agents
      )
    } else if (config.messagingEnabled) {
      askOnly(config.messaging.chatEnabled, agents)
    } else if (config.docsEnabled) {
      answersOnly()
    } else {
      throw NoHomeContentException()
    }
  }
}
