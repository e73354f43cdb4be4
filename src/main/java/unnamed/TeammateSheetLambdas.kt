/*
 * Singletons whose INSTANCE draws the sheet with fixed data: two names with a message, or one name
 * without.
 */
package unnamed

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

internal object `ComposableSingletons$TeammateSheetContentKt$1` {
    val INSTANCE get() = @Composable { TeammateSheetContent(Modifier, listOf("Ann", "Bo"), "Soon") }
}

internal object `ComposableSingletons$TeammateSheetContentKt$2` {
    val INSTANCE get() = @Composable { TeammateSheetContent(Modifier, listOf("Ann"), null) }
}
