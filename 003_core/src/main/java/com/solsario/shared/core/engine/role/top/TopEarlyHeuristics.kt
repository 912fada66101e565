package com.solsario.shared.core.engine.role.top

import com.solsario.shared.core.engine.role.EloTuningConfig
import com.solsario.shared.core.engine.role.GamePhase
import com.solsario.shared.core.engine.role.ObjectiveTimings
import com.solsario.shared.core.engine.role.RoleAdvice
import com.solsario.shared.core.i18n.StringsProvider
import com.solsario.shared.datamodels.riot.AdviceType
import com.solsario.shared.datamodels.riot.LiveClientDataDto
import com.solsario.shared.datamodels.riot.matchesActivePlayer

/**
 * Heuristiques Top (phase early) :
 *   - Tracking du jungler adverse (par defaut entre 2:00 et 4:00)
 *   - Lead de CS / deficit de CS face au Top adverse
 *   - Premiere back quand l'or disponible est suffisant
 *   - Scuttle autour du 1er spawn
 *   - Warning gank
 *   - Voidgrubs si pertinent
 */
class TopEarlyHeuristics(private val strings: StringsProvider) {

    private val firedOnce = mutableSetOf<String>()
    private val cooldowns = mutableMapOf<String, Double>()
    private var voidgrubsTaken = false

    fun evaluate(
        current: LiveClientDataDto,
        gameTime: Double,
        eloTuning: EloTuningConfig?,
        objectiveTimings: ObjectiveTimings,
    ): List<RoleAdvice> {
        val advices = mutableListOf<RoleAdvice>()
        evaluateTracking(gameTime, eloTuning)?.let { advices.add(it) }
        evaluatePressure(current, gameTime, eloTuning)?.let { advices.add(it) }
        evaluateScuttle(current, gameTime, objectiveTimings)?.let { advices.add(it) }
        evaluateFirstBack(current, gameTime, eloTuning)?.let { advices.add(it) }
        evaluateGankWarning(gameTime)?.let { advices.add(it) }
        evaluateVoidgrubs(current, gameTime, objectiveTimings)?.let { advices.add(it) }
        return advices
    }

    fun getCooldowns(): Map<String, Double> = cooldowns

    fun reset() {
        firedOnce.clear()
        cooldowns.clear()
        voidgrubsTaken = false
    }

    private fun isOnCooldown(ruleId: String, gameTime: Double): Boolean {
        val last = cooldowns[ruleId] ?: return false
        return (gameTime - last) < MACRO_COOLDOWN
    }

    private fun setCooldown(ruleId: String, gameTime: Double) {
        cooldowns[ruleId] = gameTime
    }

    private fun evaluateTracking(gameTime: Double, eloTuning: EloTuningConfig?): RoleAdvice? {
        if (!GamePhase.isPhaseActive(gameTime, GamePhase.EARLY)) return null
        val windowStart = eloTuning?.trackingWindowStart ?: TRACKING_START
        val windowEnd = eloTuning?.trackingWindowEnd ?: TRACKING_END
        if (gameTime < windowStart || gameTime > windowEnd) return null
        if (isOnCooldown(RULE_TRACKING, gameTime)) return null

        setCooldown(RULE_TRACKING, gameTime)

        return RoleAdvice(
            ruleId = RULE_TRACKING,
            text = strings.get("top_tracking"),
            adviceType = AdviceType.INFO,
            priority = 80,
        )
    }

    private fun evaluatePressure(
        current: LiveClientDataDto,
        gameTime: Double,
        eloTuning: EloTuningConfig?,
    ): RoleAdvice? {
        if (isOnCooldown(RULE_PRESSURE, gameTime)) return null
        if (!GamePhase.isPhaseActive(gameTime, GamePhase.EARLY) || gameTime < PRESSURE_START) return null

        val myPlayer = current.allPlayers.find { it.matchesActivePlayer(current.activePlayer) } ?: return null
        val myTeam = myPlayer.team ?: return null
        val myCs = myPlayer.scores?.creepScore ?: 0

        val enemyTop = current.allPlayers.find {
            it.team != myTeam && (it.position == "TOP" || it.position == "TOP_LANE")
        }
        val enemyCs = enemyTop?.scores?.creepScore ?: 0
        val csDiff = myCs - enemyCs

        val csLeadThreshold = eloTuning?.csLeadThreshold ?: 12
        val csDeficitThreshold = eloTuning?.csDeficitThreshold ?: 15

        return when {
            csDiff >= csLeadThreshold -> {
                setCooldown(RULE_PRESSURE, gameTime)
                RoleAdvice(
                    ruleId = RULE_PRESSURE,
                    text = strings.get("top_pressure_lead", csDiff),
                    adviceType = AdviceType.INFO,
                    priority = 70,
                )
            }
            csDiff <= -csDeficitThreshold -> {
                setCooldown(RULE_PRESSURE, gameTime)
                RoleAdvice(
                    ruleId = RULE_PRESSURE,
                    text = strings.get("top_pressure_deficit", -csDiff),
                    adviceType = AdviceType.DANGER,
                    priority = 75,
                )
            }
            else -> null
        }
    }

