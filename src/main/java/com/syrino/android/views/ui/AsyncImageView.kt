package com.syrino.android.views.ui

import android.content.Context
import android.graphics.BitmapFactory
import android.util.AttributeSet
import androidx.annotation.ColorRes
import androidx.appcompat.widget.AppCompatImageView
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import timber.log.Timber
import java.io.IOException

/**
 * An image view that loads its image from a URL off the main thread. Only the last requested URL
 * is shown, so a reused view never shows an image that arrives late.
 */
open class AsyncImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : AppCompatImageView(context, attrs)
{
    private var currentUrl: String? = null

    @JvmOverloads
    fun load(url: String?, onLoaded: (() -> Unit)? = null)
    {
        currentUrl = url
        val httpUrl = url?.let { HttpUrl.parse(it) }
        if (httpUrl == null)
        {
            // A blank or unusable URL clears the image.
            setImageDrawable(null)
            return
        }

        client.newCall(Request.Builder().url(httpUrl).build()).enqueue(object : Callback
        {
            override fun onFailure(call: Call, e: IOException)
            {
                Timber.w(e, "Image load failed: %s", url)
            }

            override fun onResponse(call: Call, response: Response)
            {
                val bitmap = response.use { it.body()?.byteStream()?.let(BitmapFactory::decodeStream) }
                post {
                    if (bitmap != null && currentUrl == url)
                    {
                        setImageBitmap(bitmap)
                        onLoaded?.invoke()
                    }
                }
            }
        })
    }

    /** Shows the [placeholder] colour until the image arrives. */
    fun load(url: String?, @ColorRes placeholder: Int)
    {
        setImageResource(placeholder)
        load(url)
    }

    companion object
    {
        private val client by lazy { OkHttpClient() }
    }
}
