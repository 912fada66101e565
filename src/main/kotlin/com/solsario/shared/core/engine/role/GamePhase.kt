package com.solsario.shared.core.engine.role

import com.solsario.shared.datamodels.match.MatchType

/**
 * Fases temporales de la partida para gating de heuristicas.
 * EARLY: 0–14:00, MID: 14–25:00, LATE: 25:00+ (en segundos de juego).
 */
enum class GamePhase {
    EARLY,
    MID,
    LATE;

    companion object {
        /** Inicio de mid game en segundos (14 minutos). */
        const val EARLY_END = 840.0
        /** Inicio de late game en segundos (25 minutos). */
        const val MID_END = 1500.0

        /**
         * Each bound is exclusive for the earlier phase: 840.0 is already MID and 1500.0 already
         * LATE. Negative times give EARLY; NaN fails both checks and gives LATE.
         */
        fun getGamePhase(gameTimeSeconds: Double): GamePhase = when {
            gameTimeSeconds < EARLY_END -> EARLY
            gameTimeSeconds < MID_END -> MID
            else -> LATE
        }

        /**
         * Variante que usa thresholds del MatchType.
         */
        fun getGamePhase(gameTimeSeconds: Double, matchType: MatchType): GamePhase = when {
            gameTimeSeconds < matchType.phaseThresholds.earlyEndSeconds -> EARLY
            gameTimeSeconds < matchType.phaseThresholds.midEndSeconds -> MID
            else -> LATE
        }

        /**
         * Comprueba si el juego esta en una de las fases dadas.
         */
        fun isPhaseActive(gameTime: Double, vararg phases: GamePhase): Boolean {
            // Uses the fixed 840/1500 bounds, not any MatchType thresholds; with no phases passed
            // it returns false.
            val current = getGamePhase(gameTime)
            return phases.any { it == current }
        }

        /**
         * Variante con MatchType.
         */
        fun isPhaseActive(gameTime: Double, matchType: MatchType, vararg phases: GamePhase): Boolean {
            val current = getGamePhase(gameTime, matchType)
            return phases.any { it == current }
        }
    }
}
