package flipboard.toolbox

import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

object ObservableUtil {

    /** Does the work of [o] on the io scheduler and delivers its results on the main thread. */
    @JvmStatic
    fun <T> applySchedulers(o: Observable<T>): Observable<T> =
        o.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
}
