package com.solsario.shared.core.engine.role

/**
 * Holds objective timing offsets (in seconds from game start).
 */
data class ObjectiveTimings(
    // --- Dragon ---
    val dragonFirstSpawn: Double = 300.0,       // 5:00
    val dragonRespawn: Double = 300.0,           // 5:00
    val dragonsForSoul: Int = 4,
    val maxDragonsTotal: Int = 7,

    // --- Void Grubs ---
    /**
     * Voidgrubs first spawn at 8:00.
     * Despawn at 14:45 (885s).
     */
    val voidgrubFirstSpawn: Double = 480.0,      // 8:00
    val voidgrubRespawn: Double = -1.0,          // no fixed respawn
    val voidgrubDespawn: Double = 885.0,         // 14:45

    // --- Rift Herald ---
    /** Spawns at 15:00, despawns at 19:45. Not present in Swiftplay. */
    val heraldSpawn: Double = 900.0,             // 15:00
    val heraldDespawn: Double = 1185.0,          // 19:45

    // --- Baron Nashor ---
    val baronFirstSpawn: Double = 1200.0,        // 20:00
    val baronRespawn: Double = 360.0,            // 6:00 after death

    // --- Elder Dragon ---
    /**
     * Classic: available after a Soul is taken,
     * then a spawn delay after the last dragon kill.
     * Swiftplay: spawns at a fixed time.
     */
    val elderCondition: String = "AFTER_SOUL",    // "AFTER_SOUL" | "FIXED_TIME"
    val elderFixedTime: Double = -1.0,            // only for Swiftplay
    val elderSpawnDelay: Double = 300.0,          // 5:00 post-kill
    val elderRespawnAfterKill: Double = 360.0,    // 6:00

    // --- Scuttle Crab ---
    val scuttleFirstSpawn: Double = 175.0,        // 2:55
    val scuttleRespawn: Double = 150.0,           // 2:30 after kill

    // --- Alert warning ---
    /** Fire alert X seconds before predicted spawn */
    val alertWindowSeconds: Double = 40.0,

    // --- Turrets & Inhibitors ---
    val inhibitorRespawn: Double = 300.0,     // 5:00
    val nexusTurretRespawn: Double = 180.0,   // 3:00
) {
    /**
     * Whether Void Grubs are present in this mode (negative spawn time means absent).
     */
    val hasVoidgrubs: Boolean get() = voidgrubFirstSpawn >= 0.0

    /**
     * Whether Rift Herald is present in this mode (negative spawn time means absent).
     */
    val hasHerald: Boolean get() = heraldSpawn >= 0.0

    /**
     * Whether Elder requires a fixed game time instead of after-soul condition.
     */
    val isElderFixed: Boolean get() = elderCondition == "FIXED_TIME"

    /**
     * Both presets are shared immutable instances, so callers can compare against them or hand
     * them out without copying. A value of -1.0 marks a timer as absent: hasVoidgrubs and
     * hasHerald read a negative spawn time as "not in this mode". The elder delay and respawn
     * fields are -1.0 in SWIFTPLAY because isElderFixed routes Elder timing through elderFixedTime
     * instead.
     */
    companion object {
        /** Classic 5v5 - standard Summoner's Rift timings */
        val CLASSIC = ObjectiveTimings()

        /**
         * Swiftplay - fewer objectives.
         * No Grubs, no Herald. Elder fixed at 15:00. Baron spawns at 12:00.
         */
        val SWIFTPLAY = ObjectiveTimings(
            dragonFirstSpawn = 300.0,
            dragonRespawn = 300.0,
            dragonsForSoul = 2,             // Swiftplay: only 2 drakes needed for Soul
            maxDragonsTotal = 2,            // Swiftplay: only 2 dragons
            voidgrubFirstSpawn = -1.0,      // Not in Swiftplay
            voidgrubRespawn = -1.0,
            voidgrubDespawn = -1.0,
            heraldSpawn = -1.0,             // Not in Swiftplay
            heraldDespawn = -1.0,
            baronFirstSpawn = 720.0,        // 12:00
            baronRespawn = 360.0,
            elderCondition = "FIXED_TIME",
            elderFixedTime = 900.0,         // 15:00
            elderSpawnDelay = -1.0,
            elderRespawnAfterKill = -1.0,
            scuttleFirstSpawn = 175.0,
            scuttleRespawn = 150.0,
            alertWindowSeconds = 40.0,
        )

        /** Get timings based on game mode string. */
        fun forMode(gameMode: String?): ObjectiveTimings = when {
            // A null mode makes the safe-call chain yield null, which is not == true, so it falls
            // to CLASSIC, as do empty or unrecognized strings. Matching is by case-insensitive
            // substring, so any mode name containing one of these markers anywhere, such as
            // "swiftplay_ranked", gets SWIFTPLAY.
            gameMode?.uppercase()?.let { it.contains("SWIFT") || it.contains("CHERRY") || it.contains("QUICK") } == true ->
                SWIFTPLAY
            else -> CLASSIC
        }
    }
}
