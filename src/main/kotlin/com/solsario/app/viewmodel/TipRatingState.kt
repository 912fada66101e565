package com.solsario.app.viewmodel

/**
 * Rating state of a single tip, identified by its adviceId.
 */
data class TipRatingState(
    val adviceId: String,
    val rating: Int? = null,     // null = not rated
    val pending: Boolean = false,
)
