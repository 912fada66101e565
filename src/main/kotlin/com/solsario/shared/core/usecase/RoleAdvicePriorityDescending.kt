/*
 * Comparator for role advice that uses priority as its only key.
 */
package com.solsario.shared.core.usecase

import com.solsario.shared.core.engine.role.RoleAdvice

import java.util.Comparator

import kotlin.comparisons.compareValues

// Orders role advice by descending priority.
class RoleAdvicePriorityDescending : Comparator<RoleAdvice> {
    /**
     * The arguments are swapped, b before a. E.g. priorities 3 and 7 give a positive result,
     * placing 7 first; equal priorities give 0.
     */
    override fun compare(a: RoleAdvice, b: RoleAdvice): Int =
        compareValues(b.priority, a.priority)
}
