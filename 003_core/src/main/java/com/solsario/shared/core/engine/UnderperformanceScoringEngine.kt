package com.solsario.shared.core.engine

import kotlin.math.max
import kotlin.math.min

/**
 * Weighted composite underperformance score across 7 dimensions; role- and ELO-normalized thresholds.
 */
class UnderperformanceScoringEngine {

    fun evaluate(
        gameTime: Double,
        myKills: Int, myDeaths: Int, myAssists: Int, myCS: Int, myLevel: Int,
        enemyKills: Int, enemyDeaths: Int, enemyAssists: Int, enemyCS: Int, enemyLevel: Int,
        role: String,      // e.g. "TOP" | "JUNGLE" | "MID" | "SUPPORT"
        elo: String,       // e.g. "GOLD_IV"
        objectivesSecured: Int = 0,
        teamKills: Int = 0
    ): UnderperformanceResult {
        data class Thresholds(
            val deathThreshold: Int,
            val kdaThreshold: Double,
            val csThreshold: Double,      // CS/min
            val goldThreshold: Double,    // gold deficit vs laner
            val levelThreshold: Double
        )

        val isLateGame = gameTime >= 1500
        val csRelaxFactor = if (isLateGame) 0.7 else 1.0

        // 1. ELO-normalized thresholds
        val eloThresholds: Thresholds = when {
            elo.contains("IRON") || elo.contains("BRONZE") || elo.contains("SILVER") || elo.contains("GOLD") ->
                Thresholds(4, 0.5, 3.5 * csRelaxFactor, 900.0, 2.0)
            elo.contains("PLATINUM") ->
                Thresholds(3, 0.6, 4.5 * csRelaxFactor, 800.0, 2.0)
            elo.contains("EMERALD") || elo.contains("DIAMOND") ->
                Thresholds(3, 0.8, 5.5 * csRelaxFactor, 600.0, 1.5)
            else -> // any other tier
                Thresholds(2, 1.0, 6.5 * csRelaxFactor, 500.0, 1.0)
        }

        // 2. Base metrics
        val kda = (myKills + myAssists).toDouble() / max(myDeaths, 1)
        val csPerMin = myCS.toDouble() / gameTime * 60
        val estimatedGoldDeficit =
            (enemyCS - myCS).toDouble() * 20 + (enemyKills - myKills).toDouble() * 300 + (enemyAssists - myAssists).toDouble() * 150
        val levelDeficit = max(0.0, enemyLevel.toDouble() - myLevel)

        // 3. Weighted dimensions
        val deathScore = min(35.0, (myDeaths.toDouble() / eloThresholds.deathThreshold.toDouble()) * 35)
        val kdaScore = if (kda >= eloThresholds.kdaThreshold) 0.0
                       else min(20.0, (eloThresholds.kdaThreshold / max(kda, 0.01)) * 20)
        val csW: Double = when (role) { "SUPPORT" -> 0.0; "JUNGLE" -> 10.0; else -> 15.0 }
        val rCS: Double = if (csPerMin >= eloThresholds.csThreshold || csW == 0.0) 0.0
            else min(csW, (eloThresholds.csThreshold / max(csPerMin, 0.1)) * csW)
        val goldScore = if (estimatedGoldDeficit <= eloThresholds.goldThreshold) 0.0
                        else min(15.0, (estimatedGoldDeficit / eloThresholds.goldThreshold) * 15)
        val lvlW: Double = when (role) { "TOP", "MID" -> 15.0; else -> 10.0 }
        val rLvl: Double = if (levelDeficit <= eloThresholds.levelThreshold) 0.0
            else min(lvlW, (levelDeficit / eloThresholds.levelThreshold) * lvlW)

        // 4. Objectives score (only for JUNGLE with no objectives after 5 minutes)
        val objScore = if (role == "JUNGLE" && objectivesSecured == 0 && gameTime > 300) 20.0 else 0.0

        // 5. Kill participation score (0-20) = assists / team kills. Only for SUPPORT
        val assistPart = if (teamKills > 0) myAssists.toDouble() / teamKills.toDouble() else 1.0
        // ELO-based participation bar
        val assistThresh = mapOf(
            "SILVER" to 0.2, "GOLD" to 0.2,
            "PLATINUM" to 0.25, "EMERALD" to 0.3, "DIAMOND" to 0.3
        ).entries.firstOrNull { elo.contains(it.key) }?.value ?: 0.35
        val roleAssistScore = if (role == "SUPPORT" && assistPart < assistThresh)
            min(20.0, (assistThresh / max(assistPart, 0.01)) * 20) else 0.0

        // 6. Composite score
        val score = deathScore + kdaScore + rCS + goldScore + rLvl + objScore + roleAssistScore

        // 7. Deficit tags + Severity classification
        val deficits = mutableListOf<String>()
        if (deathScore >= 30) deficits.add("$myDeaths deaths")
        if (goldScore >= 12) deficits.add("-${estimatedGoldDeficit.toInt()}g behind")
        if (objScore >= 15) deficits.add("0 objectives secured")
        if (roleAssistScore >= 15) deficits.add("low assist participation")
        if (rLvl >= 12) deficits.add("-${levelDeficit.toInt()} levels behind")
        if (rCS >= csW * 0.7 && csW > 0) deficits.add("low CS (${"%.1f".format(csPerMin)}/min)")

        val severity = when {
            score <= 15 -> UnderperformanceSeverity.SNOWBALLING
            score <= 39 -> UnderperformanceSeverity.ON_TRACK
            score <= 59 -> UnderperformanceSeverity.CAUTION
            else -> UnderperformanceSeverity.SEVERE
        }

        return UnderperformanceResult(
            score = score,
            severity = severity,
            topDeficits = deficits.take(2),
            myDeaths = myDeaths,
            kda = kda,
            csPerMin = csPerMin,
            estimatedGoldDeficit = estimatedGoldDeficit
        )
    }
}
