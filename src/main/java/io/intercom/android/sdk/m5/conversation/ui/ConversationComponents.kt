/*
 * Compose pieces of the conversation screen. Each is driven by a ConversationUiState and reports
 * the user's actions through callbacks. The top bar titles itself with the first ticket text among
 * the parts. The bottom bar is the composer, or only a New conversation button once any part is
 * closed. The content draws each part by the JSON keys it carries. UrlImage loads a bitmap on the
 * IO dispatcher and draws nothing until it has one, or at all if loading fails. The two preview
 * helpers hand ConversationScreenContent fixed Content.
 */
package io.intercom.android.sdk.m5.conversation.ui

import android.graphics.BitmapFactory
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts.GetMultipleContents
import androidx.compose.foundation.*
import androidx.compose.foundation.layout.*
import androidx.compose.material.*
import androidx.compose.runtime.*
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.*
import androidx.compose.ui.unit.dp
import io.intercom.android.sdk.blocks.lib.models.*
import io.intercom.android.sdk.m5.conversation.states.*
import io.intercom.android.sdk.m5.conversation.states.ConversationUiState.Content
import io.intercom.android.sdk.m5.conversation.ui.components.composer.ComposerInputType
import io.intercom.android.sdk.models.*
import io.intercom.android.sdk.ui.ReplySuggestion
import kotlinx.coroutines.*
import org.json.JSONObject
import java.net.URL

/**
 * Keyed on url, so a new url restarts loading from null; the url doubles as the image's content
 * description, which the tests match on.
 */
@Composable
internal fun UrlImage(url: String) = produceState<ImageBitmap?>(null, url) {
    // Any failure, including a stream BitmapFactory can't decode to a bitmap, leaves the value
    // null.
    value = withContext(Dispatchers.IO) { runCatching { URL(url).openStream().use(BitmapFactory::decodeStream).asImageBitmap() }.getOrNull() }
}.value?.let { Image(it, url) }

@Composable
private fun Tap(text: String, onClick: () -> Unit) = TextButton(onClick) { Text(text) }

@Composable
internal fun ConversationTopBar(uiState: ConversationUiState, onBackClick: () -> Unit, navigateToTicketDetail: () -> Unit, onTeammatesClick: () -> Unit) {
    // The first part with a non-empty "ticket" names the conversation; without one the title reads
    // "Conversation".
    val ticket = (uiState as? Content)?.parts?.firstNotNullOfOrNull { it.text("ticket") }
    // The title is clickable only when a ticket exists.
    TopAppBar(
        title = { Text(ticket ?: "Conversation", Modifier.clickable(ticket != null, onClick = navigateToTicketDetail)) },
        navigationIcon = { Tap("Back", onBackClick) },
        actions = { Tap("Team", onTeammatesClick) },
    )
}

@Composable
internal fun ConversationBottomBar(
    uiState: ConversationUiState,
    onSendMessage: (String) -> Unit,
    onInputChange: (ComposerInputType) -> Unit,
    onGifClick: (Block) -> Unit,
    onMediaSelected: (List<Uri>) -> Unit,
    onGifSearchQueryChange: (String) -> Unit,
    onNewConversationClicked: () -> Unit,
    onTyping: () -> Unit,
) {
    if (uiState !is Content) return
    // A JSON true reads as the text "true" through optString, so "closed": true swaps the whole
    // composer for this button.
    if (uiState.parts.any { it.text("closed") == "true" }) return Tap("New conversation", onNewConversationClicked)
    // Returns the picked Uris, or an empty list if the user cancels.
    val picker = rememberLauncherForActivityResult(GetMultipleContents(), onMediaSelected)
    val gif = uiState.inputType == ComposerInputType.GIF
    // Keyed on the mode, so switching between GIF and text clears the field.
    var text by remember(gif) { mutableStateOf("") }
    Column {
        // Each GIF result shows its image and an attribution button that picks it.
        if (gif) Row { uiState.gifs.forEach { UrlImage(it.url); Tap(it.attribution) { onGifClick(it) } } }
        Row {
            Tap(if (gif) "Text" else "GIF") { onInputChange(if (gif) ComposerInputType.TEXT else ComposerInputType.GIF) }
            Tap("Image") {
                // The mode is set to IMAGE before the picker opens for any image type.
                onInputChange(ComposerInputType.IMAGE)
                picker.launch("image/*")
            }
            TextField(text, {
                text = it
                // In GIF mode every keystroke searches again; otherwise it only reports typing.
                if (gif) onGifSearchQueryChange(it) else onTyping()
            }, Modifier.weight(1f))
            // Send needs text mode and non-blank text, and it clears the field after sending.
            if (!gif && text.isNotBlank()) Tap("Send") { onSendMessage(text).also { text = "" } }
        }
    }
}

