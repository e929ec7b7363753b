/*
 * Keeps per-conversation message drafts as one JSON object mapping conversation id to text, stored
 * under a single key in a private SharedPreferences file. Every read parses the whole object, and
 * every write reloads it, changes one entry and writes it all back.
 */
package com.melvinia.beacon.data.draft

import android.content.Context
import com.melvinia.beacon.internal.data.extensions.getStringOrEmpty
import com.melvinia.beacon.network.ApiProvider
import com.melvinia.beacon.network.config.MoshiJsonConverter

internal class DraftStore(
    context: Context,
    private val parser: ApiProvider
) {
    private val draftPrefs = context.getSharedPreferences("com.melvinia.beacon.prefs.draft", Context.MODE_PRIVATE)

    /**
     * A blank or missing value yields an empty map.
     */
    private fun loadDrafts() = draftPrefs.getStringOrEmpty("com.melvinia.beacon.prefs.draft")
        .takeIf { it.isNotBlank() }
        ?.let {
            MoshiJsonConverter
                .adapterFor(
                    Map::class.java,
                    String::class.java,
                    String::class.java
                )
                .fromJson(it) as Map<String, String>?
        } ?: emptyMap()

    private fun saveDrafts(map: Map<String, String>) {
        // apply persists asynchronously, but the new value is visible to the next loadDrafts at
        // once.
        draftPrefs.edit()
            .putString(
                "com.melvinia.beacon.prefs.draft",
                MoshiJsonConverter
                    .adapterFor(
                        Map::class.java,
                        String::class.java,
                        String::class.java
                    )
                    .toJson(map)
            ).apply()
    }

    fun getDraft(conversationId: String): String {
        val map = loadDrafts()
        // An unknown conversation gives an empty string, not null.
        return map[conversationId].orEmpty()
    }

    fun saveDraft(conversationId: String, draft: String) {
        // Example: with {"a":"hi"} stored, saveDraft("b", "yo") writes {"a":"hi","b":"yo"}.
        val map = loadDrafts().toMutableMap()
        map[conversationId] = draft
        saveDrafts(map)
    }

    fun deleteDraft(conversationId: String) {
        val map = loadDrafts().toMutableMap()
        map.remove(conversationId)
        saveDrafts(map)
    }
}
