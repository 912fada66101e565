package com.solsario.shared.core.engine

/**
 * Build order of the current match, shared by the role engines.
 *
 * Holds the master build plan (item names and Data Dragon ids) and the index of the item last suggested.
 */
class BuildPlanStore {
    var masterBuildOrderNames: List<String> = emptyList()
        private set

    var masterBuildOrderIds: List<Int> = emptyList()
        private set

    /** Index in [masterBuildOrderIds] of the item last suggested; -1 when none. */
    var lastSuggestedItemIndex: Int = -1

    fun updateBuildOrder(names: List<String>, ids: List<Int>) {
        masterBuildOrderNames = names
        masterBuildOrderIds = ids
        lastSuggestedItemIndex = -1
    }

    fun reset() {
        updateBuildOrder(emptyList(), emptyList())
    }
}
