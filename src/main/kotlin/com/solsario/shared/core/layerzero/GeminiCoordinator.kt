/*
 * Decides, from successive live-match snapshots, when to ask for a mid-game strategy update, and
 * builds that request. evaluateTriggers first applies a game-time cooldown. It then lets
 * checkTriggers compare event counts against remembered counts to pick at most one trigger. A hit
 * records the call time and returns a summary, which fetchMidGameStrategy turns into a Spanish
 * prompt for the client. The counters and last-call time persist across calls and nothing here
 * resets them, so snapshots should come in game-time order from a single match.
 */
package com.solsario.shared.core.layerzero

import co.touchlab.kermit.Logger

import com.solsario.shared.datamodels.layerzero.AIEventTrigger
import com.solsario.shared.datamodels.layerzero.LayerZeroResponse
import com.solsario.shared.datamodels.layerzero.MatchSummaryDto
import com.solsario.shared.datamodels.layerzero.TeamStatsDto
import com.solsario.shared.datamodels.match.MatchType
import com.solsario.shared.datamodels.riot.EventDto
import com.solsario.shared.datamodels.riot.LiveClientDataDto
import com.solsario.shared.datamodels.riot.PatchBulletinDto

/**
 * Coordinator for Gemini API interactions.
 * Implements trigger-based logic and call budget management.
 */
