package flipboard.toolbox

import rx.Observable
import rx.schedulers.Schedulers

object ObservableUtil {

    /** Does the work of [o], and what is chained after it, on the io scheduler. */
    @JvmStatic
    fun <T> applySchedulers(o: Observable<T>): Observable<T> = o.subscribeOn(Schedulers.io())
}
