package com.solsario.shared.core.engine.role.jungle

import com.solsario.shared.core.engine.role.EloTuningConfig
import com.solsario.shared.core.engine.role.GamePhase
import com.solsario.shared.core.engine.role.ObjectiveTimings
import com.solsario.shared.core.engine.role.RoleAdvice
import com.solsario.shared.core.engine.role.TeamAdvantage
import com.solsario.shared.core.engine.role.evaluateTeamAdvantage
import com.solsario.shared.core.i18n.StringsProvider
import com.solsario.shared.datamodels.riot.AdviceType
import com.solsario.shared.datamodels.riot.LiveClientDataDto
import com.solsario.shared.datamodels.riot.PlayerDto
import com.solsario.shared.datamodels.riot.matchesActivePlayer

/**
 * Reglas heurísticas del jungla para fase tardía:
 * preparación para Elder, Baron prep, vigilancia de Baron, defensa de base
 * y cierre de partida.
 */
class JungleLateHeuristics(private val strings: StringsProvider) {

    /**
     * Maps each rule id to the game time it last fired. It is shown read-only through cooldowns.
     */
    private val cooldownMap = mutableMapOf<String, Double>()

    /**
     * Evalúa las reglas tardías del jungla y retorna las acciones urgentes detectadas.
     *
     * @param current          Datos actuales de la partida de Live Client Data API.
     * @param gameTime         Tiempo de juego en segundos.
     * @param eloTuning        Configuración de ajuste heurístico según ELO.
     * @param objectiveTimings Timings de objetivos.
     */
    fun evaluate(
        current: LiveClientDataDto,
        gameTime: Double,
        eloTuning: EloTuningConfig?,
        objectiveTimings: ObjectiveTimings
    ): List<RoleAdvice> {
        val advices = mutableListOf<RoleAdvice>()

        // Each rule has its own cooldown, so several of them can be returned in one call.
        evaluateElderPrep(current, gameTime, objectiveTimings, eloTuning)?.let { advices.add(it) }
        evaluateBaronPrep(current, gameTime, objectiveTimings, eloTuning)?.let { advices.add(it) }
        evaluateBaronVision(current, gameTime, objectiveTimings, eloTuning)?.let { advices.add(it) }
        evaluateBaseDefense(current, gameTime, eloTuning)?.let { advices.add(it) }
        evaluateEndGame(current, gameTime, eloTuning)?.let { advices.add(it) }

        return advices
    }

    fun reset() {
        cooldownMap.clear()
    }

    // ─── Cooldown helpers ────────────────────────────────────────────────────

    private fun isOnCooldown(ruleId: String, gameTime: Double, eloTuning: EloTuningConfig? = null): Boolean {
        val lastFired = cooldownMap[ruleId] ?: return false
        val multiplier = eloTuning?.cooldownMultiplier ?: 1.0
        // For example, a multiplier of 0.5 shortens the cooldown to 60s and 2.0 stretches it to
        // 240s.
        return (gameTime - lastFired) < (MACRO_COOLDOWN * multiplier)
    }

    private fun setCooldown(ruleId: String, gameTime: Double) {
        cooldownMap[ruleId] = gameTime
    }

    // ─── Rule: Elder Dragon prep ─────────────────────────────────────────────

