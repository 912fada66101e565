package com.solsario.shared.core.region

interface RiotRegionDetector {
    /**
     * Detects the Riot region (shard code) for the currently logged-in League client,
     * e.g. "LA1", "BR1", "NA1".
     */
    suspend fun detectRegion(): Result<String>

    /**
     * Returns the current summoner identity.
     */
    suspend fun detectCurrentSummoner(): Result<String>


    @Deprecated(
        message = "Use backend /v1/about endpoint for authoritative supported regions",
        replaceWith = ReplaceWith("defaultSupportedRegions()")
    )
    /**
     * Returns the same set as defaultSupportedRegions.
     */
    fun supportedRegions(): Set<String> = defaultSupportedRegions()

    /**
     * Default supported region codes.
     */
    fun defaultSupportedRegions(): Set<String> = setOf("LA1", "LA2")

    /**
     * Returns a human-readable region name for the given region code.
     */
    fun regionDisplayName(code: String): String {
        // Lookup is case-sensitive, unlike regionToLocale, so "la1" is not found and comes back
        // unchanged as its own label.
        return regionNames[code] ?: code
    }

    /**
     * Maps a Riot region code to a locale string (e.g., "pt_BR", "es_MX").
     */
    fun regionToLocale(regionCode: String): String {
        // Uppercasing lets "br1" and "BR1" match alike; every code except BR1, including unknown
        // ones, yields "es_MX".
        val normalizedCode = regionCode.uppercase()
        return when (normalizedCode) {
            "BR1" -> "pt_BR"
            "LA1", "LA2" -> "es_MX"
            // Default to Spanish for other regions
            else -> "es_MX"
        }
    }

    /**
     * Shared by every implementation; regionNames covers more codes than defaultSupportedRegions
     * returns.
     */
    companion object RegionData {
        val regionNames = mapOf(
            "BR1" to "Brazil",
            "EUN1" to "Europe Nordic & East",
            "EUW1" to "Europe West",
            "JP1" to "Japan",
            "KR" to "Korea",
            "LA1" to "LAN",
            "LA2" to "LAS",
            "NA1" to "North America",
            "OC1" to "Oceania",
            "PH2" to "Philippines",
            "RU" to "Russia",
            "SG2" to "Singapore",
            "TH2" to "Thailand",
            "TR1" to "Turkey",
            "TW2" to "Taiwan",
            "VN2" to "Vietnam"
        )
    }
}
