/*
 * Wraps one blocking OkHttp call in an Observable that runs on each subscription, on the io
 * scheduler.
 */
package flipboard.util

import android.util.Pair
import flipboard.service.FlipboardManager
import okhttp3.Request
import rx.Observable
import rx.schedulers.Schedulers
import java.io.IOException

object DownloadHelper {
    /** Downloads [url] on an io thread; emits its bytes and content type. */
    @JvmStatic
    fun fetch(url: String): Observable<Pair<ByteArray, String?>> = Observable.fromCallable {
        // use closes the response, and with it the body, after the bytes are read.
        FlipboardManager.instance.getNetworkManager().httpClient.newCall(Request.Builder().url(url).build()).execute().use {
            // A non-2xx status becomes an error delivered to the subscriber's onError rather than
            // an item.
            if (!it.isSuccessful) throw IOException("HTTP ${it.code()} for $url")
            val body = it.body()!!
            Pair(body.bytes(), body.contentType()?.toString())
        }
    }.subscribeOn(Schedulers.io())
}
