package com.melvinia.beacon.internal.presentation.ui.chat

import android.view.View
import androidx.constraintlayout.motion.widget.MotionLayout
import com.melvinia.beacon.ui.R

/**
 * Moves the chat header between its forms: the team (title, subtitle and, when expanded, the
 * agents' avatars), the assigned agent, the ended chat, and hidden while the keyboard is up.
 */
internal class ChatHeaderPresenter(private val root: MotionLayout) {

    private val team get() = listOf(root.findViewById<View>(R.id.title), root.findViewById<View>(R.id.subtitle1))
    private val avatars get() = listOf(root.findViewById<View>(R.id.headerCollapsibleSection), root.findViewById<View>(R.id.headerAvatars))
    private val assigned get() = listOf(root.findViewById<View>(R.id.assignedAgent), root.findViewById<View>(R.id.assignedAgentName))

    fun animateExpand() {
        show(team + avatars)
        hide(assigned)
    }

    fun animateCollapse() {
        show(team)
        hide(avatars + assigned)
    }

    fun animateAgentAssigned() {
        show(assigned)
        hide(team + avatars)
    }

    fun animateAgentLeft(hasAgents: Boolean) {
        hide(assigned)
        if (hasAgents) animateExpand() else animateCollapse()
    }

    fun animateEnded() {
        show(listOf(root.findViewById(R.id.title)))
        hide(avatars + root.findViewById<View>(R.id.subtitle1))
    }

    fun animateHide() {
        hide(avatars)
    }

    private fun show(views: List<View>) = views.forEach { it.visibility = View.VISIBLE }

    private fun hide(views: List<View>) = views.forEach { it.visibility = View.GONE }
}
