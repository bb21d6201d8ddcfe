/*
 * Rx action that ignores its argument and asks LoadHelper to trim memory.
 */
package flipboard.service

import flipboard.util.LoadHelper

object CacheTrimAction : rx.functions.Action1<Any?> {

    override fun call(unused: Any?) {
        LoadHelper.trimMemory()
    }
}
