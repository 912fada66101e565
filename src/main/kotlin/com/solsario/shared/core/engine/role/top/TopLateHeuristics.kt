/*
 * Produces late-game advice for the top-lane player from one snapshot of live client data, running
 * five independent rules per call and returning whichever of them fire. Every rule first checks
 * that the late phase is active, then consults a per-rule cooldown stored in cooldowns under the
 * rule id, stamped with the game time at which it last fired. The cross-map rule also records the
 * event ids it consumes in the caller's shared set, so the same kill is not reported twice. The
 * group-or-split rule remembers its last recommendation and speaks only when that recommendation
 * flips. reset clears both kinds of local state between games.
 */
package com.solsario.shared.core.engine.role.top

import com.solsario.shared.core.engine.role.EloTuningConfig
import com.solsario.shared.core.engine.role.GamePhase
import com.solsario.shared.core.engine.role.ObjectiveTimings
import com.solsario.shared.core.engine.role.RoleAdvice
import com.solsario.shared.core.engine.role.TeamAdvantage
import com.solsario.shared.core.engine.role.evaluateTeamAdvantage
import com.solsario.shared.core.i18n.StringsProvider
import com.solsario.shared.datamodels.riot.AdviceType
import com.solsario.shared.datamodels.riot.LiveClientDataDto
import com.solsario.shared.datamodels.riot.TowerTier
import com.solsario.shared.datamodels.riot.getIdentity
import com.solsario.shared.datamodels.riot.matchesActivePlayer

/**
 * Heuristiques TOP LATE GAME.
 * Gère le cross-map awareness, les splits/regroupements, les 1v1,
 * et la conscience macro objectifs (Baron side, défense inhibiteur).
 * [processedEventIds] est partagé avec l'appelant.
 */