    /**
     * Regla `jg_elder_prep`: aviso previo al spawn del Elder.
     *
     * 1. Si [objectiveTimings.isElderFixed]=true, el spawn es exactamente
     *    [elderFixedTime] (si es negativo, no aplica).
     * 2. Si no, y ya hubo un DragonKill de tipo Elder, el respawn es
     *    [elderRespawnAfterKill] segundos después del último.
     * 3. Si no hubo Elder Kill, el spawn se estima a partir del dragón con el que
     *    el equipo alcanzó [dragonsForSoul] más [elderSpawnDelay].
     *
     * Requiere: fase MID o LATE.
     */
    private fun evaluateElderPrep(
        current: LiveClientDataDto,
        gameTime: Double,
        objectiveTimings: ObjectiveTimings,
        eloTuning: EloTuningConfig? = null
    ): RoleAdvice? {
        if (!GamePhase.isPhaseActive(gameTime, GamePhase.MID, GamePhase.LATE)) return null
        if (isOnCooldown("jg_elder_prep", gameTime, eloTuning)) return null

        val me = current.allPlayers.firstOrNull { it.matchesActivePlayer(current.activePlayer) } ?: return null
        val myTeam = me.team ?: return null

        // Calcular el tiempo de spawn esperado del Elder
        val elderSpawnTime: Double

        if (objectiveTimings.isElderFixed) {
            // Spawn del Elder en tiempo fijo
            if (objectiveTimings.elderFixedTime < 0) return null
            elderSpawnTime = objectiveTimings.elderFixedTime
        } else {
            val elderKills = current.events?.events
                ?.filter { it.eventName == "DragonKill" && it.dragonType == "Elder" }
                ?: emptyList()
            // Events with no time sort as 0.0.
            val lastElderKill = elderKills.maxByOrNull { it.eventTime ?: 0.0 }

            if (lastElderKill == null) {
                // Sin Elder Kill: el Elder aparece tras conseguir el alma
                val events = current.events?.events ?: return null
                val dragonKills = events.filter { it.eventName == "DragonKill" && it.dragonType != "Elder" }
                val dragonsNeeded = objectiveTimings.dragonsForSoul
                // El alma de cualquiera de los dos equipos trae al Elder
                val soulDragonKills = dragonKills.groupBy { resolveKillerTeam(it.killerName, current.allPlayers) }
                    .filterKeys { it != null }.values.firstOrNull { it.size >= dragonsNeeded } ?: return null

                // The grouped list keeps the original event order. If both teams qualify, the
                // group met first is used. Example: with dragonsForSoul 4 and kills at 300, 900,
                // 1500 and 2100, soul falls at 2100 and the Elder spawns at 2100 +
                // elderSpawnDelay.
                val soulAchievedTime = soulDragonKills[dragonsNeeded - 1].eventTime ?: return null
                elderSpawnTime = soulAchievedTime + objectiveTimings.elderSpawnDelay
            } else {
                // El Elder ya fue matado; próximo spawn = último kill + respawn
                val expectedSpawn = (lastElderKill.eventTime ?: 0.0) + objectiveTimings.elderRespawnAfterKill
                // Once the respawn time has passed, nothing fires until another Elder kill
                // appears.
                if (gameTime >= expectedSpawn) return null // Ya spawneó, no hay nada que preparar
                elderSpawnTime = expectedSpawn
            }
        }

        // Ventana de predicción: LATE_PREP_WINDOW antes del spawn esperado
        val effectivePrepWindow = LATE_PREP_WINDOW * (eloTuning?.cooldownMultiplier ?: 1.0)
        // The prep window scales with the cooldown multiplier. For example, 60 × 1.5 = 90, so a
        // spawn at 2400 warns from 2310 up to just before 2400. tRemaining is cut to whole seconds
        // toward zero.
        val tRemaining = elderSpawnTime - gameTime

        if (gameTime < elderSpawnTime - effectivePrepWindow) return null
        if (gameTime >= elderSpawnTime) return null

        setCooldown("jg_elder_prep", gameTime)

        return RoleAdvice(
            ruleId = "jg_elder_prep",
            text = strings.get("jg_elder_prep", tRemaining.toInt()),
            type = AdviceType.DANGER,
            priority = 88
        )
    }

    private fun resolveKillerTeam(killerName: String?, allPlayers: List<PlayerDto>): String? {
        if (killerName == null) return null
        // The first player whose summonerName, riotId or riotIdGameName equals the killer name
        // wins.
        return allPlayers.firstOrNull { it.summonerName == killerName || it.riotId == killerName || it.riotIdGameName == killerName }?.team
    }

    // ─── Rule: Baron Nashor prep ─────────────────────────────────────────────

    /**
     * Regla `jg_baron_prep`: heurística de objetivos/timers.
     *
     * Se activa en una ventana de [LATE_PREP_WINDOW] segundos (escalada por el
     * multiplicador de cooldown del ELO) antes del próximo spawn de Baron.
     */
    private fun evaluateBaronPrep(
        current: LiveClientDataDto,
        gameTime: Double,
        objectiveTimings: ObjectiveTimings,
        eloTuning: EloTuningConfig? = null
    ): RoleAdvice? {
        if (!GamePhase.isPhaseActive(gameTime, GamePhase.MID, GamePhase.LATE)) return null
        if (isOnCooldown("jg_baron_prep", gameTime, eloTuning)) return null

        // Baron spawn time from events (if killed, respawn N min later)
        val lastBaronKill = current.events?.events
            ?.filter { it.eventName == "BaronKill" }
            ?.maxByOrNull { it.eventTime ?: 0.0 }

        // A Baron kill with no time is treated as 0.0, so the next spawn becomes baronRespawn.
        val nextBaronSpawn = if (lastBaronKill != null) {
            (lastBaronKill.eventTime ?: 0.0) + objectiveTimings.baronRespawn
        } else {
            objectiveTimings.baronFirstSpawn
        }

        // Si no hay eventos de juego y pasó el tiempo de primer spawn → no avisar
        if (current.events?.events == null && gameTime >= objectiveTimings.baronFirstSpawn) return null

        // Ventana de prep escalada por el multiplicador de ELO
        val effectivePrepWindow = LATE_PREP_WINDOW * (eloTuning?.cooldownMultiplier ?: 1.0)
        // For example, a first spawn at 1200 with no tuning warns during 1140..1199.
        val tRemaining = nextBaronSpawn - gameTime
        if (gameTime < nextBaronSpawn - effectivePrepWindow) return null
        if (gameTime >= nextBaronSpawn) return null // ya debería estar vivo

        setCooldown("jg_baron_prep", gameTime)

        return RoleAdvice(
            ruleId = "jg_baron_prep",
            text = strings.get("jg_baron_prep", tRemaining.toInt()),
            type = AdviceType.DANGER,
            priority = 85
        )
    }

