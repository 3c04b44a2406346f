/*
 * Lets the user choose which weather parameters one home-screen widget shows, and in what order.
 * onCreate reads the widget id and the stored selection, builds the whole screen in code, then
 * refreshes data on WeatherWidgetProvider.executor. Back on the UI thread, it trims the selection
 * to what the fresh snapshot offers. Two panels share the mutable selected list: renderSelected
 * draws the ordered picks with move and remove controls, and buildGroups draws searchable,
 * collapsible category groups of checkboxes tracked in checks. Neither draws anything until latest
 * is set, and Save stays disabled until then.
 */
package su.belrano.weather

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.graphics.Color.LTGRAY
import android.graphics.Color.WHITE
import android.graphics.Color.rgb
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

class WeatherConfigActivity : Activity() {
    /**
     * Stays invalid when the launching intent carries no id, and onCreate then finishes at once.
     */
    private var widgetId = AppWidgetManager.INVALID_APPWIDGET_ID
    /**
     * True only when the host's configure action opened the screen; saveAndClose then returns
     * RESULT_OK with the id so the host keeps the new widget.
     */
    private var creating = false
    /**
     * Null until a refresh succeeds; renderSelected and buildGroups return early while it is null.
     */
    private var latest: WeatherSnapshot? = null
    /**
     * Ordered parameter ids; this order is what saveAndClose stores.
     */
    private val selected = mutableListOf<String>()
    /**
     * Compared with selected to flag unsaved changes; after loading it is filtered the same way,
     * so parameters that vanished from the feed do not count as an edit.
     */
    private var initial = emptyList<String>()
    /**
     * Rebuilt by every buildGroups call, so it only holds checkboxes for parameters that pass the
     * current search.
     */
    private val checks = linkedMapOf<String, CheckBox>()
    private val expanded = linkedSetOf<String>()
    private lateinit var message: TextView
    private lateinit var groupsBox: LinearLayout
    private lateinit var selectedBox: LinearLayout
    private lateinit var search: EditText
    private lateinit var save: Button
    private lateinit var scroll: ScrollView
    /**
     * Applied once after the first successful load, since before that the scroll view has nothing
     * to scroll.
     */
    private var restoredScroll = 0
    /**
     * True when the bundle held an expansion set, which stops the first load from expanding every
     * category.
     */
    private var restoredExpanded = false

