/*
 * Two activities share this file. ConversationActivity draws ConversationScreen with its view
 * model and turns the screen's callbacks into activity actions. Back finishes. A new conversation
 * starts this same class with no extras, then finishes. The two ticket callbacks finish with an OK
 * result that holds either the conversation id or the chosen ticket type's id.
 * GalleryPreviewActivity draws the one MediaData its intent carries, and on Send it finishes OK
 * with its own start intent as the result. The private finish(Intent) at the end sets RESULT_OK
 * before finishing.
 */
package io.intercom.android.sdk.m5.conversation

import android.app.Activity
import android.content.*
import android.os.*
import androidx.activity.*
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.material.*
import io.intercom.android.sdk.m5.IntercomTheme
import io.intercom.android.sdk.m5.conversation.ui.*
import io.intercom.android.sdk.m5.conversation.ui.components.composer.MediaData
import io.intercom.android.sdk.m5.conversation.utils.getParcelableExtraCompat

/** The start; ticket requests go back to its caller as its result. */
class ConversationActivity : ComponentActivity() {
    /**
     * Kept for this activity across configuration changes; the tests read conversationId and
     * uiState through this property.
     */
    val viewModel by viewModels<ConversationViewModel>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            IntercomTheme {
                ConversationScreen(
                    viewModel,
                    onBackClick = ::finish,
                    onNewConversationClicked = {
                        startActivity(Intent(this, javaClass))
                        finish()
                    },
                    navigateToTicketDetail = { finish(Intent().putExtra("ticket_detail", viewModel.conversationId)) },
                    onCreateTicket = { finish(Intent().putExtra("ticket_type_id", it.id)) },
                )
            }
        }
    }
}

class GalleryPreviewActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no media_data extra the activity finishes before setting any content.
        val media = intent.getParcelableExtraCompat("media_data", MediaData::class.java) ?: return finish()
        setContent {
            IntercomTheme {
                Column {
                    UrlImage(media.url)
                    Text(media.text)
                    // Hands back the intent it was started with, media_data included, as the OK
                    // result.
                    Button({ finish(intent) }) { Text("Send") }
                }
            }
        }
    }

    companion object {
        /**
         * The cast picks putExtra's Parcelable overload; MediaData is also Serializable, so
         * without it the call would match two overloads.
         */
        fun createIntent(context: Context, mediaData: MediaData): Intent =
            Intent(context, GalleryPreviewActivity::class.java).putExtra("media_data", mediaData as Parcelable)
    }
}

/**
 * The result is set first because a result set after finish() does not reach the caller.
 */
private fun Activity.finish(result: Intent) {
    setResult(Activity.RESULT_OK, result)
    finish()
}
