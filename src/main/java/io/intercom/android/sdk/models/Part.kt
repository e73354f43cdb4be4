/*
 * A message part read from its JSON: an empty or missing string reads as null, and a missing array
 * reads as empty.
 */
package io.intercom.android.sdk.models

import org.json.JSONObject

class Part(val json: JSONObject, val failed: Boolean = false) {
    val id get() = json.optString("id")

    fun text(name: String) = json.optString(name).ifEmpty { null }

    fun texts(name: String) = json.optJSONArray(name)?.let { List(it.length(), it::getString) }.orEmpty()
}

data class ReplyOption(val text: String)
