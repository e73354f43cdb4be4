/*
 * Gives its content MaterialTheme's defaults, adding no colours, typography or shapes of its own.
 */
package io.intercom.android.sdk.m5

import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable

@Composable
fun IntercomTheme(content: @Composable () -> Unit) = MaterialTheme(content = content)
