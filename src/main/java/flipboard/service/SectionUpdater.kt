package flipboard.service

import flipboard.toolbox.ChangeObserver
import rx.android.schedulers.AndroidSchedulers

object SectionUpdater {
    /**
     * Fetches each section's items from the server (unless [force] is false and it has some),
     * keeps the first [limit] (-1: all) and caches them. [observer] is added to each section and
     * told BEGIN_UPDATE, then END_UPDATE (also on failure), with [extra], on the main thread;
     * [callback] hears each section's result.
     */
    @JvmStatic
    fun updateSections(sections: List<Section>, force: Boolean, limit: Int, extra: Any?, callback: Flap.Callback?, observer: ChangeObserver) {
        for (section in sections) {
            section.addObserver(observer)
            section.notifyObservers(Section.Message.BEGIN_UPDATE, extra)
            if (!force && section.items.isNotEmpty()) {
                section.notifyObservers(Section.Message.END_UPDATE, extra)
                continue
            }
            FlipboardManager.instance.getFlapClient().sectionItems(section.meta.remoteid)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ items ->
                    section.items = if (limit < 0) items else items.take(limit)
                    section.items.forEach { FeedItemCache.cacheItem(it) }
                    callback?.onSuccess(section)
                    section.notifyObservers(Section.Message.END_UPDATE, extra)
                }, { e ->
                    FlipboardManager.instance.log.warning("updating %s failed: %s", section.id, e)
                    callback?.onFailure(e.toString())
                    section.notifyObservers(Section.Message.END_UPDATE, extra)
                })
        }
    }
}
