/*
 * Keeps the selected ids and their cached values in step with each new snapshot.
 */
package su.belrano.weather

data class SelectionState(
    val selectedIds: List<String>,
    val cachedValues: Map<String, WeatherParameter>
) {
    fun reconcile(snapshot: WeatherSnapshot): SelectionState {
        val available = snapshot.parameters.associateBy { it.id }
        // Drops ids missing from the snapshot and repeated ids, and keeps their first-seen order.
        val selected = selectedIds.filter(available::containsKey).distinct()
        return SelectionState(
            selected,
            available.filterKeys(selected::contains)
        )
    }
}
