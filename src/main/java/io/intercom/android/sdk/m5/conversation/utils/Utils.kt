/*
 * Reads a picked image's size and type by decoding bounds only, never pixels. Any failure, such as
 * a missing stream or a file whose MIME type stays null, gives null. The compat helper calls the
 * typed getParcelableExtra.
 */
package io.intercom.android.sdk.m5.conversation.utils

import android.content.*
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Parcelable
import io.intercom.android.sdk.m5.conversation.ui.components.composer.MediaData

/** The image's size and type; null for what is not an image */
fun Uri.getImageData(context: Context): MediaData? = runCatching {
    val image = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    context.contentResolver.openInputStream(this)!!.use { BitmapFactory.decodeStream(it, null, image) }
    MediaData(image.outWidth, image.outHeight, "$this", image.outMimeType!!)
}.getOrNull()

fun <T : Parcelable> Intent.getParcelableExtraCompat(name: String, clazz: Class<T>) = getParcelableExtra(name, clazz)
