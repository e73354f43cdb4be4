/*
 * Holds one conversation's state and talks to the server over plain URL connections. The server's
 * parts are fetched at creation and then every two seconds, once a first load has worked. The
 * user's own parts wait in pending until the server returns a part with the same id. Almost every
 * change runs through update, which runs its block in viewModelScope and then rebuilds uiState
 * from parts, pending, network state, input type, GIF results and failed uploads. The one
 * exception is the first-load Error state, which load sets directly.
 */
package io.intercom.android.sdk.m5.conversation

import android.app.Application
import android.net.Uri
import androidx.lifecycle.*
import io.intercom.android.sdk.R
import io.intercom.android.sdk.blocks.lib.models.Block
import io.intercom.android.sdk.m5.conversation.states.*
import io.intercom.android.sdk.m5.conversation.states.PendingMessage.FailedImageUploadData
import io.intercom.android.sdk.m5.conversation.ui.components.composer.*
import io.intercom.android.sdk.models.*
import io.intercom.android.sdk.ui.ReplySuggestion
import kotlinx.coroutines.*
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.*
import java.io.IOException
import java.net.*
import java.util.UUID

// The default factory hands it the intent's extras
class ConversationViewModel(private val app: Application, extras: SavedStateHandle) : AndroidViewModel(app) {
    /**
     * Read from the conversation_id extra; without it a random UUID, so a new conversation gets a
     * path of its own.
     */
    val conversationId = extras["conversation_id"] ?: "${UUID.randomUUID()}"
    private val baseUrl = app.getString(R.string.intercom_base_url)
    private val path = "conversations/$conversationId"
    val uiState = MutableStateFlow<ConversationUiState>(ConversationUiState.Loading)

    // The server's parts (null until loaded), and the user's that it does not hold yet
    private var parts: List<Part>? = null
    private var pending = listOf<Part>()
    private var networkState = NetworkState.Connected
    private var inputType = ComposerInputType.TEXT
    private var gifs = listOf<Block>()
    private var failedImages = listOf<FailedImageUploadData>()

    /**
     * The poll below skips until a load has succeeded, so after a failed first load only
     * onRetryClick fetches again.
     */
    init {
        load()
        // Waits off the main thread
        viewModelScope.launch(Dispatchers.IO) {
            while (true) {
                delay(2000)
                if (parts != null) load()
            }
        }
    }

    fun onRetryClick() = load(retry = true)

    /**
     * On success, a retry always ends Connected, while a plain load after Disconnected gives
     * Reconnected, which lasts until a retry. On failure, a load before any success shows Error;
     * one after it keeps the last parts and marks the state Disconnected.
     */
    private fun load(retry: Boolean = false) = update {
        try {
            parts = objects(http(path)).map(::Part)
            if (retry) networkState = NetworkState.Connected
            if (networkState == NetworkState.Disconnected) networkState = NetworkState.Reconnected
        } catch (e: IOException) {
            if (parts == null) uiState.value = ConversationUiState.Error else networkState = NetworkState.Disconnected
        }
    }

    // Runs block on the main thread, then shows the state
    private fun update(block: suspend () -> Unit) = viewModelScope.launch {
        block()
        // Until a load has succeeded nothing is rebuilt, so Loading or Error stays on screen.
        val parts = parts ?: return@launch
        // Pending parts the server already returned are dropped by id: pending a, b with server x,
        // a shows x, a, b.
        val shown = parts + pending.filter { part -> parts.none { it.id == part.id } }
        // Every distinct author other than "user", in order of first appearance.
        val team = shown.mapNotNull { it.text("author") }.filter { it != "user" }.distinct()
        val header = HeaderState(team, shown.mapNotNull { it.text("expectation") }.lastOrNull())
        uiState.value = ConversationUiState.Content(shown, header, networkState, inputType, gifs, failedImages)
    }

    fun sendMessage(text: String) = send(JSONObject().put("body", text))

    fun onSuggestionClick(suggestion: ReplySuggestion) = sendMessage(suggestion.text)

    fun onReplyOptionClicked(option: ReplyOption) = sendMessage(option.text)

    /**
     * The answer carries the asking part's id under "answers", which the content uses to show that
     * part as answered.
     */
    fun onSubmitAttribute(attribute: String, partId: String) = send(JSONObject().put("body", attribute).put("answers", partId))

    fun onRetryMessageClicked(part: Part) = send(part.json)

    // Shows the part at once, failed if it can't be posted; a retry keeps its id
    private fun send(json: JSONObject) {
        // A new part gets a random id and the "user" author; resent JSON already has an id and is
        // kept as it is.
        if (!json.has("id")) json.put("id", "${UUID.randomUUID()}").put("author", "user")
        val part = Part(json)
        // Any earlier entry with this id, such as the failed copy being retried, is removed and
        // the part goes to the end.
        update { pending = pending.filter { it.id != part.id } + part }
        // A separate launch, so the part shows before the post starts; after a successful post,
        // the reload lets the server's copy replace it.
        update {
            try {
                http(path, json)
                load()
            } catch (e: IOException) {
                // Matched by identity, so a newer Part with this id put in pending by a retry is
                // left untouched.
                pending = pending.map { if (it === part) Part(json, failed = true) else it }
            }
        }
    }

    fun onTyping() = update { runCatching { http("$path/typing", """{"author": "user"}""") } }

    fun onInputChange(type: ComposerInputType) = update { inputType = type }

    fun onGifSearchQueryChange(query: String) = update {
        // Any failure, network or a result lacking width, height, url or attribution, leaves an
        // empty list; "cat gif" is sent as "cat+gif".
        gifs = runCatching {
            objects(http("gifs?q=" + URLEncoder.encode(query, "UTF-8"))).map { it.run { Block(getInt("width"), getInt("height"), getString("url"), getString("attribution")) } }
        }.getOrDefault(emptyList())
    }

    fun sendAfterPreview(media: MediaData) {
        // A GIF already has a URL, so it is sent as the image without uploading.
        if (media is MediaData.Gif) return send(JSONObject().put("image", media.url))
        update {
            // Other media is uploaded to a fresh files/ path, then sent as baseUrl plus that path.
            val name = "files/${UUID.randomUUID()}"
            try {
                http(name, app.contentResolver.openInputStream(Uri.parse(media.url))!!.use { it.readBytes() })
                send(JSONObject().put("image", baseUrl + name))
            } catch (e: IOException) {
                failedImages += FailedImageUploadData(media)
            }
        }
    }

    /**
     * Drops the entry, then runs the whole upload again; a second failure adds a new entry.
     */
    fun onRetryImageClicked(data: FailedImageUploadData) = update { failedImages -= data }.also { sendAfterPreview(data.mediaData) }

    private fun objects(json: String) = JSONArray(json).let { List(it.length(), it::getJSONObject) }

    /**
     * Without a body this is a GET; setting doOutput makes it a POST. A ByteArray is written as
     * is, and anything else as its string form, such as a JSONObject's JSON text.
     */
    private suspend fun http(path: String, body: Any? = null) = withContext(Dispatchers.IO) {
        val connection = URL(baseUrl + path).openConnection()
        if (body != null) connection.apply { doOutput = true }.outputStream.use { it.write(body as? ByteArray ?: "$body".toByteArray()) }
        // HttpURLConnection throws an IOException here for error statuses such as 404, which the
        // callers catch.
        connection.inputStream.reader().use { it.readText() }
    }
}
