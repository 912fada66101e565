package com.solsario.shared.core.engine

/**
 * Build order of the current match, shared by the role engines.
 *
 * Holds the master build plan (Data Dragon ids; the names only go to the log) and the index of the item last suggested.
 */
class BuildPlanStore {
    var masterBuildOrderIds: List<Int> = emptyList()
        private set

    /** Index in [masterBuildOrderIds] of the item last suggested; -1 when none. */
    var lastSuggestedItemIndex: Int = -1

    /**
     * Only the ids are kept. A new order resets the index to -1, so suggestions start again from
     * the first item; reset clears both.
     */
    fun updateBuildOrder(names: List<String>, ids: List<Int>) {
        masterBuildOrderIds = ids
        lastSuggestedItemIndex = -1
    }

    fun reset() {
        updateBuildOrder(emptyList(), emptyList())
    }
}
