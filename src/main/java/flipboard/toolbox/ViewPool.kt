package flipboard.toolbox

import android.view.View

/** Keeps recycled views by key, at most [max] per key; each key's list starts with room for [min]. */
class ViewPool<K>(private val min: Int, private val max: Int) {
    private val pool = HashMap<K, ArrayList<View>>()

    fun recycle(key: K, view: View) {
        val views = pool.getOrPut(key) { ArrayList(min) }
        if (views.size < max) views.add(view)
    }

    /** A view recycled under [key], as [type], or null when there is none. */
    fun <V : View> obtain(key: K, type: Class<V>): V? {
        val views = pool[key]
        return if (views.isNullOrEmpty()) null else type.cast(views.removeAt(views.size - 1))
    }
}
