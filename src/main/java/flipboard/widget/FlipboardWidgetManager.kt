package flipboard.widget

import android.content.Intent
import flipboard.toolbox.usage.UsageEvent

object FlipboardWidgetManager {

    /**
     * Records a launch from a home-screen widget. Values not passed are read from the launch
     * intent's extras of the same names.
     */
    @JvmStatic
    fun handleWidgetLaunch(intent: Intent, widgetType: String?, sectionId: String?, itemId: String?) {
        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.widget)
            .set(UsageEvent.CommonEventData.nav_from, "widget")
            .set(UsageEvent.CommonEventData.type, widgetType ?: intent.getStringExtra("widget_type"))
            .set(UsageEvent.CommonEventData.target_id, sectionId ?: intent.getStringExtra("section_id"))
            .set("item_id", itemId ?: intent.getStringExtra("item_id"))
            .submit()
    }
}