    /**
     * Truncates toward zero; with density 2.0, dp(48) gives 96 pixels.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()

    private fun label(text: String, textSize: Float = 15f) =
        TextView(this).apply {
            this.text = text
            this.textSize = textSize
            setTextColor(WHITE)
            setPadding(dp(4), dp(8), dp(4), dp(6))
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        widgetId = intent.getIntExtra(
            AppWidgetManager.EXTRA_APPWIDGET_ID,
            AppWidgetManager.INVALID_APPWIDGET_ID,
        )
        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish()
            return
        }
        creating = intent.action == AppWidgetManager.ACTION_APPWIDGET_CONFIGURE
        // Cancelled is the default, so leaving without saving makes the host drop a widget that is
        // still being created.
        setResult(RESULT_CANCELED)
        initial = WeatherStore.selected(this, widgetId)
        // On recreation the bundle's list wins over the stored one, keeping unsaved edits.
        selected += savedInstanceState?.getStringArrayList("selected") ?: initial
        savedInstanceState?.getStringArrayList("expanded")?.let {
            expanded += it
            restoredExpanded = true
        }
        restoredScroll = savedInstanceState?.getInt("scroll") ?: 0

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(12), dp(10), dp(12), dp(10))
            setBackgroundColor(rgb(10, 27, 45))
        }
        message = label("Загрузка актуального списка…", 17f).also(root::addView)
        // The button row is built here but added below the list.
        val buttons = LinearLayout(this).apply {
            save = Button(context).apply {
                text = "Сохранить"
                isEnabled = false
                setOnClickListener { saveAndClose() }
            }
            // Width 0 with weight 1 on both buttons splits the row evenly.
            addView(save, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            addView(
                Button(context).apply {
                    text = "Отмена"
                    setOnClickListener { finish() }
                },
                LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f),
            )
        }
        search = EditText(this).apply {
            hint = "Найти показатель"
            contentDescription = "Найти показатель"
            setSingleLine()
            setTextColor(WHITE)
            setHintTextColor(LTGRAY)
            setText(savedInstanceState?.getString("query").orEmpty())
        }
        root.addView(search)
        scroll = ScrollView(this).apply {
            clipToPadding = false
            isFillViewport = true
        }
        val column = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        selectedBox = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        groupsBox = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        column.addView(selectedBox)
        column.addView(groupsBox)
        scroll.addView(column)
        // Height 0 with weight 1 lets the scroll area take all space left between the search field
        // and the button row.
        root.addView(scroll, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        root.addView(buttons)
        WeatherInsets.apply(this, root)
        setContentView(root)
        // Every keystroke rebuilds the group list; before data arrives buildGroups returns early.
        search.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = buildGroups()
            override fun afterTextChanged(s: Editable?) = Unit
        })
        WeatherJob.schedule(this)
        // The refresh runs off the main thread, and its Result is handed back through
        // runOnUiThread.
        WeatherWidgetProvider.executor.execute {
            val current = WeatherStore.refresh(applicationContext)
            WeatherWidgetProvider.renderAll(applicationContext)
            runOnUiThread {
                // The activity may have closed while the refresh ran, so views are left alone
                // then.
                if (isFinishing || isDestroyed) return@runOnUiThread
                current.onSuccess {
                    latest = it
                    val available = it.parameters.map(WeatherParameter::id).toSet()
                    // For example, selected [a, b, c] with a snapshot offering only a and c
                    // becomes [a, c].
                    selected.retainAll(available)
                    initial = initial.filter(available::contains)
                    // Parameters without a category fall into the fallback group, matching the
                    // grouping in buildGroups.
                    if (!restoredExpanded) expanded += it.parameters.map { p -> p.category ?: "Другие" }
                    save.isEnabled = true
                    renderSelected()
                    buildGroups()
                    // Posting defers the scroll until the new rows are laid out.
                    scroll.post { scroll.scrollTo(0, restoredScroll) }
                }
                // Save stays disabled and no list is drawn, so the stored selection cannot be
                // overwritten.
                current.onFailure {
                    message.text =
                        "Не удалось загрузить актуальный список. Проверьте соединение и откройте настройки снова. Сохранённый выбор не изменён."
                }
            }
        }
    }

    private fun renderSelected() {
        val snapshot = latest ?: return
        val values = snapshot.parameters.associateBy(WeatherParameter::id)
        // List equality is order-sensitive, so reordering alone counts as an unsaved change.
        message.text = "Выбрано: ${selected.size}" +
            (if (selected != initial) " • Есть несохранённые изменения" else "") +
            "\nДанные от ${WeatherDisplay.date(snapshot.generatedAt)}"
        selectedBox.removeAllViews()
        selectedBox.addView(label("Выбранные показатели", 19f))
        if (selected.isEmpty()) selectedBox.addView(label("Пока ничего не выбрано"))
        // The offset is read before the rows are rebuilt and restored afterwards, so redrawing
        // does not jump the view.
        val offset = scroll.scrollY
        // Each row's lambdas capture its index; that stays valid because every control redraws the
        // panel with fresh indices right after acting.
        selected.toList().forEachIndexed { index, id ->
            val value = values[id] ?: return@forEachIndexed
            selectedBox.addView(
                LinearLayout(this).apply {
                    orientation = LinearLayout.VERTICAL
                    addView(label("${value.name}\n${WeatherDisplay.reading(value)} • ${WeatherDisplay.status(value)}"))
                    addView(
                        LinearLayout(context).apply {
                            orientation = LinearLayout.HORIZONTAL
                            gravity = Gravity.END
                            fun addControl(view: TextView) {
                                addView(view, LinearLayout.LayoutParams(dp(48), dp(48)))
                            }
                            // Disabled on the first row. With [a, b, c], ↑ on b removes index 1 to
                            // give [a, c], then inserts b at 0 to give [b, a, c].
                            addControl(controlButton(value, "↑", "Выше", index > 0) {
                                selected.removeAt(index)
                                selected.add(index - 1, id)
                            })
                            addControl(
                                controlButton(
                                    value,
                                    "↓",
                                    "Ниже",
                                    index < selected.lastIndex,
                                ) {
                                    selected.removeAt(index)
                                    selected.add(index + 1, id)
                                },
                            )
                            // Clearing the matching checkbox keeps the group list in step; if
                            // search has hidden it, checks has no entry and only the list changes.
                            addControl(controlButton(value, "×", "Удалить") {
                                selected.remove(id)
                                checks[id]?.isChecked = false
                            })
                        },
                    )
                },
            )
        }
        scroll.post { scroll.scrollTo(0, offset) }
    }

    private fun controlButton(
        value: WeatherParameter,
        text: String,
        description: String,
        enabled: Boolean = true,
        action: () -> Unit,
    ): TextView = TextView(this).apply {
        this.text = text
        textSize = 22f
        gravity = Gravity.CENTER
        setTextColor(WHITE)
        contentDescription = "$description: ${value.name}"
        // Disabled controls are dimmed and can be neither clicked nor focused.
        isEnabled = enabled
        alpha = if (enabled) 1f else 0.35f
        isClickable = enabled
        isFocusable = enabled
        val background = TypedValue()
        // The ripple background is set only if the theme resolves the attribute.
        if (theme.resolveAttribute(
                android.R.attr.selectableItemBackground,
                background,
                true,
            )
        ) setBackgroundResource(background.resourceId)
        setOnClickListener {
            if (!enabled) return@setOnClickListener
            action()
            // Every control changes selected first and then redraws the panel from it.
            renderSelected()
        }
    }

    private fun buildGroups() {
        val snapshot = latest ?: return
        // Old checkboxes are discarded with their views, so their map entries must go too.
        checks.clear()
        groupsBox.removeAllViews()
        groupsBox.addView(label("Доступные показатели", 19f))
        val query = search.text.toString().trim()
        val filtered = snapshot.parameters.filter { WeatherSearch.matches(it.name, query) }
        if (filtered.isEmpty()) groupsBox.addView(label("Ничего не найдено"))
        // groupBy keeps categories in first-seen order, so groups follow the snapshot's parameter
        // order.
        filtered.groupBy { it.category ?: "Другие" }.forEach { (category, items) ->
            val container = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
            groupsBox.addView(
                Button(this).apply {
                    text = "${if (category in expanded) "▾ " else "▸ "}$category"
                    contentDescription = "Группа $category"
                    setOnClickListener {
                        // add returns false when the category is already open, which turns one
                        // call into a toggle.
                        if (!expanded.add(category)) expanded.remove(category)
                        container.visibility = if (category in expanded) View.VISIBLE else View.GONE
                        text = "${if (category in expanded) "▾ " else "▸ "}$category"
                    }
                },
            )
            groupsBox.addView(container)
            // A non-empty query shows every matching group, even collapsed ones, without changing
            // expanded.
            container.visibility = if (category in expanded || query.isNotEmpty()) View.VISIBLE else View.GONE
            items.forEach { parameter ->
                container.addView(
                    CheckBox(this).apply {
                        text = "${parameter.name} — ${WeatherDisplay.reading(parameter)} • " +
                            WeatherDisplay.status(parameter) +
                            (parameter.periodDate?.let { " • $it" } ?: "")
                        setTextColor(WHITE)
                        // The state is set before the listener is attached, so this line does not
                        // itself change selected.
                        isChecked = parameter.id in selected
                        setOnCheckedChangeListener { _, checked ->
                            if (checked && parameter.id !in selected) selected += parameter.id
                            if (!checked) selected.remove(parameter.id)
                            renderSelected()
                        }
                        checks[parameter.id] = this
                    },
                )
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // The bundle needs an ArrayList, so the mutable list is copied into one.
        outState.putStringArrayList("selected", ArrayList(selected))
        // Before any list has loaded there is no expansion state to keep yet.
        if (latest != null || restoredExpanded) outState.putStringArrayList("expanded", ArrayList(expanded))
        outState.putString("query", search.text.toString())
        outState.putInt("scroll", scroll.scrollY)
        super.onSaveInstanceState(outState)
    }

    private fun saveAndClose() {
        // Stores the order as shown and redraws only this widget before closing.
        WeatherStore.saveSelection(this, widgetId, selected)
        WeatherWidgetProvider.render(this, widgetId)
        if (creating) setResult(RESULT_OK, Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId))
        finish()
    }
}
