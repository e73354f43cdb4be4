/*
 * Builds the conversation screen in Compose and connects it to a ConversationViewModel.
 * ConversationScreen collects the view model's UI state, turns network state changes into
 * snackbars, and passes ConversationScreenContent lambdas that forward user actions to the view
 * model. GIF clicks and picked media both open GalleryPreviewActivity through one activity-result
 * launcher, and a message is sent only when that activity returns RESULT_OK with media data.
 * ConversationScreenContent holds only scroll, bottom-sheet and coroutine state: it places a
 * teammate bottom sheet over a Scaffold with top bar, composer and message list. Two previews
 * render it inside IntercomTheme.
 */
package io.intercom.android.sdk.m5.conversation.ui

import android.app.Activity
import android.content.Context
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.ModalBottomSheetLayout
import androidx.compose.material.ModalBottomSheetValue
import androidx.compose.material.Scaffold
import androidx.compose.material.SnackbarDuration
import androidx.compose.material.SnackbarHost
import androidx.compose.material.SnackbarHostState
import androidx.compose.material.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.unit.dp
import io.intercom.android.sdk.R
import io.intercom.android.sdk.blocks.lib.models.Block
import io.intercom.android.sdk.blocks.lib.models.TicketType
import io.intercom.android.sdk.m5.IntercomTheme
import io.intercom.android.sdk.m5.conversation.ConversationViewModel
import io.intercom.android.sdk.m5.conversation.GalleryPreviewActivity
import io.intercom.android.sdk.m5.conversation.states.AttributeData
import io.intercom.android.sdk.m5.conversation.states.ConversationUiState
import io.intercom.android.sdk.m5.conversation.states.NetworkState
import io.intercom.android.sdk.m5.conversation.states.PendingMessage
import io.intercom.android.sdk.m5.conversation.ui.components.composer.ComposerInputType
import io.intercom.android.sdk.m5.conversation.ui.components.composer.MediaData
import io.intercom.android.sdk.m5.conversation.utils.getImageData
import io.intercom.android.sdk.m5.conversation.utils.getParcelableExtraCompat
import io.intercom.android.sdk.models.Part
import io.intercom.android.sdk.models.ReplyOption
import io.intercom.android.sdk.ui.IntercomPreviews
import io.intercom.android.sdk.ui.ReplySuggestion
import kotlinx.coroutines.launch
import unnamed.TeammateSheetContent
import java.util.Locale

/**
 * Stateful entry point: reads the view model's state, owns the snackbar host and the preview
 * launcher, and passes everything else down as callbacks, so ConversationScreenContent never
 * touches the view model directly.
 */
