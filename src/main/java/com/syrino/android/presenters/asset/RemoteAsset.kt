/*
 * Loads bitmaps from URLs on a two-thread pool and caches the decoded results by URL, so
 * asyncLoadBitmap and preloadImage share one cache. A blank or cached URL is answered at once on
 * the calling thread; otherwise the result is posted back to the main thread.
 */
package com.syrino.android.presenters.asset

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.util.LruCache
import com.syrino.android.presenters.callbacks.MNAction
import com.syrino.android.presenters.callbacks.MNCallback
import com.syrino.android.presenters.callbacks.MNConsumer
import com.syrino.android.presenters.utils.SubscriptionHandler
import okhttp3.OkHttpClient
import okhttp3.Request
import timber.log.Timber
import java.util.concurrent.Executors

/** Images fetched by URL: decoded off the main thread and kept in a small memory cache. */
object RemoteAsset
{
    private val client = OkHttpClient()
    private val executor = Executors.newFixedThreadPool(2)
    private val mainThread = Handler(Looper.getMainLooper())
    // With default sizing, LruCache counts entries, so it holds up to 32 bitmaps whatever their
    // byte size.
    private val cache = LruCache<String, Bitmap>(32)

    /** Fetches the image now so that it shows at once later. */
    @JvmStatic
    fun preloadImage(url: String?)
    {
        // No callback here; a loaded image only lands in the cache.
        if (url.isNullOrBlank() || cache.get(url) != null) return
        executor.execute { load(url) }
    }

    @JvmStatic
    fun asyncLoadBitmap(handler: SubscriptionHandler, url: String?, onLoaded: MNConsumer<Bitmap>, onError: MNAction)
    {
        if (url.isNullOrBlank())
        {
            MNCallback.safeInvoke(onError)
            return
        }
        // A cache hit calls back synchronously, with no network call.
        cache.get(url)?.let {
            MNCallback.safeInvoke(onLoaded, it)
            return
        }
        Timber.v("Loading image for $handler: $url")
        executor.execute {
            val bitmap = load(url)
            // Callbacks from a fresh load always run on the main thread.
            mainThread.post { if (bitmap != null) MNCallback.safeInvoke(onLoaded, bitmap) else MNCallback.safeInvoke(onError) }
        }
    }

    private fun load(url: String): Bitmap?
    {
        return try
        {
            // use closes the response. decodeStream gives null for data that isn't an image, and a
            // null is never cached, so a later call tries again.
            client.newCall(Request.Builder().url(url).build()).execute().use { response ->
                response.body()?.byteStream()?.let { BitmapFactory.decodeStream(it) }
            }?.also { cache.put(url, it) }
        }
        catch (e: Exception)
        {
            // Any exception, including a malformed URL rejected by Request.Builder, becomes null
            // and so reaches onError.
            Timber.w("Image not loaded: $url (${e.message})")
            null
        }
    }
}
