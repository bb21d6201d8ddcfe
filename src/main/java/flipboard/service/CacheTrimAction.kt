package flipboard.service

import flipboard.util.LoadHelper

object CacheTrimAction : e.c.b_2<Any?> {

    /**
     * The emitted value is ignored, and every emission trims memory.
     */
    override fun call(obj: Any?) {
        LoadHelper.trimMemory()
    }
}
