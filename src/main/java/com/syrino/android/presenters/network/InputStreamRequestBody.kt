/*
 * An OkHttp request body that streams the bytes behind a content URI, opening the stream through
 * the content resolver each time writeTo runs rather than buffering the file. Its length is
 * reported as -1, meaning unknown, so OkHttp sends the body without a fixed length.
 */
package com.syrino.android.presenters.network

import android.net.Uri
import com.syrino.android.R
import com.syrino.android.contexts.MBApplication
import com.syrino.android.extensions.getString
import com.syrino.android.models.data.FileInfo
import java.io.IOException
import okhttp3.MediaType
import okhttp3.RequestBody
import okio.BufferedSink
import okio.Okio

class InputStreamRequestBody(contentType: MediaType, private val uri: Uri): RequestBody() {

  private val mediaType: MediaType = contentType

  constructor(fileInfo: FileInfo): this(fileInfo.mediaType, fileInfo.uri)

  override fun contentType(): MediaType? = mediaType

  @Throws(IOException::class)
  override fun writeTo(sink: BufferedSink) {
    val inputStream = MBApplication.getContext().contentResolver.openInputStream(uri)
      ?: throw IOException(getString(R.string.error_try_again))
    // use closes the source, and with it the input stream, even when the write fails.
    Okio.source(inputStream).use { sink.writeAll(it) }
  }

  override fun contentLength(): Long = -1
}