    /**
     * Alerte emise une seule fois, autour du 1er spawn de la Scuttle.
     * Le message depend de l'avance ou du retard de CS face au Top adverse.
     */
    private fun evaluateScuttle(
        current: LiveClientDataDto,
        gameTime: Double,
        objectiveTimings: ObjectiveTimings,
    ): RoleAdvice? {
        if (!GamePhase.isPhaseActive(gameTime, GamePhase.EARLY)) return null

        // Pre-alerte scuttle calee sur la timeline
        val prealertTime = objectiveTimings.scuttleFirstSpawn + SCRUTTLE_PRE_OFFSET
        val postspawnTime = objectiveTimings.scuttleFirstSpawn + SCRUTTLE_POST_OFFSET
        if (gameTime < prealertTime || gameTime > postspawnTime) return null

        if ("top_scuttle" in firedOnce) return null
        firedOnce.add("top_scuttle")

        // CS egal ou superieur au Top adverse -> proposer le combat, sinon prudence
        val myPlayer = current.allPlayers.find { it.matchesActivePlayer(current.activePlayer) } ?: return null
        val myTeam = myPlayer.team ?: return null
        val myCs = myPlayer.scores?.creepScore ?: 0
        val enemyTop = current.allPlayers.find {
            it.team != myTeam && (it.position == "TOP" || it.position == "TOP_LANE")
        }
        val enemyCs = enemyTop?.scores?.creepScore ?: 0

        return if (myCs >= enemyCs) {
            RoleAdvice(
                ruleId = RULE_SCUTTLE,
                text = strings.get("top_scuttle"),
                adviceType = AdviceType.INFO,
                priority = 75,
            )
        } else {
            RoleAdvice(
                ruleId = RULE_SCUTTLE,
                text = strings.get("top_scuttle_caution"),
                adviceType = AdviceType.INFO,
                priority = 70,
            )
        }
    }

    private fun evaluateFirstBack(
        current: LiveClientDataDto,
        gameTime: Double,
        eloTuning: EloTuningConfig?,
    ): RoleAdvice? {
        if (!GamePhase.isPhaseActive(gameTime, GamePhase.EARLY)) return null
        if (gameTime < FIRST_BACK_START || gameTime > FIRST_BACK_END) return null
        if (isOnCooldown(RULE_FIRST_BACK, gameTime)) return null

        val gold = current.activePlayer?.currentGold?.toDouble() ?: 0.0
        if (gold < FIRST_BACK_GOLD_MIN / (eloTuning?.cooldownMultiplier ?: 1.0)) return null

        setCooldown(RULE_FIRST_BACK, gameTime)

        return RoleAdvice(
            ruleId = RULE_FIRST_BACK,
            text = strings.get("top_first_back", gold),
            adviceType = AdviceType.INFO,
            priority = 72,
        )
    }

    private fun evaluateGankWarning(gameTime: Double): RoleAdvice? {
        if (!GamePhase.isPhaseActive(gameTime, GamePhase.EARLY)) return null
        if (gameTime < GANK_WARNING_START || gameTime > GANK_WARNING_END) return null
        if (RULE_GANK_WARNING in firedOnce) return null
        firedOnce.add(RULE_GANK_WARNING)

        return RoleAdvice(
            ruleId = RULE_GANK_WARNING,
            text = strings.get("top_gank_warning"),
            adviceType = AdviceType.DANGER,
            priority = 78,
        )
    }

    /**
     * Voidgrubs : actifs uniquement si les timings d'objectifs les incluent.
     * Fenetre calee sur la timeline. On s'arrete des qu'un kill Voidgrubs est
     * detecte dans Events.
     */
    private fun evaluateVoidgrubs(
        current: LiveClientDataDto,
        gameTime: Double,
        objectiveTimings: ObjectiveTimings,
    ): RoleAdvice? {
        if (!GamePhase.isPhaseActive(gameTime, GamePhase.EARLY)) return null
        if (!objectiveTimings.hasVoidgrubs) return null
        if (voidgrubsTaken) return null

        // Fenetre : pre-alerte avant la 1ere apparition -> despawn
        val windowStart = objectiveTimings.voidgrubFirstSpawn - objectiveTimings.alertWindowSeconds
        val windowEnd = objectiveTimings.voidgrubDespawn
        if (gameTime < windowStart || gameTime > windowEnd) return null

        // Detecte un kill Voidgrubs => arret definitif des alertes
        val killed = current.events?.events?.any { it.eventName == "VoidgrubKill" } ?: false
        if (killed) {
            voidgrubsTaken = true
            return null
        }

        if (isOnCooldown(RULE_VOIDGRUBS, gameTime)) return null
        setCooldown(RULE_VOIDGRUBS, gameTime)

        return RoleAdvice(
            ruleId = RULE_VOIDGRUBS,
            text = strings.get("top_voidgrubs"),
            adviceType = AdviceType.DANGER,
            priority = 78,
            soundEvent = "VOIDGRUB_SPAWN",
        )
    }

    companion object {
        private const val RULE_TRACKING = "top_tracking"
        private const val RULE_PRESSURE = "top_pressure"
        private const val RULE_SCUTTLE = "top_scuttle"
        private const val RULE_FIRST_BACK = "top_first_back"
        private const val RULE_GANK_WARNING = "top_gank_warning"
        private const val RULE_VOIDGRUBS = "top_voidgrubs"

        private const val TRACKING_START = 120.0
        private const val TRACKING_END = 240.0
        private const val PRESSURE_START = 120.0
        // Fenetre scuttle : de 35s avant le 1er spawn jusqu'a 30s apres.
        private const val SCRUTTLE_PRE_OFFSET = -35.0
        private const val SCRUTTLE_POST_OFFSET = 30.0
        private const val FIRST_BACK_START = 210.0
        private const val FIRST_BACK_END = 330.0
        private const val GANK_WARNING_START = 135.0
        private const val GANK_WARNING_END = 240.0
        private const val MACRO_COOLDOWN = 120.0
        private const val FIRST_BACK_GOLD_MIN = 700.0
    }
}
