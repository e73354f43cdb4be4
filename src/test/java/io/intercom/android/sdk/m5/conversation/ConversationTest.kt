/*
 * Robolectric tests that drive ConversationActivity through Compose against a local HTTP server on
 * port 8089. The server runs as a separate java process, started before the class and killed after
 * it. Each test instance has its own random conversation id, so its parts live under their own
 * path. The helpers wait up to nine seconds for text to show or for the server to hold a body. The
 * first test stops and restarts the server to force a load error, network loss and failed sends.
 * The second checks every part key and the results the activity returns. The third draws the
 * previews and cached lambdas.
 */
package io.intercom.android.sdk.m5.conversation

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.setContent
import androidx.compose.material.SnackbarHostState
import androidx.compose.runtime.currentComposer
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import io.intercom.android.sdk.m5.conversation.states.ConversationUiState.Content
import io.intercom.android.sdk.m5.conversation.states.NetworkState.Connected
import io.intercom.android.sdk.m5.conversation.ui.`ComposableSingletons$ConversationScreenKt` as Screen
import io.intercom.android.sdk.m5.conversation.ui.components.composer.ComposerInputType.TEXT
import kotlinx.coroutines.*
import org.junit.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import unnamed.`ComposableSingletons$TeammateSheetContentKt` as Sheet
import java.io.File
import java.net.*

