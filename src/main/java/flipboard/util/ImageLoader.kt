/*
 * Builds one image request: load sets the URL, circleCrop and placeholder set options, and observe
 * or into runs it. The bytes come from CacheUtil's memory cache when present, otherwise from
 * DownloadHelper, and each download is put into the cache. Decoding happens in the map after the
 * fetch. That puts it on the io thread after a download, but on the calling thread for a cache
 * hit. Only the finished Drawable is posted to the main thread.
 */
package flipboard.util

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory
import android.util.Pair
import flipboard.gui.FLMediaView
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import java.io.IOException

/** Loads an image by URL, through the memory cache: `ImageLoader.with(context).load(url)...`. */
class ImageLoader private constructor(private val context: Context) {
    /**
     * lateinit means load must run before observe or into, which both read url; reading it earlier
     * throws.
     */
    private lateinit var url: String
    private var circle = false
    private var placeholder: Drawable? = null

    fun load(url: String) = apply { this.url = url }

    fun circleCrop() = apply { circle = true }

    fun placeholder(drawable: Drawable?) = apply { placeholder = drawable }

    /** The image's bytes (and content type, unless cached); downloads keep them in the memory cache. */
    fun observe(): Observable<Pair<ByteArray, String?>> {
        val cached = CacheUtil.memoryCache.get(url)
        // A cache hit keeps no content type, so the second value is null.
        return if (cached != null) Observable.just(Pair<ByteArray, String?>(cached, null))
        else DownloadHelper.fetch(url).doOnNext { CacheUtil.memoryCache.put(url, it.first) }
    }

    /** Shows the placeholder, then the decoded image on the main thread. */
    fun into(view: FLMediaView) {
        // The placeholder is set at once, before the request starts, so it stays visible when the
        // load fails.
        placeholder?.let { view.setDrawable(it) }
        observe().map { decode(it.first) }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ view.setDrawable(it) }, { Log.main.warning("failed to load %s: %s", url, it) })
    }

    private fun decode(bytes: ByteArray): Drawable {
        // decodeByteArray returns null for bytes it cannot decode; throwing routes that case to
        // the error handler in into, which logs it.
        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: throw IOException("not an image: $url")
        return if (circle) RoundedBitmapDrawableFactory.create(context.resources, bitmap).apply { isCircular = true }
        else BitmapDrawable(context.resources, bitmap)
    }

    companion object {
        @JvmStatic
        fun with(context: Context) = ImageLoader(context)
    }
}
