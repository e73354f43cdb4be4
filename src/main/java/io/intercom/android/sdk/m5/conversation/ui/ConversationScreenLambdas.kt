/*
 * Singletons whose INSTANCE each yields a composable lambda drawing one fixed piece: a snackbar,
 * the two content previews, the progress indicator and the load error text. The getter builds a
 * new lambda on every read.
 */
package io.intercom.android.sdk.m5.conversation.ui

import androidx.compose.material.*
import androidx.compose.runtime.*

// What the screen's cached lambdas draw; the snackbar's is a plain lambda of arity 3
internal object `ComposableSingletons$ConversationScreenKt$1` {
    // The cast lets this plain lambda call the composable, passing on the composer and change
    // flags it was given.
    val INSTANCE get() = { data: SnackbarData, composer: Composer, changed: Int ->
        (@Composable { Snackbar(data) } as (Composer, Int) -> Unit)(composer, changed)
    }
}

internal object `ComposableSingletons$ConversationScreenKt$2` {
    val INSTANCE get() = @Composable { ConversationScreenContentPreviewContent() }
}

internal object `ComposableSingletons$ConversationScreenKt$3` {
    val INSTANCE get() = @Composable { NewConversationScreenContentPreviewContent() }
}

internal object `ComposableSingletons$ConversationScreenKt$4` {
    val INSTANCE get() = @Composable { CircularProgressIndicator() }
}

internal object `ComposableSingletons$ConversationScreenKt$5` {
    val INSTANCE get() = @Composable { Text("Could not load") }
}
