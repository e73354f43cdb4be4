/*
 * Lists the team's names and, when present, the expectation message in one column.
 */
package unnamed

import androidx.compose.foundation.layout.Column
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Composable
fun TeammateSheetContent(modifier: Modifier, teamPresenceState: List<String>, temporaryExpectationMessage: String?) = Column(modifier) {
    teamPresenceState.forEach { Text(it) }
    temporaryExpectationMessage?.let { Text(it) }
}
