package com.melvinia.beacon.internal.ui.model

import com.melvinia.beacon.internal.domain.model.ArticleUI
import com.melvinia.beacon.internal.domain.model.BeaconAgent
import com.melvinia.beacon.model.FocusMode

/**
 * What the home screen shows, by which of messaging (Ask) and docs (Answers) the beacon has.
 * chatAgentsAvailable tells whether any chat agent is available.
 */
sealed class HomeInitResult {
    data class Answers(val suggestions: List<ArticleUI>) : HomeInitResult()

    data class Ask(
        val isMessagingAndDocsEnabled: Boolean,
        val chatAgentsAvailable: Boolean,
        val hasChatEnabled: Boolean,
        val agents: List<BeaconAgent>
    ) : HomeInitResult()

    data class AskAndAnswers(
        val suggestions: List<ArticleUI>,
        val agents: List<BeaconAgent>,
        val isMessagingAndDocsEnabled: Boolean,
        val chatAgentsAvailable: Boolean,
        val focusMode: FocusMode
    ) : HomeInitResult()
}