@Composable
internal fun ConversationScreen(
    conversationViewModel: ConversationViewModel,
    modifier: Modifier = Modifier,
    onBackClick: () -> Unit,
    onNewConversationClicked: () -> Unit,
    navigateToTicketDetail: () -> Unit,
    onCreateTicket: (TicketType) -> Unit
) {
    // Captured by the GIF and media callbacks below to build preview intents and to read images
    // from content URIs.
    val context = LocalContext.current
    // Remembered so the same host survives recomposition; the network effect below and the
    // Scaffold's SnackbarHost must share this one instance for messages to appear.
    val snackbarHostState = remember { SnackbarHostState() }
    // One launcher serves both GIF clicks and picked media, so every send that goes through the
    // preview screen comes back through this callback.
    val galleryPreviewResult = rememberLauncherForActivityResult(contract = ActivityResultContracts.StartActivityForResult()) { activityResult ->
        val intent = activityResult.data
        // A cancelled preview (any result other than RESULT_OK) or a result without an intent
        // sends nothing.
        if (activityResult.resultCode == Activity.RESULT_OK && intent != null) {
            // A result intent with no MediaData under "media_data" is ignored as well, so
            // sendAfterPreview runs only with real media.
            val mediaData = intent.getParcelableExtraCompat("media_data", MediaData::class.java)
            mediaData?.let {
                conversationViewModel.sendAfterPreview(it)
            }
        }
    }
    // Reading .value gives a plain snapshot that can be smart-cast below; collectAsState
    // recomposes this function on every new state.
    val state = conversationViewModel.uiState.collectAsState().value
    // Network snackbars exist only for Content; if the state leaves Content the effect leaves
    // composition and its coroutine is cancelled.
    if (state is ConversationUiState.Content) {
        // Keyed on networkState, so a change cancels the previous effect while its showSnackbar is
        // still suspended; for example, moving from Disconnected to Reconnected ends the
        // indefinite offline message before the reconnected one is shown.
        LaunchedEffect(state.networkState) {
            showNetworkMessage(
                networkState = state.networkState,
                snackbarHostState = snackbarHostState,
                context = context,
                onDismiss = {
                    conversationViewModel.onRetryClick()
                }
            )
        }
    }
    ConversationScreenContent(
        modifier = modifier,
        uiState = state,
        snackbarHostState = snackbarHostState,
        onSuggestionClick = {
            conversationViewModel.onSuggestionClick(it)
        },
        onReplyClicked = {
            conversationViewModel.onReplyOptionClicked(it)
        },
        onSendMessage = {
            conversationViewModel.sendMessage(it)
        },
        onInputChange = {
            when (it) {
                // Only TEXT and GIF input types reach the view model; any other value is dropped
                // here.
                ComposerInputType.TEXT, ComposerInputType.GIF -> conversationViewModel.onInputChange(it)
                else -> Unit
            }
        },
        onGifClick = { block ->
            val intent = GalleryPreviewActivity.createIntent(
                context,
                MediaData.Gif(
                    width = block.width,
                    height = block.height,
                    url = block.url,
                    attribution = block.attribution
                )
            )
            galleryPreviewResult.launch(intent)
        },
        onGifSearchQueryChange = {
            conversationViewModel.onGifSearchQueryChange(it)
        },
        onMediaSelected = { uris ->
            if (uris.isNotEmpty()) {
                // Only the first URI is used, and any further URIs are ignored; if image data
                // cannot be read from it, the result is null and no preview is launched.
                val capturedMediaData = uris.first().getImageData(context)
                capturedMediaData?.let {
                    // Picked media, like GIFs, is sent only from the preview activity.
                    galleryPreviewResult.launch(GalleryPreviewActivity.createIntent(context, it))
                }
            }
        },
        onBackClick = onBackClick,
        onRetryClick = {
            conversationViewModel.onRetryClick()
        },
        onNewConversationClicked = onNewConversationClicked,
        onRetryMessageClicked = {
            conversationViewModel.onRetryMessageClicked(it)
        },
        onRetryImageClicked = {
            conversationViewModel.onRetryImageClicked(it)
        },
        onTyping = {
            conversationViewModel.onTyping()
        },
        onSubmitAttribute = { data ->
            conversationViewModel.onSubmitAttribute(data.attribute, data.partId)
        },
        navigateToTicketDetail = navigateToTicketDetail,
        onCreateTicket = onCreateTicket
    )
}

/**
 * Suspends for as long as a snackbar is showing, so its caller's LaunchedEffect stays active until
 * the message ends or the key changes.
 */
private suspend fun showNetworkMessage(
    networkState: NetworkState,
    snackbarHostState: SnackbarHostState,
    context: Context,
    onDismiss: () -> Unit
) {
    when (networkState) {
        NetworkState.Connected -> {
            // do nothing
        }

        NetworkState.Disconnected -> {
            val message = context.getString(R.string.intercom_no_network_connection)
            // Indefinite duration keeps the offline message up until this coroutine is cancelled,
            // which happens when networkState changes.
            snackbarHostState.showSnackbar(message, duration = SnackbarDuration.Indefinite)
        }
        NetworkState.Reconnected -> {
            val reconnectedMessage = context.getString(R.string.intercom_connected)
            val dismissButton = context.getString(R.string.intercom_dismiss)
            // Returns only after the user taps the action or the Long duration runs out; if the
            // effect is cancelled first, the call throws cancellation and onDismiss is skipped.
            snackbarHostState.showSnackbar(
                message = reconnectedMessage,
                actionLabel = dismissButton.uppercase(Locale.ROOT),
                duration = SnackbarDuration.Long
            )
            onDismiss()
        }
    }
}

/**
 * Stateless layout: every action goes out through a callback, and all but onNewConversationClicked
 * default to no-ops, so previews can supply only a uiState.
 */
