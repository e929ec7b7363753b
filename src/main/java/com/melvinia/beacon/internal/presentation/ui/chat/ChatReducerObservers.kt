package com.melvinia.beacon.internal.presentation.ui.chat

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.Observer
import com.melvinia.beacon.internal.data.local.db.ChatEventDao
import com.melvinia.beacon.presentation.chat.ChatStateManager.ChatViewState
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

/**
 * Any failure in the reducer's coroutines ends the chat with an error, on the main thread, where
 * the reducer's state is set.
 */
internal class ChatExceptionHandler(
    key: CoroutineContext.Key<*>,
    private val reducer: ChatReducer
) : AbstractCoroutineContextElement(key), CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        Handler(Looper.getMainLooper()).post { reducer.handleFatalError(exception) }
    }
}

/**
 * The stored chat events, handed to the reducer as the list's rows.
 */
internal class ChatEventsLiveData(private val reducer: ChatReducer) : Observer<List<ChatEventDao.EventFull>> {
    override fun onChanged(value: List<ChatEventDao.EventFull>) {
        reducer.handleChatEvents(value)
    }
}

/**
 * The chat's state machine, as ChatStateManager moves it, turned into the screen's state.
 */
internal class ChatEffectHandler(private val reducer: ChatReducer) : (ChatViewState) -> Unit {
    override fun invoke(state: ChatViewState) {
        reducer.handleChatState(state)
    }
}
