/*
 * Produces support-role advice for a live game snapshot: a roam hint, pre-objective warding
 * warnings and a peel warning, each returned as a RoleAdvice with localized text from the strings
 * provider. evaluate runs the three rule checks in a fixed order and collects whatever they
 * return. Every rule is throttled through the shared cooldowns map, which holds the game time it
 * last fired. The instance keeps state across calls, so reset must be called between games.
 */
package com.solsario.shared.core.engine.role.support

import com.solsario.shared.core.engine.role.EloTuningConfig
import com.solsario.shared.core.engine.role.GamePhase
import com.solsario.shared.core.engine.role.ObjectiveTimings
import com.solsario.shared.core.engine.role.RoleAdvice
import com.solsario.shared.core.i18n.StringsProvider
import com.solsario.shared.datamodels.riot.AdviceType
import com.solsario.shared.datamodels.riot.LiveClientDataDto
import com.solsario.shared.datamodels.riot.matchesActivePlayer

class SupportMidHeuristics(
    private val strings: StringsProvider
) {
    /**
     * Starts from the timings for a null mode and is replaced on each evaluate call, so
     * cooldownFor always reads the alert window of the most recent timings.
     */
    private var currentTimings: ObjectiveTimings = ObjectiveTimings.forMode(null)

    companion object {
        private const val RULE_ROAM = "supp_roam"
        private const val RULE_OBJ_WARD_DRAGON = "supp_objective_ward_dragon"
        private const val RULE_OBJ_WARD_HERALD = "supp_objective_ward_herald"
        private const val RULE_OBJ_WARD_BARON = "supp_objective_ward_baron"
        private const val RULE_PEEL = "supp_peel"

        // Fixed throttling cooldowns (seconds) for the roam and peel rules, so the
        // same advice is not repeated on every evaluation. Objective-ward rules use
        // the current mode's alert window instead (see cooldownFor).
        private const val ROAM_COOLDOWN = 120.0
        private const val PEEL_COOLDOWN = 45.0
        // Peel advice never fires before 600 seconds of game time, whatever the phase check says.
        private const val PEEL_MIN = 600.0
        private const val MACRO_COOLDOWN = 120.0

        // Matched exactly against championName. Peel treats any living enemy on this list as a
        // threat, with no distance check.
        private val threatChampions = setOf(
            "Zed", "Katarina", "Talon", "Fizz", "Akali", "KhaZix", "Rengar",
            "MasterYi", "Yasuo", "Yone", "Camille", "Irelia",
            "Kayn", "Nocturne", "Shaco", "Qiyana", "Diana", "Ekko", "Vi",
            "Viego", "LeeSin", "JarvanIV", "Tristana", "Samira", "Nilah", "Draven"
        )
    }

    // Per-game state, cleared by reset().
    private val firedOnce = mutableSetOf<String>()
    /**
     * Maps rule id to the game time, in seconds, when that rule last produced advice.
     */
    private val cooldowns = mutableMapOf<String, Double>()

    fun evaluate(
        current: LiveClientDataDto,
        gameTime: Double,
        eloTuning: EloTuningConfig?,
        objectiveTimings: ObjectiveTimings
    ): List<RoleAdvice> {
        // Must be assigned before any rule runs, because isOnCooldown resolves the ward cooldowns
        // from this field.
        currentTimings = objectiveTimings
        val advices = mutableListOf<RoleAdvice>()

        // Rules run as roam, then objective wards, then peel, and the returned list keeps that
        // order.
        evaluateRoam(current, gameTime)?.let { advices.add(it) }
        advices.addAll(evaluateObjectiveWards(gameTime, objectiveTimings))
        evaluatePeel(current, gameTime)?.let { advices.add(it) }

        return advices
    }

    /**
     * Without this, times from a previous game stay stored. For example, a last fire at 1500 seen
     * at a new game time of 100 gives -1400, which is below 120, so the rule stays silent until
     * 1620.
     */
    fun reset() {
        firedOnce.clear()
        cooldowns.clear()
    }

    /**
     * A rule with no stored time has never fired and is never on cooldown. For example, with a
     * fire at 300 and a 120 s cooldown, 419 gives 119 < 120 (blocked), and 420 is allowed.
     */
    private fun isOnCooldown(ruleId: String, gameTime: Double): Boolean {
        val lastFired = cooldowns[ruleId] ?: return false
        val cooldown = cooldownFor(ruleId)
        return gameTime - lastFired < cooldown
    }

    /**
     * Resolves each rule's throttling cooldown (seconds between repeated fires of
     * the same rule). The objective-ward rules (DRAGON/HERALD/BARON) use
     * [currentTimings]'s alertWindowSeconds; peel/roam keep their fixed 45/120s.
     */
    private fun cooldownFor(ruleId: String): Double = when (ruleId) {
        RULE_ROAM               -> ROAM_COOLDOWN
        RULE_OBJ_WARD_DRAGON    -> currentTimings.alertWindowSeconds
        RULE_OBJ_WARD_HERALD    -> currentTimings.alertWindowSeconds
        RULE_OBJ_WARD_BARON     -> currentTimings.alertWindowSeconds
        RULE_PEEL               -> PEEL_COOLDOWN
        else                    -> 120.0
    }

    private fun setCooldown(ruleId: String, gameTime: Double) {
        cooldowns[ruleId] = gameTime
    }

    private fun evaluateRoam(
        current: LiveClientDataDto,
        gameTime: Double
    ): RoleAdvice? {
        // Roam advice is only considered while GamePhase reports the MID phase.
        if (!GamePhase.isPhaseActive(gameTime, GamePhase.MID)) return null
        if (isOnCooldown(RULE_ROAM, gameTime)) return null

        val player = current.allPlayers.firstOrNull { it.matchesActivePlayer(current.activePlayer) } ?: return null
        val myTeam = player.team ?: return null

        // Takes the first enemy tagged as a bottom carry. If there is none, enemyAdcDead is false
        // and only our health can allow the roam.
        val enemyBot = current.allPlayers.firstOrNull { enemy ->
            enemy.team != myTeam &&
            (enemy.position == "BOTTOM" || enemy.position == "ADC" || enemy.position == "CARRY")
        }

        val enemyAdcDead = enemyBot?.isDead == true
        val myHealthHigh = player.championStats?.let { stats ->
            val maxHp = stats.maxHealth
            // The maxHp guard avoids dividing by zero. For example, 800/1000 = 0.8 passes, while
            // exactly 0.7 does not.
            maxHp > 0.0 && stats.currentHealth / maxHp > 0.7
        } ?: false

        // Roaming is safe when the enemy bot carry is dead or our own health is high.
        val adcSafe = enemyAdcDead || myHealthHigh
        if (!adcSafe) return null

        // The cooldown is stamped only when advice is actually returned.
        setCooldown(RULE_ROAM, gameTime)
        return RoleAdvice(
            id = RULE_ROAM,
            text = strings.get(RULE_ROAM),
            type = AdviceType.INFO,
            priority = 75
        )
    }

    private fun evaluateObjectiveWards(
        gameTime: Double,
        timings: ObjectiveTimings
    ): List<RoleAdvice> {
        val advices = mutableListOf<RoleAdvice>()

        // Each entry is rule id, first spawn time and an enabled flag. Herald is skipped when the
        // timings say the mode has none.
        listOf(
            Triple(RULE_OBJ_WARD_DRAGON, timings.dragonFirstSpawn, true),
            Triple(RULE_OBJ_WARD_HERALD, timings.heraldSpawn, timings.hasHerald),
            Triple(RULE_OBJ_WARD_BARON, timings.baronFirstSpawn, true)
        ).forEach { (ruleId, spawnTime, enabled) ->
            if (enabled && gameTime in (spawnTime - 60.0)..(spawnTime + 30.0) &&
                !isOnCooldown(ruleId, gameTime)) {
                setCooldown(ruleId, gameTime)
                advices.add(RoleAdvice(
                    id = ruleId,
                    text = strings.get(ruleId),
                    type = AdviceType.DANGER,
                    priority = 90
                ))
            }
        }

        return advices
    }

    private fun evaluatePeel(
        current: LiveClientDataDto,
        gameTime: Double
    ): RoleAdvice? {
        // Both conditions must clear: the phase must not be EARLY and the game time must be at
        // least 600 s.
        if (GamePhase.isPhaseActive(gameTime, GamePhase.EARLY) || gameTime < PEEL_MIN) return null
        if (isOnCooldown(RULE_PEEL, gameTime)) return null

        val player = current.allPlayers.firstOrNull { it.matchesActivePlayer(current.activePlayer) } ?: return null
        val myTeam = player.team ?: return null

        // Looks for an allied bottom carry other than the active player, compared by summonerName.
        val adc = current.allPlayers.firstOrNull { adcPlayer ->
            adcPlayer.team == myTeam &&
            (adcPlayer.position == "BOTTOM" || adcPlayer.position == "ADC" || adcPlayer.position == "CARRY") &&
            adcPlayer.summonerName != player.summonerName
        }

        // With no allied carry there is no one to peel for, so no advice is given.
        if (adc == null) return null

        val threatNearby = current.allPlayers.any { champ ->
            champ.team != myTeam &&
            champ.isDead != true &&
            champ.championName?.let { threatChampions.contains(it) } == true
        }

        if (!threatNearby) return null

        setCooldown(RULE_PEEL, gameTime)
        return RoleAdvice(
            id = RULE_PEEL,
            text = strings.get(RULE_PEEL),
            type = AdviceType.DANGER,
            priority = 90
        )
    }
}
