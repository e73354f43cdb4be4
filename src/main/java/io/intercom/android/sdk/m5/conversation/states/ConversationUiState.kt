/*
 * Types the conversation screen draws from: Loading before the first fetch, Error if that fetch
 * fails, and then Content with the merged parts, header data and composer state. Content's
 * defaults let callers pass only the parts and the header.
 */
package io.intercom.android.sdk.m5.conversation.states

import io.intercom.android.sdk.blocks.lib.models.Block
import io.intercom.android.sdk.m5.conversation.ui.components.composer.*
import io.intercom.android.sdk.models.Part

sealed interface ConversationUiState {
    object Loading : ConversationUiState

    object Error : ConversationUiState

    data class Content(
        val parts: List<Part>,
        val headerState: HeaderState,
        val networkState: NetworkState = NetworkState.Connected,
        val inputType: ComposerInputType = ComposerInputType.TEXT,
        val gifs: List<Block> = emptyList(),
        val failedImages: List<PendingMessage.FailedImageUploadData> = emptyList(),
    ) : ConversationUiState
}

data class HeaderState(val teamPresenceState: List<String>, val temporaryExpectationMessage: String?)

/**
 * Reconnected follows a successful load after Disconnected and lasts until a retry.
 */
enum class NetworkState { Connected, Disconnected, Reconnected }

interface PendingMessage {
    /**
     * Keeps the picked media so a failed upload can be sent again unchanged.
     */
    data class FailedImageUploadData(val mediaData: MediaData)
}

data class AttributeData(val attribute: String, val partId: String)
