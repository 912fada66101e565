/*
 * Three-way label for which side a team stands on.
 */
package com.solsario.shared.core.engine.role

enum class TeamAdvantage {
    AHEAD,
    NEUTRAL,
    BEHIND
}
