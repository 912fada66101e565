/*
 * Defines a closed set of game-mode singletons, each holding a fixed bundle of timing, economy,
 * map and API configuration objects, plus a lookup that turns a raw game-mode string into one of
 * them. fromGameMode picks the object, and its properties then serve as read-only constants.
 * Several modes reuse Classic's config instances by reference instead of building their own, so
 * Classic acts as the baseline and a change to one of its values carries into every mode that
 * points at it. Unknown mirrors Classic in every setting but its id and name, giving unrecognized
 * input a usable default.
 */
package com.solsario.shared.datamodels.match

import kotlinx.serialization.Serializable

/**
 * Represents the different League of Legends game modes with their specific configurations.
 *
 * Each mode has different time thresholds for phase transitions: Early Game, Mid Game, Late Game.
 */
@Serializable
sealed class MatchType {
    /**
     * Each subtype overrides all twelve of these with fixed vals, so nothing is recomputed after
     * an object is first initialized.
     */
    abstract val modeId: String
    abstract val displayName: String
    abstract val isCoachingEnabled: Boolean
    abstract val phaseThresholds: PhaseThresholds
    abstract val objectiveTimers: ObjectiveTimers
    abstract val economyConfig: EconomyConfig
    abstract val towerConfig: TowerConfig
    abstract val minionConfig: MinionConfig
    abstract val jungleConfig: JungleConfig
    abstract val deathTimerConfig: DeathTimerConfig
    abstract val miscConfig: MiscConfig
    abstract val apiConfig: com.solsario.shared.datamodels.match.ApiConfig

    /**
     * Derived rather than stored: a mode counts as fast exactly when its economy's XP multiplier
     * is above 1.0, so a multiplier of exactly 1.0 is not fast.
     */
    fun isFastMode(): Boolean = economyConfig.xpMultiplier > 1.0

    /**
     * Baseline mode: Aram, Arena, UltimateSpellbook, PracticeTool and Unknown copy several of
     * these config instances by reference, so editing a value here changes those modes too.
     */
    @Serializable
    data object Classic : MatchType() {
        override val modeId = "classic"
        override val displayName = "Classic"
        override val isCoachingEnabled = true

        override val phaseThresholds = PhaseThresholds(840.0, 1500.0) // Early->Mid: 14m, Mid->Late: 25m

        /**
         * Arguments are positional, so adding or reordering a parameter in ObjectiveTimers
         * silently shifts every value below; times are written as minutes times 60, matching the
         * seconds-based 840.0 = 14m convention above, e.g. 14.75 * 60.0 = 885.0.
         */
        override val objectiveTimers = ObjectiveTimers(
            5.0 * 60.0,
            5.0 * 60.0,
            4,
            7,
            "AFTER_SOUL",
            5.0 * 60.0,
            8.0 * 60.0,
            -1.0,
            14.75 * 60.0,
            15.0 * 60.0,
            19.75 * 60.0,
            20.0 * 60.0,
            6.0 * 60.0,
            175.0,
            2.5 * 60.0
        )

        override val economyConfig = EconomyConfig(
            1,
            500.0,
            false,
            1.0,
            1.0,
            false,
            0.0,
            0.0
        )

        override val towerConfig = TowerConfig(
            14.0 * 60.0,
            -1.0,
            false,
            -1.0
        )

        override val minionConfig = MinionConfig(
            105.0,
            30.0,
            30.0,
            -1.0,
            90.0,
            3,
            0.0
        )

        override val jungleConfig = JungleConfig(
            105.0,
            300.0,
            150.0,
            1200.0,
            1800.0
        )

        // No fixed death times; formula based
        override val deathTimerConfig = DeathTimerConfig(
            null,
            900.0,
            2.0,
            50.0
        )

        // Classic is the baseline for misc
        override val miscConfig = MiscConfig(
            600.0,
            3.0 * 60.0,
            2,
            20.0 * 60.0,
            40.0 * 60.0,
            false,
            3
        )

        override val apiConfig = ApiConfig(
            60.0,
            300.0,
            35.0 * 60.0,
            5.0,
            840.0
        )
    }

    @Serializable
    data object QuickPlay : MatchType() {
        override val modeId = "quickplay"
        override val displayName = "Quick Play"
        override val isCoachingEnabled = true

        // Early Game: 0-10m
        // Mid Game: 10-20m
        // Late Game: 20m+
        override val phaseThresholds = PhaseThresholds(600.0, 1200.0)

