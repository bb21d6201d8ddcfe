package flipboard.model

/** Settings the server can change while the app runs. */
class ConfigSetting {
    var EnableFirebasePerformanceTracking = false
}