    // ─── Rule: Baron vision watch ────────────────────────────────────────────

    /**
     * Regla `jg_baron_vision`: Baron vivo + advanced rules → recordar vigilancia.
     */
    private fun evaluateBaronVision(
        current: LiveClientDataDto,
        gameTime: Double,
        objectiveTimings: ObjectiveTimings,
        eloTuning: EloTuningConfig? = null
    ): RoleAdvice? {
        if (!GamePhase.isPhaseActive(gameTime, GamePhase.LATE)) return null
        if (eloTuning?.enableAdvancedRules == false) return null
        if (isOnCooldown("jg_baron_vision", gameTime, eloTuning)) return null

        val lastBaronKill = current.events?.events
            ?.filter { it.eventName == "BaronKill" }
            ?.maxByOrNull { it.eventTime ?: 0.0 }

        val baronAlive = if (lastBaronKill != null) {
            // Baron counts as alive from the respawn time until another BaronKill appears, so this
            // reminder repeats each cooldown.
            gameTime - (lastBaronKill.eventTime ?: 0.0) >= objectiveTimings.baronRespawn
        } else {
            gameTime >= objectiveTimings.baronFirstSpawn
        }

        if (!baronAlive) return null

        setCooldown("jg_baron_vision", gameTime)

        return RoleAdvice(
            ruleId = "jg_baron_vision",
            text = strings.get("jg_baron_vision"),
            type = AdviceType.DANGER,
            priority = 98
        )
    }

    // ─── Rule: Base defense when few allies and many enemies alive ──────────

    private fun evaluateBaseDefense(
        current: LiveClientDataDto,
        gameTime: Double,
        eloTuning: EloTuningConfig? = null
    ): RoleAdvice? {
        if (!GamePhase.isPhaseActive(gameTime, GamePhase.LATE)) return null
        if (isOnCooldown("jg_base_defense", gameTime, eloTuning)) return null

        val me = current.allPlayers.firstOrNull { it.matchesActivePlayer(current.activePlayer) } ?: return null
        val myTeam = me.team ?: return null

        // A player whose isDead is null counts as alive.
        val aliveCount = current.allPlayers.count { it.team == myTeam && it.isDead != true }
        val enemyCount = current.allPlayers.count { it.team != myTeam && it.isDead != true }

        // For example, 2 allies alive against 4 or 5 enemies fires. 3 or more allies alive never
        // fires.
        if (aliveCount < 3 && enemyCount >= 4) {
            setCooldown("jg_base_defense", gameTime)
            return RoleAdvice(
                ruleId = "jg_base_defense",
                text = strings.get("jg_base_defense", aliveCount, enemyCount),
                type = AdviceType.DANGER,
                priority = 90
            )
        }
        return null
    }

    // ─── Rule: Finish the game when ahead ───────────────────────────────────

    private fun evaluateEndGame(
        current: LiveClientDataDto,
        gameTime: Double,
        eloTuning: EloTuningConfig?
    ): RoleAdvice? {
        if (!GamePhase.isPhaseActive(gameTime, GamePhase.LATE)) return null
        if (eloTuning?.enableAdvancedRules == false) return null
        if (isOnCooldown("jg_end_game", gameTime, eloTuning)) return null

        val me = current.allPlayers.firstOrNull { it.matchesActivePlayer(current.activePlayer) } ?: return null
        val enemyDead = current.allPlayers.count { it.team != me.team && it.isDead == true }
        val aliveCount = current.allPlayers.count { it.team == me.team && it.isDead != true }

        // The team advantage is only computed once the counts pass. Example: 3 enemies dead and 2
        // allies alive.
        if (enemyDead >= 3 && aliveCount >= 2) {
            val teamAdvantage = evaluateTeamAdvantage(current, me.team) ?: return null
            if (teamAdvantage.advantage != TeamAdvantage.AHEAD) return null

            setCooldown("jg_end_game", gameTime)
            return RoleAdvice(
                ruleId = "jg_end_game",
                text = strings.get("jg_end_game", enemyDead, aliveCount),
                type = AdviceType.POWER_SPIKE,
                priority = 92
            )
        }
        return null
    }

    companion object {
        /** Ventana de anticipación en segundos para avisos predictivos. */
        private const val LATE_PREP_WINDOW = 60.0
        private const val MACRO_COOLDOWN = 120.0

        private const val RULE_ELDER_PREP = "jg_elder_prep"
        private const val RULE_BARON_PREP = "jg_baron_prep"
        private const val RULE_BARON_VISION = "jg_baron_vision"
        private const val RULE_BASE_DEFENSE = "jg_base_defense"
        private const val RULE_END_GAME = "jg_end_game"
    }

    /**
     * This returns the live map itself, so it reflects later changes.
     */
    val cooldowns: Map<String, Double>
        get() = cooldownMap
}
