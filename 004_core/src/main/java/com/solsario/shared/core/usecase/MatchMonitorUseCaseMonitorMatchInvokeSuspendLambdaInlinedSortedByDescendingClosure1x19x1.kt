package com.solsario.shared.core.usecase

import com.solsario.shared.core.engine.role.RoleAdvice

import java.util.Comparator

import kotlin.comparisons.compareValues

// Orders role advice by descending priority.
class MatchMonitorUseCaseMonitorMatchInvokeSuspendLambdaInlinedSortedByDescendingClosure1x19x1<T> : java.util.Comparator<T> {
    override fun compare(a: T, b: T): Int =
        compareValues((b as RoleAdvice).priority, (a as RoleAdvice).priority)
}
