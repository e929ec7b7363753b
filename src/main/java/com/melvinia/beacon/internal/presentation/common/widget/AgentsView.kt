package com.melvinia.beacon.internal.presentation.common.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import com.melvinia.beacon.contactform.config.AgentsUi

/**
 * The team's agents as a row of avatars, each the agent's photo or initials.
 */
internal class AgentsView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    object Config {
        /**
         * Where the row stands, which sets its avatars' size.
         */
        enum class AdaptiveMode(val avatarDp: Int) {
            HEADER(40)
        }
    }

    var config: Config.AdaptiveMode = Config.AdaptiveMode.HEADER

    fun renderAgents(agents: AgentsUi) {
        removeAllViews()
        val size = (config.avatarDp * resources.displayMetrics.density).toInt()
        agents.items.forEach {
            addView(AvatarView(context).apply {
                contentDescription = it.name
                renderAvatarOrInitials(it.image, it.initials)
            }, LayoutParams(size, size).apply { marginEnd = size / 8 })
        }
    }
}
