// Stand-in for the Zoho Desk ASAP SDK's DeskCommonUtil (SDK not served): strings, drawables, file-size text, image test.
package com.zoho.desk.asap.common.utils

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import java.util.Locale

class DeskCommonUtil private constructor() {
    /** Portal setting: may users download attachments. */
    var attachmentDownloadEnabled = true

    fun getString(context: Context, id: Int): String = context.getString(id)

    fun getDrawable(context: Context, id: Int): Drawable? = ContextCompat.getDrawable(context, id)

    fun isAttachmentDownloadEnabled(): Boolean = attachmentDownloadEnabled

    fun isImg(name: String): Boolean =
        name.substringAfterLast('.', "").lowercase(Locale.ROOT) in setOf("jpg", "jpeg", "png", "gif", "bmp", "webp")

    companion object {
        private val instance = DeskCommonUtil()

        @JvmStatic
        fun getInstance(): DeskCommonUtil = instance

        @JvmStatic
        fun readableFileSize(size: Long): String {
            if (size < 1024) return "$size B"
            var value = size.toDouble()
            var unit = 0
            while (value >= 1024 && unit < 3) { value /= 1024; unit++ }
            return String.format(Locale.US, "%.1f %s", value, arrayOf("B", "KB", "MB", "GB")[unit])
        }
    }
}
