package com.syrino.android.models.data

import android.net.Uri
import android.provider.OpenableColumns
import com.syrino.android.contexts.MBApplication
import okhttp3.MediaType
import java.io.Serializable

/**
 * A file the user picked or took, by its content URI, with its type and name.
 */
class FileInfo private constructor(
    private val uriString: String,
    val mimeType: String,
    val name: String) : Serializable
{
    val uri: Uri
        get() = Uri.parse(uriString)
    val mediaType: MediaType
        get() = MediaType.get(mimeType.ifEmpty { "application/octet-stream" })
    val isImage: Boolean
        get() = mimeType.startsWith("image/")

    fun isEmpty(): Boolean = uriString.isEmpty()

    companion object
    {
        @JvmStatic
        fun empty(): FileInfo = FileInfo("", "", "")

        /** Reads the type and display name from the content resolver; a null URI gives empty. */
        @JvmStatic
        fun fromUri(uri: Uri?): FileInfo
        {
            if (uri == null) return empty()
            val resolver = MBApplication.getContext().contentResolver
            val type = resolver.getType(uri) ?: ""
            val name = resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
                if (it.moveToFirst()) it.getString(0) else null
            } ?: uri.lastPathSegment ?: ""
            return FileInfo(uri.toString(), type, name)
        }
    }
}
