/*
 * Makes the window resize for the soft keyboard. From Android R on, it also draws behind system
 * bars and pads the content view by the bar, cutout and keyboard insets on every inset pass.
 */
package su.belrano.weather

import android.app.Activity
import android.os.Build
import android.view.View
import android.view.WindowInsets
import android.view.WindowManager

object WeatherInsets {
    @Suppress("DEPRECATION")
    fun apply(activity: Activity, content: View) {
        activity.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return
        // Draw edge-to-edge and keep every control reachable with the
        // gesture bar and soft keyboard visible.
        activity.window.setDecorFitsSystemWindows(false)
        // The original padding is captured once, so repeated inset passes add to it instead of
        // piling up.
        val left = content.paddingLeft; val top = content.paddingTop
        val right = content.paddingRight; val bottom = content.paddingBottom
        content.setOnApplyWindowInsetsListener { view, insets ->
            val bars = insets.getInsets(
                WindowInsets.Type.systemBars() or WindowInsets.Type.displayCutout(),
            )
            val ime = insets.getInsets(WindowInsets.Type.ime())
            view.setPadding(
                left + bars.left,
                top + bars.top,
                right + bars.right,
                bottom + maxOf(bars.bottom, ime.bottom),
            )
            insets
        }
        // Triggers the listener right away instead of waiting for the next inset change.
        content.requestApplyInsets()
    }
}