        override val objectiveTimers = ObjectiveTimers(
            5.0 * 60.0,
            5.0 * 60.0,
            2,
            2,
            "FIXED_TIME",
            15.0 * 60.0,
            -1.0,
            -1.0,
            -1.0,
            -1.0,
            -1.0,
            12.0 * 60.0,
            6.0 * 60.0,  // 360s
            175.0, // 175s
            2.5 * 60.0  // 150s
        )

        /**
         * Differs from Classic in every argument, e.g. 1400.0 against 500.0 in the second slot and
         * 1.59 against 1.0 in the fourth.
         */
        override val economyConfig = EconomyConfig(
            3,
            1400.0,
            true,
            1.59,
            1.3,
            true,
            0.5,
            0.5
        )

        override val towerConfig = TowerConfig(
            10.0 * 60.0,
            -1.0,
            true,
            25.0 * 60.0
        )

        override val minionConfig = MinionConfig(
            60.0,
            25.0,
            15.0,
            10.0 * 60.0,
            60.0,
            1,
            0.59
        )

        override val jungleConfig = JungleConfig(
            90.0,
            240.0,
            120.0,
            15.0 * 60.0,
            25.0 * 60.0
        )

        // Death times: 6, 9, 12, 14, 17, 20, 23, 28...
        override val deathTimerConfig = DeathTimerConfig(
            listOf(6, 9, 12, 14, 17, 20, 23, 28, 33, 34, 36, 36, 38, 40, 41, 43, 46, 49),
            0.0,
            0.0,
            0.0
        )

        override val miscConfig = MiscConfig(
            600.0,
            3.0 * 60.0,
            0,
            15.0 * 60.0,
            30.0 * 60.0,
            false,
            3
        )

        /**
         * The first value is halved to 30.0, the third is 25 * 60 = 1500.0 against Classic's 35 *
         * 60 = 2100.0, and the last is 7 * 60 = 420.0 instead of 840.0.
         */
        override val apiConfig = ApiConfig(
            30.0,
            300.0,
            25.0 * 60.0,
            5.0,
            7.0 * 60.0
        )
    }

    /**
     * Keeps Classic's objective, minion, jungle, death-timer and misc instances but supplies its
     * own phase, economy, tower and API settings, with coaching off.
     */
    @Serializable
    data object Aram : MatchType() {
        override val modeId = "aram"
        override val displayName = "ARAM"
        override val isCoachingEnabled = false

        // Early Game: 0-5m
        // Mid Game: 5-20m
        // Late Game: 20m+
        override val phaseThresholds = PhaseThresholds(300.0, 1200.0)

        override val objectiveTimers = Classic.objectiveTimers

        /**
         * Matches QuickPlay's first three values (3, 1400.0, true) but keeps Classic's 1.0
         * multipliers and zeroed remaining values.
         */
        override val economyConfig = EconomyConfig(
            3,
            1400.0,
            true,
            1.0,
            1.0,
            false,
            0.0,
            0.0
        )

        /**
         * All three numeric arguments are -1.0 and the flag is false, unlike Classic's 14.0 * 60.0
         * = 840.0 in the first slot.
         */
        override val towerConfig = TowerConfig(
            -1.0,
            -1.0,
            false,
            -1.0
        )

        override val minionConfig = Classic.minionConfig
        override val jungleConfig = Classic.jungleConfig
        override val deathTimerConfig = Classic.deathTimerConfig
        override val miscConfig = Classic.miscConfig

        /**
         * Same as Classic's ApiConfig except the third value, 25 * 60 = 1500.0 instead of 2100.0.
         */
        override val apiConfig = ApiConfig(
            60.0,
            300.0,
            25.0 * 60.0,
            5.0,
            840.0
        )
    }

    /**
     * Reuses Classic for objectives, economy, minions, jungle and death timers, while its own
     * phase thresholds compress the timeline to 120s and 600s.
     */
    @Serializable
    data object Arena : MatchType() {
        override val modeId = "arena"
        override val displayName = "Arena"
        override val isCoachingEnabled = false

        // Early Game: 0-2m
        // Mid Game: 2-10m
        // Late Game: 10m+
        override val phaseThresholds = PhaseThresholds(120.0, 600.0)

        override val objectiveTimers = Classic.objectiveTimers
        override val economyConfig = Classic.economyConfig

        /**
         * Unlike Aram, sets the flag to true with a fourth value of 15 * 60 = 900.0, the same
         * pairing QuickPlay uses with 25 * 60.
         */
        override val towerConfig = TowerConfig(
            -1.0,
            -1.0,
            true,
            15.0 * 60.0
        )

        override val minionConfig = Classic.minionConfig
        override val jungleConfig = Classic.jungleConfig
        override val deathTimerConfig = Classic.deathTimerConfig

