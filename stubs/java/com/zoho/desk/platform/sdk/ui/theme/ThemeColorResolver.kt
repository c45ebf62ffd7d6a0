// Stand-in for the support SDK's theme colours (com.zoho.desk.platform.sdk.ui.theme).
package com.zoho.desk.platform.sdk.ui.theme

import android.content.Context

object ThemeColorResolver {
    fun resolveColor(colorId: String, themeColors: Map<String, Int>, fallback: Any?): Number? = themeColors[colorId] ?: (fallback as? Number)
}

/** Applies the configured theme type to a screen's context (light only here). */
class ThemeApplier { fun applyTheme(context: Context, themeType: String) = Unit }
