/*
 * Fills a weather widget's collection with one row per parameter that widget selected, in
 * selection order. Each data-set change rereads the selection, cached snapshot and offline flag
 * from WeatherStore, and rows are then built from that local list without fetching.
 */
package su.belrano.weather

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.widget.RemoteViews
import android.widget.RemoteViewsService

class WeatherRowsService : RemoteViewsService() {
    override fun onGetViewFactory(intent: Intent): RemoteViewsFactory {
        val widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
        return object : RemoteViewsFactory {
            private var rows: List<WeatherParameter> = emptyList()
            private var offline = true

            override fun onCreate() = Unit
            override fun onDestroy() { rows = emptyList() }
            override fun onDataSetChanged() {
                val byId = WeatherStore.snapshot(applicationContext)
                    ?.parameters?.associateBy { it.id }.orEmpty()
                // Ids absent from the snapshot are dropped; e.g. selection [b, x, a] with snapshot
                // ids {a, b} yields rows b, a.
                rows = WeatherStore.selected(applicationContext, widgetId).mapNotNull(byId::get)
                offline = WeatherStore.isOffline(applicationContext)
            }
            override fun getCount() = rows.size
            override fun getViewAt(position: Int): RemoteViews? {
                // Out-of-range positions yield null rather than throwing.
                val parameter = rows.getOrNull(position) ?: return null
                return RemoteViews(packageName, R.layout.weather_row).apply {
                    // Only the parameter id travels with the click, merged into the collection's
                    // pending-intent template.
                    setOnClickFillInIntent(R.id.row_container, Intent().putExtra("parameter_id", parameter.id))
                    setTextViewText(R.id.row_name, parameter.name)
                    setTextViewText(R.id.row_value, WeatherDisplay.reading(parameter))
                    // Non-null parts are joined with bullets; the status text appears only when
                    // status is not "fresh", and the cache note only while offline.
                    setTextViewText(R.id.row_status, listOfNotNull(
                        if (parameter.status != "fresh") WeatherDisplay.status(parameter) else null,
                        parameter.periodDate?.let { "Период: $it" },
                        parameter.observedAt?.let(WeatherDisplay::date),
                        "Нет связи — кэш".takeIf { offline }
                    ).joinToString(" • "))
                }
            }
            override fun getLoadingView(): RemoteViews? = null
            override fun getViewTypeCount() = 1
            override fun getItemId(position: Int) = position.toLong()
            override fun hasStableIds() = false
        }
    }
}