        // No laning.
        override val miscConfig = MiscConfig(
            600.0,
            3.0 * 60.0,
            0,
            10.0 * 60.0,
            15.0 * 60.0,
            false,
            3
        )

        /**
         * Only the third value differs from Classic: 15 * 60 = 900.0.
         */
        override val apiConfig = ApiConfig(
            60.0,
            300.0,
            15.0 * 60.0,
            5.0,
            840.0
        )
    }

    /**
     * Identical to Classic in all gameplay settings through shared references; only the first
     * ApiConfig value differs, 30.0 instead of 60.0.
     */
    @Serializable
    data object UltimateSpellbook : MatchType() {
        override val modeId = "ultbook"
        override val displayName = "Ultimate Spellbook"
        override val isCoachingEnabled = true

        override val phaseThresholds = Classic.phaseThresholds
        override val objectiveTimers = Classic.objectiveTimers
        override val economyConfig = Classic.economyConfig
        override val towerConfig = Classic.towerConfig
        override val minionConfig = Classic.minionConfig
        override val jungleConfig = Classic.jungleConfig
        override val deathTimerConfig = Classic.deathTimerConfig
        override val miscConfig = Classic.miscConfig

        override val apiConfig = ApiConfig(
            30.0,
            300.0,
            35.0 * 60.0,
            5.0,
            840.0
        )
    }

    /**
     * Shares every gameplay config with Classic but turns coaching off.
     */
    @Serializable
    data object PracticeTool : MatchType() {
        override val modeId = "practicetool"
        override val displayName = "Practice Tool"
        override val isCoachingEnabled = false

        override val phaseThresholds = Classic.phaseThresholds
        override val objectiveTimers = Classic.objectiveTimers
        override val economyConfig = Classic.economyConfig
        override val towerConfig = Classic.towerConfig
        override val minionConfig = Classic.minionConfig
        override val jungleConfig = Classic.jungleConfig
        override val deathTimerConfig = Classic.deathTimerConfig
        override val miscConfig = Classic.miscConfig

        /**
         * The third value -1.0 replaces Classic's 2100.0, and the fourth rises from 5.0 to 15.0.
         */
        override val apiConfig = ApiConfig(
            60.0,
            300.0,
            -1.0,
            15.0,
            840.0
        )
    }

    /**
     * Returned by fromGameMode for null or unmatched strings; data-object equality still tells it
     * apart from Classic, even though every config it exposes is the same instance as Classic's.
     */
    @Serializable
    data object Unknown : MatchType() {
        override val modeId = "unknown"
        override val displayName = "Unknown"
        override val isCoachingEnabled = Classic.isCoachingEnabled
        override val phaseThresholds = Classic.phaseThresholds
        override val objectiveTimers = Classic.objectiveTimers
        override val economyConfig = Classic.economyConfig
        override val towerConfig = Classic.towerConfig
        override val minionConfig = Classic.minionConfig
        override val jungleConfig = Classic.jungleConfig
        override val deathTimerConfig = Classic.deathTimerConfig
        override val miscConfig = Classic.miscConfig
        override val apiConfig = Classic.apiConfig
    }

    companion object {
        /**
         * Matching is by substring, not exact name, and branches are tried top to bottom, so the
         * first hit wins: RANKED_ARAM becomes RANKEDARAM and resolves to Classic, not Aram.
         */
        fun fromGameMode(gameMode: String?): MatchType {
            // Upper-casing and dropping underscores turns practice_tool and Practice_Tool into
            // PRACTICETOOL, but spaces survive, so "Practice Tool" falls through to Unknown; null
            // becomes the empty string, which matches no branch and also yields Unknown.
            val normalized = gameMode?.uppercase()?.replace("_", "") ?: ""
            return when {
                normalized.contains("CLASSIC") || normalized.contains("RANKED") || normalized.contains("MATCHED") -> Classic
                normalized.contains("QUICK") || normalized.contains("SWIFT") -> QuickPlay
                normalized.contains("ULTBOOK") -> UltimateSpellbook
                // CHERRY and ARENA both map to Arena, so lowercase cherry matches after
                // upper-casing.
                normalized.contains("CHERRY") || normalized.contains("ARENA") -> Arena
                normalized.contains("PRACTICETOOL") -> PracticeTool
                // Checked last, so a string holding both ARAM and QUICK resolves to QuickPlay;
                // ARURF also lands on Aram here.
                normalized.contains("ARAM") || normalized.contains("HOWLING") || normalized.contains("ARURF") -> Aram
                else -> Unknown
            }
        }
    }
}