@OptIn(ExperimentalMaterialApi::class, ExperimentalComposeUiApi::class)
@Composable
internal fun ConversationScreenContent(
    modifier: Modifier = Modifier,
    uiState: ConversationUiState,
    snackbarHostState: SnackbarHostState = remember { SnackbarHostState() },
    onSuggestionClick: (ReplySuggestion) -> Unit = {},
    onReplyClicked: (ReplyOption) -> Unit = {},
    onSendMessage: (String) -> Unit = {},
    onInputChange: (ComposerInputType) -> Unit = {},
    onGifClick: (Block) -> Unit = {},
    onGifSearchQueryChange: (String) -> Unit = {},
    onMediaSelected: (List<Uri>) -> Unit = {},
    onBackClick: () -> Unit = {},
    onRetryClick: () -> Unit = {},
    onNewConversationClicked: () -> Unit,
    onRetryMessageClicked: (Part) -> Unit = {},
    onRetryImageClicked: (PendingMessage.FailedImageUploadData) -> Unit = {},
    onTyping: () -> Unit = {},
    onSubmitAttribute: (AttributeData) -> Unit = {},
    navigateToTicketDetail: () -> Unit = {},
    onCreateTicket: (TicketType) -> Unit = {},
) {
    // Sheet show/hide and scroll animation are suspend calls, so event handlers launch them in
    // this scope, which is cancelled when the composable leaves composition.
    val scope = rememberCoroutineScope()
    // Shared between ConversationContent, which scrolls with it, and the send handler, which
    // animates it to the end.
    val scrollState = rememberScrollState()
    // The teammate sheet starts hidden and opens only from the top bar's teammates click.
    val modalSheetState = rememberModalBottomSheetState(ModalBottomSheetValue.Hidden)
    val keyboardController = LocalSoftwareKeyboardController.current

    ModalBottomSheetLayout(
        sheetContent = {
            Column {
                Spacer(modifier = Modifier.height(4.dp))
                // For non-Content states the sheet holds only the spacer, because team presence
                // lives in the Content header state.
                if (uiState is ConversationUiState.Content) {
                    TeammateSheetContent(
                        Modifier
                            .wrapContentHeight()
                            .padding(horizontal = 16.dp, vertical = 40.dp),
                        uiState.headerState.teamPresenceState,
                        uiState.headerState.temporaryExpectationMessage
                    )
                }
            }
        },
        modifier = modifier.imePadding(),
        sheetState = modalSheetState,
    ) {
        // Back closes the teammate sheet while it is shown
        BackHandler(modalSheetState.isVisible) {
            // hide() animates and suspends, so it runs in a coroutine instead of inside the back
            // callback.
            scope.launch { modalSheetState.hide() }
        }
        // The teammates click hides the keyboard before showing the sheet, and sending a message
        // forwards it first and then animates the list to the scroll state's current maxValue.
        Scaffold(
            modifier = Modifier.fillMaxSize(),
            topBar = {
                ConversationTopBar(
                    uiState = uiState,
                    onBackClick = onBackClick,
                    navigateToTicketDetail = navigateToTicketDetail,
                    onTeammatesClick = {
                        keyboardController?.hide()
                        scope.launch { modalSheetState.show() }
                    },
                )
            },
            bottomBar = {
                ConversationBottomBar(
                    uiState = uiState,
                    onSendMessage = { message ->
                        onSendMessage(message)
                        scope.launch { scrollState.animateScrollTo(scrollState.maxValue) }
                    },
                    onInputChange = onInputChange,
                    onGifClick = onGifClick,
                    onMediaSelected = onMediaSelected,
                    onGifSearchQueryChange = onGifSearchQueryChange,
                    onNewConversationClicked = onNewConversationClicked,
                    onTyping = onTyping,
                )
            },
            snackbarHost = {
                SnackbarHost(hostState = snackbarHostState)
            },
        ) { paddingValues ->
            ConversationContent(
                modifier = Modifier.padding(paddingValues),
                uiState = uiState,
                scrollState = scrollState,
                onRetryClick = onRetryClick,
                onSuggestionClick = onSuggestionClick,
                onReplyClicked = onReplyClicked,
                onRetryMessageClicked = onRetryMessageClicked,
                onRetryImageClicked = onRetryImageClicked,
                onSubmitAttribute = onSubmitAttribute,
                navigateToTicketDetail = navigateToTicketDetail,
                onCreateTicket = onCreateTicket,
            )
        }
    }
}

/**
 * Design-time preview of the screen for an existing conversation, wrapped in the SDK theme.
 */
@IntercomPreviews
@Composable
private fun ConversationScreenContentPreview() {
    IntercomTheme {
        ConversationScreenContentPreviewContent()
    }
}

/**
 * Design-time preview of the screen for a new, empty conversation.
 */
@IntercomPreviews
@Composable
private fun NewConversationScreenContentPreview() {
    IntercomTheme {
        NewConversationScreenContentPreviewContent()
    }
}
