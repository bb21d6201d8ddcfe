/*
 * Sends the app's server requests through a Retrofit API that the api getter builds for the
 * current server base URL and builds again when that URL changes. Each request uses the network
 * manager's OkHttp client with interceptor added, so a 418 answer becomes a
 * Flap.ServerMessageException carrying the server's reason. Requests run on RxJava's io scheduler,
 * and Gson decodes the JSON bodies.
 */
package flipboard.service

import flipboard.model.CommentaryResult
import flipboard.model.FeedItem
import flipboard.model.Magazine
import okhttp3.Call
import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.RequestBody
import okhttp3.Response
import okhttp3.ResponseBody
import retrofit2.Retrofit
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import rx.Observable
import rx.exceptions.Exceptions
import rx.functions.Func1
import rx.schedulers.Schedulers
import java.io.IOException

/** The app's client of its server, at the server-environment setting's base URL. */
class FlapClient {
    /** Turns a 418 into a [Flap.ServerMessageException] with the server's reason. */
    @JvmField
    val interceptor = Interceptor { chain ->
        val response = chain.proceed(chain.request())
        if (response.code() != 418) response else {
            // The body is closed before throwing so the connection is released; because the
            // exception is an IOException, the caller sees a failed call.
            response.close()
            throw Flap.ServerMessageException(response.header("X-Flipboard-Reason") ?: "service down for maintenance")
        }
    }

    private var built: Pair<String, Api>? = null

    /** Built again when the server-environment setting resolves to another base URL. */
    private val api: Api
        /**
         * Synchronized so that built is read and written under one lock and two threads cannot
         * build an Api at the same time.
         */
        @Synchronized get() {
            val manager = FlipboardManager.instance
            val baseUrl = manager.serverBaseUrl()
            built?.let { if (it.first == baseUrl) return it.second }
            // Example: after the environment preference changes, loadSettings clears the cached
            // URL, so the next call sees a different base URL, builds a new Api and stores it with
            // that URL.
            return Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(manager.getNetworkManager().httpClient.newBuilder().addInterceptor(interceptor).build())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.createWithScheduler(Schedulers.io()))
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(Api::class.java).also { built = baseUrl to it }
        }

    /** The client variant the static files are asked for. */
    fun getVariant() = "android"

    /**
     * The Observable carries the whole HTTP response, so a caller can tell a 304 answer to these
     * conditional headers from new content by its status code.
     */
    fun fetchStaticFile(name: String, etag: String?, lastModified: String?) = api.staticFile(name, etag, lastModified)

    /**
     * Each id's toString is joined with commas: ids a and b are sent as ids=a,b.
     */
    fun commentary(ids: List<*>) = api.commentary(ids.joinToString(","))

    fun sectionItems(remoteId: String) = api.sectionItems(remoteId)

    /** Stores the user's state on the server; emits what it stored. */
    fun syncUserState(uid: String, stateJson: String): Observable<String> =
        api.userState(uid, RequestBody.create(MediaType.parse("application/json"), stateJson)).map { it.string() }

    fun retweet(itemId: String) = api.retweet(itemId)

    fun magazines(uid: String) = api.magazines(uid)

    /**
     * Paths are relative, so Retrofit resolves them against the base URL, which Retrofit requires
     * to end with a slash.
     */
    interface Api {
        @GET("static/{name}")
        fun staticFile(@Path("name") name: String, @Header("If-None-Match") etag: String?, @Header("If-Modified-Since") lastModified: String?): Observable<retrofit2.Response<ResponseBody>>

        @GET("commentary")
        fun commentary(@Query("ids") ids: String): Observable<CommentaryResult>

        @GET("sections/{id}")
        fun sectionItems(@Path("id") remoteId: String): Observable<List<FeedItem>>

        @POST("users/{uid}/state")
        fun userState(@Path("uid") uid: String, @Body state: RequestBody): Observable<ResponseBody>

        @GET("users/{uid}/magazines")
        fun magazines(@Path("uid") uid: String): Observable<List<Magazine>>

        @POST("social/retweet")
        fun retweet(@Query("oid") itemId: String): Observable<Map<String, Any>>
    }

    interface Callback {
        fun onSuccess(response: Any?)
        fun onError(errorMessage: String)
    }

    abstract class ResponseHandler {
        abstract fun onSuccess(result: Any?)
        abstract fun onFailure(result: Int, subResults: Int, errorMessage: String)
    }

    companion object {
        /** Executes an OkHttp call; an IOException goes on as the stream's error. */
        @JvmField
        val EXECUTE_CALL = Func1<Call, Response> {
            try {
                it.execute()
            } catch (e: IOException) {
                // propagate wraps the checked IOException in a RuntimeException, which RxJava
                // passes on to subscribers as onError.
                throw Exceptions.propagate(e)
            }
        }
    }
}
