package flipboard.toolbox

import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

object RxUtil {

    /**
     * Runs [o] on the io scheduler and delivers on the main thread, for an observable whose items
     * nobody reads; typed `out Any` so that `schedule(Observable.empty())` needs no type argument.
     */
    @JvmStatic
    fun schedule(o: Observable<out Any>): Observable<out Any> =
        o.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
}