// Runs the start activity against the server stand-in as a user starts it
@RunWith(RobolectricTestRunner::class)
class ConversationTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private val id = "${Math.random()}"
    private val url = "http://localhost:8089/conversations/$id"
    private lateinit var activity: ConversationActivity

    private fun open(intent: Intent = Intent(RuntimeEnvironment.getApplication(), ConversationActivity::class.java).putExtra("conversation_id", id)) =
        ActivityScenario.launch<ConversationActivity>(intent).onActivity { activity = it }

    // Lets composition and the main looper settle before each check.
    private fun wait(condition: () -> Boolean) = rule.waitUntil(9000) { rule.waitForIdle().let { condition() } }

    private fun shown(matcher: SemanticsMatcher) = rule.onAllNodes(matcher).fetchSemanticsNodes().any()

    // onNodeWithText needs exactly one node with this exact text, so each label tapped must be
    // unique on screen.
    private fun tap(text: String) = wait { shown(hasText(text)) }.also { rule.onNodeWithText(text).performClick() }

    // Types into the first editable node on screen.
    private fun type(text: String) = rule.onAllNodes(hasSetTextAction())[0].performTextInput(text)

    private fun posted(text: String, path: String = url) = wait { URL(path).readText().contains(text) }

    // Reading the input stream is what sends the request.
    private fun post(body: String) = URL(url).openConnection().run {
        doOutput = true
        outputStream.write(body.toByteArray())
        inputStream.close()
    }

    // Runs the preview started for a result and taps Send. Multiplying the result code by sent
    // turns RESULT_OK's -1 into 0, which is RESULT_CANCELED, when sent is 0.
    private fun preview(sent: Int) = shadowOf(activity).nextStartedActivityForResult.intent.let { preview ->
        val result = ActivityScenario.launchActivityForResult<GalleryPreviewActivity>(preview).run { tap("Send"); result.also { close() } }
        shadowOf(activity).receiveResult(preview, result.resultCode * sent, result.resultData)
    }

    // Throws unless the screen has reached Content.
    private fun state() = activity.viewModel.uiState.value as Content

    @Test
    fun opensSendsAndRetriesThroughNetworkLossAndSendsMediaOnlyFromItsPreview() {
        // With the server down at launch, the first load fails and Error's Retry shows.
        stop()
        open()
        start()
        post("""{"body": "Hello"}""")
        // Retry calls load with retry set, the only path back after a failed first load.
        tap("Retry")
        tap("Hello")
        // No Send while the field is empty.
        assert(!shown(hasText("Send")))
        type("Hi")
        tap("Send")
        // Typing posted {"author": "user"} to the typing path.
        posted("user", "$url/typing")
        posted("Hi")
        // The next poll fails, so the state turns Disconnected and "Yo" below fails to send.
        stop()
        tap("No network connection")
        type("Yo")
        tap("Send")
        // Each pick answers a new picker launch with one file; getImageData gives null for
        // pom.xml, which is not an image.
        for (picked in listOf("pom.xml", "stubs/gifs/cat.gif")) {
            tap("Image")
            shadowOf(activity).run { receiveResult(nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(File(picked)))) }
        }
        // With the server down the upload fails and leaves an "Image not sent" entry.
        preview(1)
        assert(state().inputType == TEXT)
        start()
        tap("DISMISS")
        // Of the view model's methods, only onRetryClick sets Connected after a loss.
        wait { state().networkState == Connected }
        tap("Not sent. Retry")
        tap("Image not sent. Retry")
        posted("Yo")
        // The uploaded image's URL contains /files/.
        wait { shown(hasContentDescription("/files/", true)) }
        tap("GIF")
        type("cat")
        // The first preview comes back cancelled and the second OK.
        for (sent in 0..1) {
            tap("cat.gif")
            preview(sent)
        }
        posted("cat.gif")
        // Splitting on one occurrence gives two pieces, so the GIF was posted once.
        assert(URL(url).readText().split("cat.gif").size == 2)
    }

    @Test
    fun answersPartsAsksForTicketsAndLeaves() {
        // One server part carries every key the content draws; "closed" replaces the composer with
        // New conversation.
        post("""{"id": "1", "author": "Ann", "replyOptions": ["Yes"], "attribute": "email", "suggestions": ["Thanks"], "expectation": "Soon",
            "ticketType": {"id": 7, "name": "Bug"}, "ticket": "Login fails", "closed": true}""")
        open()
        // Tapped first, as suggestions show only while this part is the last.
        tap("Thanks")
        tap("Yes")
        // An empty Submit sends nothing.
        tap("Submit")
        // With the composer gone, the attribute's field is the only editable node.
        type("a@b.c")
        tap("Submit")
        tap("email: a@b.c")
        // The server's part plus Thanks, Yes and the answer.
        assert(state().parts.size == 4)
        tap("Team")
        wait { rule.onNodeWithText("Soon").isDisplayed() }
        activity.onBackPressedDispatcher.onBackPressed()
        wait { !rule.onNodeWithText("Soon").isDisplayed() }
        tap("Back")
        assert(activity.isFinishing)
        tap("Create a Bug ticket")
        assert(shadowOf(activity).resultIntent.getIntExtra("ticket_type_id", 0) == 7)
        // This exact text is the clickable title, not the "Ticket: Login fails" button.
        tap("Login fails")
        assert(shadowOf(activity).resultIntent.getStringExtra("ticket_detail") == id)
        tap("New conversation")
        // That intent has no extras, so a random id gives an empty conversation.
        open(shadowOf(activity).nextStartedActivity)
        wait { state().parts.isEmpty() }
    }

    @Test
    fun previewsAndCachedLambdasDraw() {
        val snackbar = SnackbarHostState()
        // Unconfined runs showSnackbar up to its first suspension now, so currentSnackbarData is
        // set before it is read.
        CoroutineScope(Dispatchers.Unconfined).launch { snackbar.showSnackbar("Saved") }
        open()
        activity.setContent {
            // Each Preview function is static, so it is invoked with a null receiver, the current
            // composer and 0 flags.
            Class.forName("io.intercom.android.sdk.m5.conversation.ui.ConversationScreenContentKt").declaredMethods.filter { it.name.endsWith("Preview") }
                .forEach { it.apply { isAccessible = true }(null, currentComposer, 0) }
            Screen.lambda_1(snackbar.currentSnackbarData!!, currentComposer, 0)
            Screen.lambda_2(currentComposer, 0)
            Screen.lambda_3(currentComposer, 0)
            Screen.lambda_4(currentComposer, 0)
            Screen.lambda_5(currentComposer, 0)
            Sheet.`lambda-1`(currentComposer, 0)
            Sheet.`lambda-2`(currentComposer, 0)
        }
        listOf("Saved", "Could not load", "Bo").forEach(::tap)
        rule.onAllNodesWithText("Conversation").assertCountEquals(4)
    }

    companion object {
        /**
         * One process is shared by all tests of the class and replaced by each start().
         */
        private lateinit var server: Process

        @BeforeClass @JvmStatic
        fun start() {
            server = ProcessBuilder("java", "stubs/MessengerServer.java").start()
            // Retries the connection every 99 ms until the server accepts.
            while (runCatching { Socket("localhost", 8089).close() }.isFailure) Thread.sleep(99)
        }

        /**
         * Waits for the process to exit, so it is gone before a later start() binds the port
         * again.
         */
        @AfterClass @JvmStatic
        fun stop() = server.destroy().also { server.waitFor() }
    }
}
