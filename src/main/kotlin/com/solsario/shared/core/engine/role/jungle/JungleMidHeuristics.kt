package com.solsario.shared.core.engine.role.jungle

import com.solsario.shared.core.engine.role.EloTuningConfig
import com.solsario.shared.core.engine.role.GamePhase
import com.solsario.shared.core.engine.role.ObjectiveTimings
import com.solsario.shared.core.engine.role.RoleAdvice
import com.solsario.shared.core.engine.role.SummonerSpell
import com.solsario.shared.core.i18n.StringsProvider
import com.solsario.shared.datamodels.riot.AdviceType
import com.solsario.shared.datamodels.riot.LiveClientDataDto
import com.solsario.shared.datamodels.riot.PlayerDto
import com.solsario.shared.datamodels.riot.getIdentity
import com.solsario.shared.datamodels.riot.matchesActivePlayer

/**
 * Heurísticas de jungle para a fase MID.
 * 
 * Recebe snapshot, tempo e configuração via parâmetro; o estado do jungler inimigo
 * é lido e escrito pelos callbacks recebidos no construtor.
 * Mantém cooldowns locais por ruleId.
 */
class JungleMidHeuristics(
    private val strings: StringsProvider,
    private val getEnemyJunglerLastCs: () -> Int?,
    private val setEnemyJunglerLastCs: (Int?) -> Unit,
    private val getEnemyJunglerLastCsTime: () -> Double,
    private val setEnemyJunglerLastCsTime: (Double) -> Unit,
    private val processedEventIds: MutableSet<Int>,
    private val inferJunglerSide: (LiveClientDataDto, PlayerDto) -> String
) {
    companion object {
        // Cooldown IDs
        private const val RULE_COUNTER_GANK = "jg_counter_gank"
        private const val RULE_HERALD_PRIORITY = "jg_herald_priority"
        private const val RULE_SMITE_ADVANTAGE = "jg_smite_advantage"
        private const val RULE_RECALL_TIMING = "jg_recall_timing"

        private const val HERALD_PRIORITY_END = 1160.0
        private const val SMITE_COOLDOWN = 90.0
        private const val RECALL_TIMING_GOLD_MIN = 800.0
        private const val RECALL_TIMING_KILL_WINDOW = 15.0
        private const val MACRO_COOLDOWN = 120.0
        private const val COUNTER_GANK_STAGNANT = 60.0
    }

    /** Cooldowns: ruleId -> gameTime da última sugestão */
    private val cooldowns: MutableMap<String, Double> = mutableMapOf()

    /** State para smite advantage */
    private var enemySmiteLastUsedTime: Double = 0.0

    /**
     * Avalia todas as heurísticas MID.
     */
    fun evaluate(
        current: LiveClientDataDto,
        gameTime: Double,
        eloTuning: EloTuningConfig?,
        objectiveTimings: ObjectiveTimings
    ): List<RoleAdvice> {
        val advices = mutableListOf<RoleAdvice>()

        // Each rule is checked independently and in this fixed order, which is the order of the
        // returned list. Several advices may be returned in one call.
        evaluateCounterGank(current, gameTime, eloTuning)?.let { advices.add(it) }
        evaluateHeraldPriority(current, gameTime, objectiveTimings, eloTuning)?.let { advices.add(it) }
        evaluateSmiteAdvantage(current, gameTime, eloTuning)?.let { advices.add(it) }
        evaluateRecallTiming(current, gameTime, eloTuning)?.let { advices.add(it) }

        return advices
    }

    /**
     * Retorna os cooldowns atuais.
     */
    fun getCooldowns(): Map<String, Double> = cooldowns

    /**
     * Reseta estado e cooldowns.
     */
    fun reset() {
        // The enemy jungler CS state and processedEventIds are held by the caller and are not
        // cleared here.
        cooldowns.clear()
        enemySmiteLastUsedTime = 0.0
    }

    // --- Cooldown Management ---

    private fun isOnCooldown(ruleId: String, gameTime: Double, eloTuning: EloTuningConfig? = null): Boolean {
        // A rule that has never fired is never on cooldown. All rules share MACRO_COOLDOWN scaled
        // by the tuning, so multiplier 0.5 gives 60 s.
        val lastTime = cooldowns[ruleId] ?: return false
        val multiplier = eloTuning?.cooldownMultiplier ?: 1.0
        val cooldownDuration = MACRO_COOLDOWN * multiplier
        return gameTime - lastTime < cooldownDuration
    }

    private fun setCooldown(ruleId: String, gameTime: Double) {
        cooldowns[ruleId] = gameTime
    }

    // --- Heuristic 1: Counter Gank (Proatividade) ---

    /**
     * JG1: Alertar se o jungler inimigo ficou > 60s sem farmar e está do lado do jogador.
     * GamePhaseRule(MID). Macro cooldown 120s.
     * Condição: lastCs não muda por 60s E enemyJungler está no mesmo lado do mapa do jogador.
     */
    private fun evaluateCounterGank(
        current: LiveClientDataDto,
        gameTime: Double,
        eloTuning: EloTuningConfig?
    ): RoleAdvice? {
        if (!GamePhase.isPhaseActive(gameTime, GamePhase.MID)) return null
        // A null tuning leaves the advanced rules enabled.
        if (eloTuning != null && !eloTuning.enableAdvancedRules) return null
        if (isOnCooldown(RULE_COUNTER_GANK, gameTime, eloTuning)) return null

        val allPlayers = current.allPlayers
        val activePlayer = current.activePlayer

        // Identificar o jogador ativo e seu time
        val myPlayer = allPlayers.find { matchesActivePlayer(it, activePlayer) } ?: return null
        val myTeam = myPlayer.team ?: return null

        // Identificar enemy jungler via position ou summoner spells
        val enemyJungler = allPlayers.find { player ->
            if (player.team == myTeam) return@find false
            // Takes the first opposing player with position JUNGLE or Smite in either slot. When
            // several match, list order decides which one is used.
            player.position == "JUNGLE" || 
                SummonerSpell.fromDisplayName(player.summonerSpells?.summonerSpellOne?.displayName ?: "") == SummonerSpell.SMITE ||
                SummonerSpell.fromDisplayName(player.summonerSpells?.summonerSpellTwo?.displayName ?: "") == SummonerSpell.SMITE
        } ?: return null

        val enemyScore = enemyJungler.scores ?: return null
        val enemyCs = enemyScore.creepScore

        // Verificar travamento de CS por 60+ segundos
        val lastCs = getEnemyJunglerLastCs()
        // The first call, or any change in CS, stores the new CS and time and returns; the rule
        // can only fire once CS has stayed the same across later calls. This state lives outside
        // the class through the callbacks.
        if (lastCs == null || enemyCs != lastCs) {
            // CS mudou, atualizar referência e não disparar
            setEnemyJunglerLastCs(enemyCs)
            setEnemyJunglerLastCsTime(gameTime)
            return null
        }

        val stagnantDuration = gameTime - getEnemyJunglerLastCsTime()
        val multiplier = eloTuning?.cooldownMultiplier ?: 1.0
        // The stall threshold is scaled by the same multiplier as the cooldowns. For example,
        // cooldownMultiplier 1.5 requires 90 s without a CS change.
        if (stagnantDuration < COUNTER_GANK_STAGNANT * multiplier) {
            return null // Não está travado há tempo suficiente
        }

        // Verificar se o jungler está no mesmo lado
        val enemySide = inferJunglerSide(current, enemyJungler)
        // ORDER maps to "botside" and every other team to "topside". The result must use the same
        // strings that inferJunglerSide returns, or the rule never fires.
        val playerSide = if (myTeam == "ORDER") "botside" else "topside"
        if (enemySide != playerSide) {
            return null // Jungler em lado diferente, não ameaça direto
        }

        // The cooldown is set only when advice is returned, so the rejections above do not delay
        // the next check.
        setCooldown(RULE_COUNTER_GANK, gameTime)
        return RoleAdvice(
            id = RULE_COUNTER_GANK,
            message = strings.get("jg_counter_gank"),
            type = AdviceType.DANGER,
            priority = 82
        )
    }

    // --- Heuristic 2: Herald Priority ---

    /**
     * JG2: Alertar para priorizar Herald a partir de 60s após o spawn, até 1160s.
     * GamePhaseRule(MID). Macro cooldown 120s.
     * Exibir apenas enquanto o Herald existe e não foi morto.
     */
    private fun evaluateHeraldPriority(
        current: LiveClientDataDto,
        gameTime: Double,
        objectiveTimings: ObjectiveTimings,
        eloTuning: EloTuningConfig? = null
    ): RoleAdvice? {
        if (!GamePhase.isPhaseActive(gameTime, GamePhase.MID)) return null

        val heraldSpawnTime = objectiveTimings.heraldSpawn
        
        // Tempo alvo: herald spawn + 60s
        val idealHeraldTime = heraldSpawnTime + 60.0
        // For example, heraldSpawn 900.0 gives an alert window from 960 s up to 1160 s.
        if (gameTime < idealHeraldTime) return null

        // Gate: alerta não fica ativo após 1160s
        if (gameTime > HERALD_PRIORITY_END) return null

        // Verificar se Herald já foi killado (antes de gastar cooldown)
        if (!objectiveTimings.hasHerald) return null
        
        // Any event whose name contains "Herald", at any time in the game, counts as killed.
        val heraldKilled = current.events?.events?.any { event ->
            event.eventName?.contains("Herald") == true
        } ?: false

        if (heraldKilled) return null // Herald já morto, não alertar
        if (isOnCooldown(RULE_HERALD_PRIORITY, gameTime, eloTuning)) return null

        setCooldown(RULE_HERALD_PRIORITY, gameTime)
        return RoleAdvice(
            id = RULE_HERALD_PRIORITY,
            message = strings.get("jg_herald_priority"),
            type = AdviceType.DANGER,
            priority = 78
        )
    }

    // --- Heuristic 3: Smite Advantage ---

    /**
     * JG3: Alertar quando inimigo usou Smite num objetivo e está fora por 90s.
     * GamePhaseRule(MID, LATE). Macro cooldown 120s.
     * Detecta via eventos recentes de DragonKill/BaronKill/Herald com participação do jungler inimigo.
     */
    private fun evaluateSmiteAdvantage(
        current: LiveClientDataDto,
        gameTime: Double,
        eloTuning: EloTuningConfig?
    ): RoleAdvice? {
        if (!GamePhase.isPhaseActive(gameTime, GamePhase.MID, GamePhase.LATE)) return null
        if (eloTuning != null && !eloTuning.enableAdvancedRules) return null
        if (isOnCooldown(RULE_SMITE_ADVANTAGE, gameTime, eloTuning)) return null

        val allPlayers = current.allPlayers
        val activePlayer = current.activePlayer

        // Identificar a equipe do jogador ativo
        val myPlayer = allPlayers.find { matchesActivePlayer(it, activePlayer) } ?: return null
        val myTeam = myPlayer.team ?: return null

        // Identificar o jungler inimigo
        val enemyJungler = allPlayers.find { player ->
            if (player.team == myTeam) return@find false
            player.position == "JUNGLE" ||
                SummonerSpell.fromDisplayName(player.summonerSpells?.summonerSpellOne?.displayName ?: "") == SummonerSpell.SMITE ||
                SummonerSpell.fromDisplayName(player.summonerSpells?.summonerSpellTwo?.displayName ?: "") == SummonerSpell.SMITE
        } ?: return null

        // Usar getIdentity para matching robusto de nomes
        val enemyJungleName = getIdentity(enemyJungler) ?: return null

        // Verificar evento de DragonKill/BaronKill/Herald onde o killer ou assister é o enemy jungler recentemente
        val recentObjectiveWithSmite = current.events?.events?.find { event ->
            val eventId = event.eventID ?: return@find false
            // The matched event is added to this shared set below, so the same objective starts
            // the countdown only once. After that, enemySmiteLastUsedTime carries it.
            if (eventId in processedEventIds) return@find false
            val eventTime = event.eventTime ?: return@find false
            // This is strict, so an event exactly 90 s old is excluded.
            if (gameTime - eventTime >= 90.0) return@find false // Só considera eventos nos últimos 90 segundos

            // Verificar se é um objetivo que requer Smite
            val isSmiteObjective = event.eventName == "DragonKill" ||
                event.eventName == "BaronKill" ||
                event.eventName?.contains("Herald") == true

            if (!isSmiteObjective) return@find false

            // Verificar se o enemy jungler participou (killer ou assister)
            val isInvolved = event.killerName == enemyJungleName ||
                event.assisters?.contains(enemyJungleName) == true

            isInvolved
        }

        // Se encontrou um objetivo recente, marcar como processado e iniciar/atualizar o smite cooldown
        if (recentObjectiveWithSmite != null) {
            recentObjectiveWithSmite.eventID?.let { 
                processedEventIds.add(it)
            }
            val eventTime = recentObjectiveWithSmite.eventTime ?: gameTime
            enemySmiteLastUsedTime = eventTime
            
            // Calcular tempo restante
            val elapsed = gameTime - eventTime
            if (elapsed < SMITE_COOLDOWN) {
                // toInt truncates. For an event at 1000.0 with gameTime 1030.5, elapsed is 30.5
                // and remaining is 59.
                val remaining = (SMITE_COOLDOWN - elapsed).toInt()
                setCooldown(RULE_SMITE_ADVANTAGE, gameTime)
                return RoleAdvice(
                    id = RULE_SMITE_ADVANTAGE,
                    message = strings.get("jg_smite_advantage", remaining),
                    type = AdviceType.INFO,
                    priority = 85
                )
            }
            return null
        }

        // Se não tem dados de Smite recente, não há recomendação
        if (enemySmiteLastUsedTime <= 0.0) return null

        // Verificar se o Smite está em cooldown (90 segundos)
        val elapsed = gameTime - enemySmiteLastUsedTime
        if (elapsed >= SMITE_COOLDOWN) {
            // Smite disponível novamente, resetar
            enemySmiteLastUsedTime = 0.0
            return null
        }

        val remaining = (SMITE_COOLDOWN - elapsed).toInt()
        // With multiplier 1.0, the 120 s rule cooldown set at the first alert outlasts the 90 s
        // Smite window. This path can only emit when cooldownMultiplier is below 0.75.
        setCooldown(RULE_SMITE_ADVANTAGE, gameTime)
        return RoleAdvice(
            id = RULE_SMITE_ADVANTAGE,
            message = strings.get("jg_smite_advantage", remaining),
            type = AdviceType.INFO,
            priority = 85
        )
    }

    // --- Heuristic 4: Recall Timing ---

    /**
     * JG4: Alertar para recall se jungler tem 800+ gold e acabou de participar de uma kill.
     * GamePhaseRule(MID). Macro cooldown 120s.
     * Procura um ChampionKill recente em que o jogador (via getIdentity) é killer ou assister.
     */
    private fun evaluateRecallTiming(
        current: LiveClientDataDto,
        gameTime: Double,
        eloTuning: EloTuningConfig? = null
    ): RoleAdvice? {
        if (!GamePhase.isPhaseActive(gameTime, GamePhase.MID)) return null
        if (isOnCooldown(RULE_RECALL_TIMING, gameTime, eloTuning)) return null

        val activePlayer = current.activePlayer ?: return null
        // Missing gold counts as 0, which blocks the rule.
        val gold = activePlayer.currentGold ?: 0.0
        if (gold < RECALL_TIMING_GOLD_MIN) return null

        val allPlayers = current.allPlayers

        // Verificar se o jogador ativo participou de uma morte recente
        // Recentemente = últimos 15 segundos
        val myPlayer = allPlayers.find { matchesActivePlayer(it, activePlayer) } ?: return null
        // Kills are matched by comparing this identity with killerName and assisters, so it must
        // use the same form of name as the events.
        val myGameName = getIdentity(myPlayer) ?: return null

        // Without an event list the rule returns nothing. The 15 s window is strict, so a kill
        // exactly 15 s old is excluded.
        val recentKills = current.events?.events?.filter { event ->
            val eventTime = event.eventTime ?: return@filter false
            (gameTime - eventTime) < RECALL_TIMING_KILL_WINDOW && event.eventName == "ChampionKill"
        } ?: return null

        // Verificar se o jungler participou de alguma kill recente
        val rotatedRecently = recentKills.any { event ->
            event.killerName == myGameName || event.assisters?.contains(myGameName) == true
        }

        if (!rotatedRecently) return null

        // Jungler está com gold alto e acabou de participar de uma kill — recall é uma boa escolha
        setCooldown(RULE_RECALL_TIMING, gameTime)
        return RoleAdvice(
            id = RULE_RECALL_TIMING,
            message = strings.get("jg_recall_timing", gold),
            type = AdviceType.INFO,
            priority = 72
        )
    }
}