class TopLateHeuristics(
    private val strings: StringsProvider,
    private val processedEventIds: MutableSet<Int>
) {
    /**
     * Each rule id is both its key in cooldowns and the id of the advice it emits; the cross-map,
     * Baron-side and inhibitor rules also use the same string as the strings.get key.
     */
    companion object {
        private const val RULE_CROSSMAP = "top_crossmap"
        private const val RULE_1V1_LATE = "top_1v1_late"
        private const val RULE_BARON_SIDE = "top_baron_side"
        private const val RULE_GROUP_OR_SPLIT = "top_group_or_split"
        private const val RULE_DEFEND_INHIB = "top_defend_inhib"

        /**
         * Game time in seconds after which the Baron-side reminder stops; evaluateBaronSide fires
         * only between objectiveTimings.baronFirstSpawn and this bound.
         */
        private const val BARON_SIDE_END = 1800.0

        /**
         * Base cooldown in seconds for every rule that goes through isOnCooldown, scaled by the
         * elo multiplier: with a multiplier of 1.5 a rule waits 180 seconds before it can fire
         * again.
         */
        private const val MACRO_COOLDOWN = 120.0
        /**
         * Kills that happened this many seconds or more before gameTime are ignored when looking
         * for the enemy top's involvement elsewhere on the map.
         */
        private const val CROSSMAP_EVENT_WINDOW = 30.0
        private const val DEFEND_INHIB_EVENT_WINDOW = 30.0
        /**
         * The 1v1 rule skips isOnCooldown and uses this shorter base, scaled by the same
         * multiplier: 60 seconds at 1.0, 30 at 0.5.
         */
        private const val ONE_VS_ONE_LATE_COOLDOWN = 60.0
    }

    /**
     * A missing entry means the rule may fire at once. The map is public and mutable, so whoever
     * holds this object can read or clear it.
     */
    val cooldowns = mutableMapOf<String, Double>()

    // Tracking groupement/split
    private var lastGroupSplitState: Boolean? = null // null = aucun conseil encore

    // ── ORCHESTRATION ─────────────────────────────────────────────────────────

    fun evaluate(
        current: LiveClientDataDto,
        gameTime: Double,
        eloTuning: EloTuningConfig?,
        objectiveTimings: ObjectiveTimings
    ): List<RoleAdvice> {
        // Rules run in a fixed order and each adds at most one advice, so the list holds zero to
        // five entries; nothing here sorts them by priority.
        val advices = mutableListOf<RoleAdvice>()
        evaluateCrossMap(current, gameTime, eloTuning)?.let { advices.add(it) }
        evaluate1v1Late(current, gameTime, eloTuning)?.let { advices.add(it) }
        evaluateBaronSide(current, gameTime, objectiveTimings, eloTuning)?.let { advices.add(it) }
        evaluateGroupOrSplit(current, gameTime, eloTuning)?.let { advices.add(it) }
        evaluateDefendInhib(current, gameTime, eloTuning)?.let { advices.add(it) }
        return advices
    }

    /**
     * processedEventIds is left untouched because it belongs to the caller.
     */
    fun reset() {
        cooldowns.clear()
        lastGroupSplitState = null
    }

    // ── HELPERS ───────────────────────────────────────────────────────────────

    private fun isOnCooldown(ruleId: String, gameTime: Double, eloTuning: EloTuningConfig? = null): Boolean {
        val lastFire = cooldowns[ruleId] ?: return false
        val multiplier = eloTuning?.cooldownMultiplier ?: 1.0
        // Example: fired at 1500 with a multiplier of 1.0; at 1600 the difference of 100 is under
        // 120, so the rule stays blocked; from 1620 on it is free.
        return (gameTime - lastFire) < (MACRO_COOLDOWN * multiplier)
    }

    private fun setCooldown(ruleId: String, gameTime: Double) {
        cooldowns[ruleId] = gameTime
    }

    // ── CROSS-MAP AWARENESS ───────────────────────────────────────────────────

    private fun evaluateCrossMap(
        current: LiveClientDataDto,
        gameTime: Double,
        eloTuning: EloTuningConfig?
    ): RoleAdvice? {
        if (!GamePhase.isPhaseActive(gameTime, GamePhase.LATE)) return null
        // A null tuning leaves the rule enabled; only an explicit config with enableAdvancedRules
        // false turns it off.
        if (eloTuning != null && !eloTuning.enableAdvancedRules) return null
        if (isOnCooldown(RULE_CROSSMAP, gameTime, eloTuning)) return null

        val myPlayer = current.allPlayers.firstOrNull { it.matchesActivePlayer(current.activePlayer) } ?: return null
        val myTeam = myPlayer.team ?: return null
        // The enemy top is the first player on another team whose position is TOP or TOP_LANE; a
        // player whose team is null also counts as not on my team.
        val enemyLaner = current.allPlayers.firstOrNull {
            it.team != myTeam && (it.position == "TOP" || it.position == "TOP_LANE")
        } ?: return null

        val enemyTopName = enemyLaner.getIdentity() ?: return null

        // Events already present in processedEventIds are skipped, so across calls and across
        // anything else sharing the set, each kill can trigger this advice at most once.
        val recentEvent = current.events?.events?.firstOrNull { event ->
            val id = event.eventID ?: return@firstOrNull false
            if (processedEventIds.contains(id)) return@firstOrNull false
            val eventTime = event.eventTime ?: return@firstOrNull false
            (gameTime - eventTime) < CROSSMAP_EVENT_WINDOW &&
                event.eventName == "ChampionKill" &&
                (event.killerName == enemyTopName || event.assisters?.contains(enemyTopName) == true)
        }

        if (recentEvent != null) {
            // The id is marked before returning, so this kill stays consumed even after the
            // cooldown expires.
            recentEvent.eventID?.let { processedEventIds.add(it) }
            setCooldown(RULE_CROSSMAP, gameTime)
            return RoleAdvice(id = RULE_CROSSMAP, text = strings.get("top_crossmap"), type = AdviceType.INFO, priority = 78)
        }

        return null
    }

    // ── 1v1 LATE GAME ─────────────────────────────────────────────────────────

    private fun evaluate1v1Late(
        current: LiveClientDataDto,
        gameTime: Double,
        eloTuning: EloTuningConfig?
    ): RoleAdvice? {
        if (!GamePhase.isPhaseActive(gameTime, GamePhase.LATE)) return null
        val ruleCooldown = ONE_VS_ONE_LATE_COOLDOWN * (eloTuning?.cooldownMultiplier ?: 1.0)
        val last = cooldowns[RULE_1V1_LATE]
        if (last != null && (gameTime - last) < ruleCooldown) return null

        val myPlayer = current.allPlayers.firstOrNull { it.matchesActivePlayer(current.activePlayer) } ?: return null
        val myTeam = myPlayer.team ?: return null

        val enemyLaner = current.allPlayers.firstOrNull {
            it.team != myTeam && (it.position == "TOP" || it.position == "TOP_LANE")
        }

        // The enemy counts as isolated if he is dead or below 30% of max health; for example 900
        // of 3200 is about 0.28 and qualifies. When no enemy top is found, both checks are false
        // and nothing fires.
        val isIsolated = enemyLaner?.isDead == true ||
            (enemyLaner?.championStats?.let { s ->
                s.currentHealth / s.maxHealth < 0.3
            } ?: false)

        if (!isIsolated) return null

        cooldowns[RULE_1V1_LATE] = gameTime
        // Death takes precedence over low health when choosing the message.
        val key = if (enemyLaner?.isDead == true) "top_1v1_late_dead" else "top_1v1_late_low"
        return RoleAdvice(id = RULE_1V1_LATE, text = strings.get(key), type = AdviceType.INFO, priority = 85)
    }

    // ── BARON SIDE LATE ───────────────────────────────────────────────────────

    private fun evaluateBaronSide(
        current: LiveClientDataDto,
        gameTime: Double,
        objectiveTimings: ObjectiveTimings,
        eloTuning: EloTuningConfig?
    ): RoleAdvice? {
        if (!GamePhase.isPhaseActive(gameTime, GamePhase.LATE)) return null
        // Both bounds are in seconds; outside this window no advice is given, whatever the
        // cooldown.
        if (gameTime < objectiveTimings.baronFirstSpawn || gameTime > BARON_SIDE_END) return null
        if (isOnCooldown(RULE_BARON_SIDE, gameTime, eloTuning)) return null

        val events = current.events?.events ?: return null
        // Any BaronKill in the event list, by either team, silences this reminder for as long as
        // that event stays in the list.
        val baronKilled = events.any { it.eventName == "BaronKill" }
        if (baronKilled) return null

        setCooldown(RULE_BARON_SIDE, gameTime)
        return RoleAdvice(id = RULE_BARON_SIDE, text = strings.get("top_baron_side"), type = AdviceType.DANGER, priority = 80)
    }

    // ── GROUP OR SPLIT ────────────────────────────────────────────────────────

    private fun evaluateGroupOrSplit(
        current: LiveClientDataDto,
        gameTime: Double,
        eloTuning: EloTuningConfig?
    ): RoleAdvice? {
        if (!GamePhase.isPhaseActive(gameTime, GamePhase.LATE)) return null
        if (eloTuning != null && !eloTuning.enableAdvancedRules) return null
        if (isOnCooldown(RULE_GROUP_OR_SPLIT, gameTime, eloTuning)) return null

        val myPlayer = current.allPlayers.firstOrNull { it.matchesActivePlayer(current.activePlayer) } ?: return null
        // The team passed may be null; a null result from evaluateTeamAdvantage suppresses the
        // advice.
        val advantage = evaluateTeamAdvantage(current, myPlayer.team) ?: return null

        // Stratégie : si on est ahead, on encourage le split ; si behind, on encourage le regroupement
        val shouldGroup = when {
            advantage.advantage == TeamAdvantage.AHEAD -> false
            advantage.advantage == TeamAdvantage.BEHIND -> true
            else -> advantage.bodyAdvantage < 0 // en neutre, on joue safe si net body deficit
        }

        // Repeating the previous recommendation stays silent even after the cooldown, so advice
        // comes on the first evaluation and on each flip, at most once per cooldown period.
        if (lastGroupSplitState == shouldGroup) return null

        lastGroupSplitState = shouldGroup
        setCooldown(RULE_GROUP_OR_SPLIT, gameTime)

        val key = if (shouldGroup) "top_group_or_split_group" else "top_group_or_split_split"
        // Grouping gets the higher priority of the two.
        val priority = if (shouldGroup) 85 else 75

        return RoleAdvice(
            id = RULE_GROUP_OR_SPLIT,
            text = strings.get(key),
            type = AdviceType.INFO,
            priority = priority
        )
    }

    // ── DÉFENDRE L'INHIB ──────────────────────────────────────────────────────

    private fun evaluateDefendInhib(
        current: LiveClientDataDto,
        gameTime: Double,
        eloTuning: EloTuningConfig?
    ): RoleAdvice? {
        if (!GamePhase.isPhaseActive(gameTime, GamePhase.LATE)) return null
        if (isOnCooldown(RULE_DEFEND_INHIB, gameTime, eloTuning)) return null

        val myPlayer = current.allPlayers.firstOrNull { it.matchesActivePlayer(current.activePlayer) } ?: return null
        val myTeam = myPlayer.team ?: return null

        val rawEvents = current.events?.events ?: return null
        // An event counts only if it is a TurretKilled with a turret id and inhibitor tier,
        // happened less than 30 seconds ago and names a killer.
        val enemyInhibKilled = rawEvents.any { event ->
            if (event.eventName != "TurretKilled") return@any false
            val turretId = event.turretId ?: return@any false
            if (event.towerTier() != TowerTier.INHIBITOR) return@any false
            if (gameTime - (event.eventTime ?: return@any false) >= DEFEND_INHIB_EVENT_WINDOW) return@any false
            val killerName = event.killerName ?: return@any false
            // The killer's team is found by matching summoner name or riot id. If no player
            // matches, or the match has no team, it falls back to the turret id: CHAOS when the id
            // contains either fragment, otherwise ORDER.
            val killerTeam = current.allPlayers.firstOrNull {
                it.summonerName == killerName || it.riotId == killerName
            }?.team ?: if ("_T1_" in turretId || "_TOrder_" in turretId) "CHAOS" else "ORDER" // sbires, tourelles : l'ennemi du propriétaire de la tourelle
            killerTeam != myTeam
        }

        if (!enemyInhibKilled) return null

        // A null isDead counts as alive. With 4 enemies and 3 allies alive the advice fires, and
        // equal counts fire too; with 3 enemies and 4 allies it is skipped.
        val enemiesAlive = current.allPlayers.count { it.team != myTeam && it.isDead != true }
        val alliesAlive = current.allPlayers.count { it.team == myTeam && it.isDead != true }
        if (enemiesAlive < alliesAlive) return null // plus d'alliés en vie que d'ennemis

        // The cooldown is stamped only when the advice actually fires, so a blocked evaluation
        // does not delay the next one.
        setCooldown(RULE_DEFEND_INHIB, gameTime)
        return RoleAdvice(id = RULE_DEFEND_INHIB, text = strings.get("top_defend_inhib"), type = AdviceType.DANGER, priority = 90)
    }
}