class GeminiCoordinator(
    private val geminiClient: MidGameStrategyClient
) {
    private val log = Logger.withTag("GeminiCoordinator")
    /**
     * Starts at -61 so that, with the default 60-second cooldown, a snapshot at game time 0
     * already passes the budget check (0 - (-61) = 61 ≥ 60).
     */
    private var lastApiCallTimestamp = -61.0
    private var apiCooldownSeconds = 60.0
    /**
     * FIRST_TOWER fires once game time reaches this value even if no turret has fallen yet.
     */
    private var firstTowerFallbackSeconds = 840.0

    // State tracking for triggers
    private var firstTowerFallen = false
    /**
     * Totals last acted on; each check recounts matching events in the whole snapshot list, and
     * these advance only when a trigger consumes the new total.
     */
    private var lastTowerCount = 0
    private var lastDragonCount = 0
    private var lastBaronCount = 0

    /**
     * Updates the coordinator configuration based on the current match type.
     */
    fun updateMatchType(matchType: MatchType) {
        // A cooldown longer than 61 seconds delays the first possible trigger; e.g. 90 blocks
        // every call until game time reaches 29.
        apiCooldownSeconds = matchType.apiConfig.llmCallCooldownSeconds
        firstTowerFallbackSeconds = matchType.apiConfig.firstTowerFallbackSeconds
    }

    /**
     * Evaluates if a mid-game strategy call should be triggered based on LiveClientDataDto.
     */
    fun evaluateTriggers(
        current: LiveClientDataDto,
        previous: LiveClientDataDto?,
        engineInsights: List<String>
    ): MatchSummaryDto? {
        // Snapshots without game data are ignored and change no state.
        val gameTime = current.gameData?.gameTime ?: return null
        
        // Budget Enforcement: Max 1 call per configured interval
        if (gameTime - lastApiCallTimestamp < apiCooldownSeconds) return null

        // With no events, only FIRST_TOWER by fallback time or PERIODIC_CHECK can fire.
        val events = current.events?.events ?: emptyList()
        
        // Event-based Triggers
        val trigger = checkTriggers(gameTime, events)

        // Only a returned trigger spends the budget; snapshots inside the cooldown never reach
        // checkTriggers, so counter increases are picked up on the first snapshot after it.
        if (trigger != null) {
            lastApiCallTimestamp = gameTime
            log.d { "Trigger detected: $trigger at ${gameTime.toInt()}s" }
            
            return MatchSummaryDto(
                triggerEvent = trigger,
                gameTime = gameTime,
                teamStats = calculateTeamStats(events),
                engineInsights = engineInsights
            )
        }

        return null
    }

    /**
     * Checks run in fixed priority and return on the first hit, so each call gives at most one
     * trigger and one counter update; a baron and a dragon in the same window fire on separate
     * calls at least one cooldown apart.
     */
    private fun checkTriggers(gameTime: Double, events: List<EventDto>): AIEventTrigger? {
        val currentTowerCount = events.count { it.eventName == "TurretKilled" }
        val currentBaronCount = events.count { it.eventName == "BaronKill" }
        val currentDragonCount = events.count { it.eventName == "DragonKill" }

        // 1. FIRST_TOWER (First tower of the game, or fallback time reached)
        if (!firstTowerFallen && (currentTowerCount > 0 || gameTime >= firstTowerFallbackSeconds)) {
            firstTowerFallen = true
            // Syncing the tower count here keeps the first tower from also counting toward
            // GOLD_DELTA.
            lastTowerCount = currentTowerCount
            return AIEventTrigger.FIRST_TOWER
        }
        
        // 2. MAJOR_OBJECTIVE_LOST (Baron/Dragon)
        if (currentBaronCount > lastBaronCount) {
            lastBaronCount = currentBaronCount
            return AIEventTrigger.MAJOR_OBJECTIVE_LOST
        }
        if (currentDragonCount > lastDragonCount) {
            lastDragonCount = currentDragonCount
            return AIEventTrigger.MAJOR_OBJECTIVE_LOST
        }
        
        // 3. GOLD_DELTA (Tower count increase)
        if (currentTowerCount >= lastTowerCount + 2) {
            // Needs at least two more turrets than last synced; with lastTowerCount 1, a count of
            // 3 fires and stores 3, while 2 waits.
            lastTowerCount = currentTowerCount
            return AIEventTrigger.GOLD_DELTA
        }

        // 4. PERIODIC_CHECK (every 5 minutes)
        if (gameTime - lastApiCallTimestamp >= 300.0) {
            // Reached only when nothing else fired; with a cooldown of 300 seconds or more, this
            // fires on every call that passes the budget check.
            return AIEventTrigger.PERIODIC_CHECK
        }

        return null
    }

    /**
     * Counts include every matching event in the list, whoever caused it; gold is always reported
     * as 0.0.
     */
    private fun calculateTeamStats(events: List<EventDto>): TeamStatsDto {
        val turrets = events.count { it.eventName == "TurretKilled" }
        val dragons = events.count { it.eventName == "DragonKill" }
        val barons = events.count { it.eventName == "BaronKill" }
        return TeamStatsDto(
            teamTotalGold = 0.0,
            towerCount = turrets,
            dragonCount = dragons,
            baronCount = barons
        )
    }

    /**
     * Coordinates the API call for a strategy update.
     */
    suspend fun fetchMidGameStrategy(
        summary: MatchSummaryDto,
        initialStrategy: LayerZeroResponse?,
        bulletin: PatchBulletinDto
    ): kotlin.Result<LayerZeroResponse> {
        // Carries the trigger, time, insights and previous plan, and fixes the JSON shape the
        // reply must follow; trimMargin strips each line up to its '|'.
        val promptHeader = """
            |Estrategia Mid-Game (Trigger: ${summary.triggerEvent.name})
            |Tiempo: ${summary.gameTime.toInt()}s
            |Insights de la Jungla: ${summary.engineInsights.joinToString(", ")}
            |Estrategia Inicial Previa: ${initialStrategy?.strategicPlan ?: "No definida"}
            |
            |Basado en esto, genera una re-evaluación táctica.
            |
            |REGLAS DE SALIDA:
            |- Idioma: Español Latino.
            |- strategic_plan: 3 oraciones cortas.
            |- full_build_order: Lista de 6 ítems (mantén los previos o ajústalos si es crítico).
            |- voice_summary: Máximo 15 palabras. Solo mención táctica + el ítem más urgente.
            |- build_plan: Array de objetos con cada ítem en orden de compra. Cada objeto: step, item, gold, rationale, priority.
            |
            |Formato JSON (Responde SOLO el JSON):
            |{
            |  "strategic_plan": "string",
            |  "itemization_advice": "string",
            |  "voice_summary": "string",
            |  "risk_level": "string",
            |  "full_build_order": ["item1", "item2", "item3", "item4", "item5", "item6"],
            |  "build_plan": [{"step": 1, "item": "Item Name", "gold": 3300, "rationale": "Reason", "priority": "high"}]
            |}
            """.trimMargin()

        // Raw data goes separately: game time, patch version and the team stats as their string
        // form.
        return geminiClient.generateStrategy(promptHeader, "GameTime: ${summary.gameTime}, Patch: ${bulletin.patchVersion}, ${summary.teamStats}")
    }
}
