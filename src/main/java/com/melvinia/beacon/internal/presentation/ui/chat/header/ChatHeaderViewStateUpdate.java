/*
 * Five constants naming header state updates: INVALID, AGENTS, AGENT_LEFT, AGENT_ASSIGNED and
 * ENDED.
 */
package com.melvinia.beacon.internal.presentation.ui.chat.header;

public enum ChatHeaderViewStateUpdate {
    INVALID,
    AGENTS,
    AGENT_LEFT,
    AGENT_ASSIGNED,
    ENDED
}
