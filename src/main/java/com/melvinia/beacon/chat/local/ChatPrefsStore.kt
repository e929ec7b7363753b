/*
 * Persists the current chat's state, pending id, session token and end reason as strings in a
 * private SharedPreferences file for the ChatCache interface. Enums are stored by name and rebuilt
 * with valueOf.
 */
package com.melvinia.beacon.chat.local

import android.annotation.SuppressLint
import android.content.Context
import app.text.TextHelpers
import com.melvinia.beacon.internal.data.extensions.getStringOrEmpty
import com.melvinia.beacon.presentation.chat.ChatStateManager.ChatState
import com.melvinia.beacon.presentation.chat.ChatStateManager.EndReason

class ChatPrefsStore(context: Context) : ChatCache {

    private val prefs = context.getSharedPreferences("com.melvinia.beacon.chat_prefs", Context.MODE_PRIVATE)

    /**
     * Defaults to the IDLE name when nothing is stored.
     */
    override fun getChatEvent() = ChatState.valueOf(
        prefs.getStringOrEmpty(
            "com.melvinia.beacon.CHAT_STATE",
            ChatState.IDLE.name
        )
    )

    override fun getPendingId(): String = prefs.getStringOrEmpty("com.melvinia.beacon.CHAT_ID")

    override fun getSessionId(): String = prefs.getStringOrEmpty("com.melvinia.beacon.CHAT_TOKEN")

    override fun containsEvent(aChatId: String): Boolean {
        return getPendingId() == aChatId
    }

    /**
     * commit writes synchronously, so the wipe is done before clear returns; the setters use
     * apply.
     */
    @SuppressLint("ApplySharedPref")
    override fun clear() {
        prefs.edit().clear().commit()
    }

    /**
     * Writes value as the pending id that getPendingId and containsEvent read.
     */
    override fun removeEvent(value: String) {
        TextHelpers.saveStringPreference(prefs, "com.melvinia.beacon.CHAT_ID", value)
    }

    override fun setEndReason(value: EndReason) {
        prefs.edit()
            .putString("com.melvinia.beacon.FINISHED_REASON", value.name)
            .apply()
    }

    override fun setState(value: ChatState) {
        prefs.edit()
            .putString("com.melvinia.beacon.CHAT_STATE", value.name)
            .apply()
    }

    /**
     * Writes value as the session token that getSessionId returns.
     */
    override fun removeTemporaryId(value: String) {
        TextHelpers.saveStringPreference(prefs, "com.melvinia.beacon.CHAT_TOKEN", value)
    }
}
