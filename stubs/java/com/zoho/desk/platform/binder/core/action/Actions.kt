// Stand-in for the support SDK's binder actions (com.zoho.desk.platform.binder.core.action).
package com.zoho.desk.platform.binder.core.action

import android.content.res.Configuration
import android.os.Bundle

class ZPActionHandler(val params: Any?, private val block: () -> Unit) {
    fun perform() = block()
}

sealed class ZPSystemActionNotifier {
    class ConfigurationChanged(val configuration: Configuration) : ZPSystemActionNotifier()
    class SaveInstanceState(val bundle: Bundle) : ZPSystemActionNotifier()
    object Pause : ZPSystemActionNotifier()
    object Resume : ZPSystemActionNotifier()
    object Start : ZPSystemActionNotifier()
    object Stop : ZPSystemActionNotifier()
}
