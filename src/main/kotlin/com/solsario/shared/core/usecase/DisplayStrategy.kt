package com.solsario.shared.core.usecase

import com.solsario.shared.core.ui.BuildCardTracker
import com.solsario.shared.datamodels.advice.BuildStepDto
import com.solsario.shared.datamodels.layerzero.LayerZeroResponse

/**
 * showBuildCard is already false when no source holds a plan.
 */
public data class DisplayStrategy(
    val strategy: LayerZeroResponse?,
    val showBuildCard: Boolean
)

/**
 * Decide which macro-strategy + build plan to surface and whether the build card should be
 * shown at this tick.
 */
public fun resolveDisplayStrategy(
    currentMacroStrategy: LayerZeroResponse?,
    lastBuildPlanCache: List<BuildStepDto>,
    savedBuildPlanCache: List<BuildStepDto>,
    gameTime: Double,
    isDead: Boolean,
    buildCardTracker: BuildCardTracker
): DisplayStrategy {
    val hasFreshBuildPlan = !currentMacroStrategy?.buildPlan.isNullOrEmpty()
    // Only show the build card when a build plan is available to render.
    val wouldRender = hasFreshBuildPlan
        || lastBuildPlanCache.isNotEmpty()
        || savedBuildPlanCache.isNotEmpty()
    /**
     * The tracker window alone is not enough; with no plan anywhere the card would render empty.
     */
    val showBuildCard = buildCardTracker.shouldShow(gameTime, isDead) && wouldRender

    /**
     * Precedence: fresh plan, then the last cached plan, then the plan saved before the engine
     * reset. With no strategy the result stays null even when caches hold plans.
     */
    val displayStrategy = when {
        // Fresh strategy with buildPlan -> use it directly
        hasFreshBuildPlan -> currentMacroStrategy

        // Fresh strategy WITHOUT buildPlan but we have a cached one -> reuse it
        currentMacroStrategy != null && lastBuildPlanCache.isNotEmpty() ->
            currentMacroStrategy.copy(buildPlan = lastBuildPlanCache)

        // Strategy without buildPlan and no cached one, but a saved buildPlan -> use the saved one
        currentMacroStrategy != null && savedBuildPlanCache.isNotEmpty() ->
            currentMacroStrategy.copy(buildPlan = savedBuildPlanCache)

        else -> currentMacroStrategy
    }

    return DisplayStrategy(strategy = displayStrategy, showBuildCard = showBuildCard)
}
