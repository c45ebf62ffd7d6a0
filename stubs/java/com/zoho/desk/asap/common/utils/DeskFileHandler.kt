// Stand-in for the Zoho Desk ASAP SDK's DeskFileHandler (SDK not served): where downloaded attachments are kept.
package com.zoho.desk.asap.common.utils

import android.content.Context
import java.io.File

class DeskFileHandler(val context: Context) {
    fun getDirectoryPath(): String = File(context.cacheDir, "asap_attachments").path

    fun getFilePath(id: String, name: String): String = File(getDirectoryPath(), "${id}_$name").path
}
