/*
 * A preview annotation and the text of one reply suggestion.
 */
package io.intercom.android.sdk.ui

import androidx.compose.ui.tooling.preview.Preview

@Preview
annotation class IntercomPreviews

data class ReplySuggestion(val text: String)
