/*
 * Composer modes and picked media. MediaData parcels itself by writing the whole object as a
 * Serializable, so a Gif read back stays a Gif, since the cast on reading accepts subclasses.
 */
package io.intercom.android.sdk.m5.conversation.ui.components.composer

import android.os.*
import java.io.Serializable

enum class ComposerInputType { TEXT, GIF, IMAGE }

/** An image, or a GIF; text is the image's MIME type or the GIF's attribution */
open class MediaData(val width: Int, val height: Int, val url: String, val text: String) : Parcelable, Serializable {
    class Gif(width: Int, height: Int, url: String, attribution: String) : MediaData(width, height, url, attribution)

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeSerializable(this)

    /**
     * Named CREATOR, so the class gets the static CREATOR field that Parcel looks up.
     */
    companion object CREATOR : Parcelable.Creator<MediaData> {
        override fun createFromParcel(source: Parcel) = source.readSerializable() as MediaData

        override fun newArray(size: Int) = arrayOfNulls<MediaData>(size)
    }
}