@Composable
internal fun ConversationContent(
    modifier: Modifier,
    uiState: ConversationUiState,
    scrollState: ScrollState,
    onRetryClick: () -> Unit,
    onSuggestionClick: (ReplySuggestion) -> Unit,
    onReplyClicked: (ReplyOption) -> Unit,
    onRetryMessageClicked: (Part) -> Unit,
    onRetryImageClicked: (PendingMessage.FailedImageUploadData) -> Unit,
    onSubmitAttribute: (AttributeData) -> Unit,
    navigateToTicketDetail: () -> Unit,
    onCreateTicket: (TicketType) -> Unit,
) = Column(modifier.verticalScroll(scrollState).padding(16.dp)) {
    // Loading and Error draw only their indicator or retry, then return before any parts.
    if (uiState == ConversationUiState.Loading) CircularProgressIndicator()
    if (uiState == ConversationUiState.Error) {
        Text("Could not load")
        Tap("Retry", onRetryClick)
    }
    if (uiState !is Content) return@Column
    // Each key is drawn on its own, so one part can show a body, an image, options, an attribute,
    // a ticket button and a retry together.
    for (part in uiState.parts) {
        part.text("body")?.let { Text(it) }
        part.text("image")?.let { UrlImage(it) }
        // A tapped option sends its text as a new message.
        part.texts("replyOptions").forEach { Tap(it) { onReplyClicked(ReplyOption(it)) } }
        part.text("attribute")?.let { attribute ->
            // Answered by the user's part that names it; an empty answer is not sent
            val answer = uiState.parts.firstOrNull { it.text("answers") == part.id }
            if (answer != null) return@let Text("$attribute: ${answer.text("body")}")
            // An empty answer stays local, since Submit ignores blank values.
            var value by remember { mutableStateOf("") }
            TextField(value, { value = it }, label = { Text(attribute) })
            Tap("Submit") { if (value.isNotBlank()) onSubmitAttribute(AttributeData(value, part.id)) }
        }
        // A ticketType object offers a button that hands its id and name to onCreateTicket.
        part.json.optJSONObject("ticketType")?.run {
            val type = TicketType(getInt("id"), getString("name"))
            Tap("Create a ${type.name} ticket") { onCreateTicket(type) }
        }
        part.text("ticket")?.let { Tap("Ticket: $it", navigateToTicketDetail) }
        // Only parts marked failed by a send get this retry.
        if (part.failed) Tap("Not sent. Retry") { onRetryMessageClicked(part) }
    }
    uiState.failedImages.forEach { Tap("Image not sent. Retry") { onRetryImageClicked(it) } }
    // Suggestions come from the last part only, so they vanish once the user sends anything after
    // it.
    uiState.parts.lastOrNull()?.texts("suggestions")?.forEach { Tap(it) { onSuggestionClick(ReplySuggestion(it)) } }
}

@Composable
internal fun ConversationScreenContentPreviewContent() = ConversationScreenContent(
    uiState = Content(
        listOf(Part(JSONObject("""{"author": "Ann", "body": "Hi!"}"""))),
        HeaderState(listOf("Ann"), "Soon"),
    ),
    onNewConversationClicked = {},
)

@Composable
internal fun NewConversationScreenContentPreviewContent() =
    ConversationScreenContent(uiState = Content(emptyList(), HeaderState(emptyList(), null)), onNewConversationClicked = {})
