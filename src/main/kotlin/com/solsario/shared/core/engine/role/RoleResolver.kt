/*
 * Maps a PlayerDto to one of the role strings TOP, JUNGLE, MID, ADC, SUPPORT or FILL. resolve
 * trusts a normalised API position first, then Smite, then the spell combination, and only in the
 * practice tool falls back to the static champion table, where JUNGLE entries are swapped for
 * their secondary role. resolveEnemyRole starts from the API position and overrides it only when
 * the champion's flex-role set does not contain it. Every lookup reads read-only maps held by the
 * object, so calls share no changing state and need no particular order. Champion names are
 * matched exactly first, then case-insensitively after stripping apostrophes, spaces and dots.
 */
package com.solsario.shared.core.engine.role

import com.solsario.shared.datamodels.riot.PlayerDto

/**
 * Standardisierte Role Detection mit Role-Dictionary und Spell-Fallback.
 *
 * Priorität:
 * 1. API-Position (TOP, JUNGLE, MIDDLE, BOTTOM, UTILITY)
 * 2. Summoner-Spell-Fallback (Smite → Jungle, sonst Spell-Kombination)
 * 3. Role-Dictionary (champion → role), nur im Practice-Tool
 * 4. FILL (nur wenn alles fehlschlägt)
 */
object RoleResolver {

    // ── Role-Dictionary für bekannte Champions ─────────────────────────
    // Wird als Fallback benutzt wenn die Riot-API "position" fehlt.
    private val championRoles: Map<String, String> = mapOf(
        // JUNGLE
        "Amumu" to "JUNGLE", "Belveth" to "JUNGLE", "Briar" to "JUNGLE",
        "Diana" to "JUNGLE",
        "Ekko" to "JUNGLE", "Elise" to "JUNGLE", "Evelynn" to "JUNGLE",
        "Fiddlesticks" to "JUNGLE",
        "Gragas" to "JUNGLE", "Graves" to "JUNGLE", "Gwen" to "JUNGLE",
        "Hecarim" to "JUNGLE",
        "Ivern" to "JUNGLE",
        "JarvanIV" to "JUNGLE", "Jax" to "JUNGLE",
        "Kayn" to "JUNGLE", "Khazix" to "JUNGLE", "Kindred" to "JUNGLE",
        "LeeSin" to "JUNGLE", "Lillia" to "JUNGLE",
        "MasterYi" to "JUNGLE",
        "Nidalee" to "JUNGLE", "Nocturne" to "JUNGLE", "Nunu" to "JUNGLE",
        "Pantheon" to "JUNGLE",
        "Rammus" to "JUNGLE", "RekSai" to "JUNGLE", "Rengar" to "JUNGLE",
        "Sejuani" to "JUNGLE", "Shaco" to "JUNGLE", "Shyvana" to "JUNGLE",
        "Skarner" to "JUNGLE",
        "Taliyah" to "JUNGLE", "Trundle" to "JUNGLE",
        "Udyr" to "JUNGLE",
        "Vi" to "JUNGLE", "Viego" to "JUNGLE", "Volibear" to "JUNGLE",
        "Warwick" to "JUNGLE",
        "Wukong" to "JUNGLE",
        "XinZhao" to "JUNGLE",
        "Zac" to "JUNGLE",
        "Nautilus" to "JUNGLE",
        "Poppy" to "JUNGLE",
        // TOP
        "Aatrox" to "TOP", "Camille" to "TOP", "Cho'Gath" to "TOP",
        "Darius" to "TOP", "DrMundo" to "TOP",
        "Fiora" to "TOP",
        "Gangplank" to "TOP", "Garen" to "TOP", "Gnar" to "TOP",
        "Illaoi" to "TOP", "Irelia" to "TOP",
        "Jayce" to "TOP",
        "Kennen" to "TOP", "Kled" to "TOP",
        "Malphite" to "TOP", "Maokai" to "TOP", "Mordekaiser" to "TOP",
        "Nasus" to "TOP",
        "Olaf" to "TOP", "Ornn" to "TOP",
        "Quinn" to "TOP",
        "Renekton" to "TOP", "Riven" to "TOP", "Rumble" to "TOP",
        "Sett" to "TOP", "Singed" to "TOP", "Sion" to "TOP",
        "Teemo" to "TOP", "Tryndamere" to "TOP",
        "Urgot" to "TOP",
        "Vladimir" to "TOP",
        "Yasuo" to "TOP", "Yone" to "TOP", "Yorick" to "TOP",
        "Ksante" to "TOP",
        "Ambessa" to "TOP",
        "Heimerdinger" to "TOP",
        // MID
        "Ahri" to "MID", "Akali" to "MID", "Akshan" to "MID",
        "Anivia" to "MID", "Annie" to "MID", "Aurelion Sol" to "MID",
        "Azir" to "MID",
        "Brand" to "MID",
        "Cassiopeia" to "MID", "Corki" to "MID",
        "Fizz" to "MID",
        "Galio" to "MID",
        "Kassadin" to "MID", "Katarina" to "MID",
        "LeBlanc" to "MID", "Lissandra" to "MID", "Lux" to "MID",
        "Malzahar" to "MID",
        "Naafiri" to "MID",
        "Orianna" to "MID",
        "Qiyana" to "MID",
        "Ryze" to "MID",
        "Seraphine" to "MID", "Swain" to "MID", "Syndra" to "MID",
        "Talon" to "MID", "TwistedFate" to "MID",
        "Veigar" to "MID", "Vex" to "MID", "Viktor" to "MID",
        "Xerath" to "MID",
        "Zed" to "MID", "Zoe" to "MID", "Zyra" to "MID",
        "Hwei" to "MID",
        "Smolder" to "MID",
        // ADC
        "Aphelios" to "ADC", "Ashe" to "ADC", "Caitlyn" to "ADC",
        "Draven" to "ADC", "Ezreal" to "ADC",
        "Jhin" to "ADC", "Jinx" to "ADC",
        "Kaisa" to "ADC", "Kalista" to "ADC", "KogMaw" to "ADC",
        "Lucian" to "ADC", "MissFortune" to "ADC",
        "Nilah" to "ADC",
        "Samira" to "ADC", "Sivir" to "ADC",
        "Tristana" to "ADC",
        "Twitch" to "ADC",
        "Varus" to "ADC", "Vayne" to "ADC",
        "Xayah" to "ADC",
        "Zeri" to "ADC",
        // SUPPORT
        "Alistar" to "SUPPORT", "Bard" to "SUPPORT", "Blitzcrank" to "SUPPORT",
        "Braum" to "SUPPORT",
        "Janna" to "SUPPORT",
        "Karma" to "SUPPORT",
        "Leona" to "SUPPORT", "Lulu" to "SUPPORT",
        "Morgana" to "SUPPORT",
        "Nami" to "SUPPORT",
        "Pyke" to "SUPPORT",
        "Rakan" to "SUPPORT", "Renata Glasc" to "SUPPORT",
        "Senna" to "SUPPORT", "Sona" to "SUPPORT", "Soraka" to "SUPPORT",
        "Tahm Kench" to "SUPPORT",
        "Taric" to "SUPPORT", "Thresh" to "SUPPORT",
        "Vel'Koz" to "SUPPORT",
        "Yuumi" to "SUPPORT",
        "Zilean" to "SUPPORT",
        "Milio" to "SUPPORT",
        "Rell" to "SUPPORT",
    )

    // ── Champions die in API als JUNGLE, aber meistens am Rand sind ─────
    // ᐳ Als Fallback TOP oder SUPPORT statt JUNGLE (wenn kein Jglger-Spell)
    private val championSecondaryRoles: Map<String, String> = mapOf(
        "Gragas" to "TOP",       // Tank — oft Top
        "Gwen" to "TOP",         // Bruiser Side
        "Jax" to "TOP",          // Top meist
        "Nautilus" to "SUPPORT", // Tank Support
        "Pantheon" to "TOP",     // Anti-Tank Bruiser
        "Poppy" to "TOP",        // Tank Bruiser
        "Trundle" to "TOP",      // Bruiser / Sustain
        "Udyr" to "TOP",         // Bruiser
        "Volibear" to "TOP",     // Juggernaut
        "Warwick" to "TOP",      // Bruiser / Initiator
        "Wukong" to "TOP",       // Bruiser
        "Zac" to "TOP",          // Tank Bruiser
    )

    // ── Champions mit mehreren möglichen Rollen ─────────────────────────
    // ᐳ Wenn die API eine Rolle sagt, aber sie im Battle als eine andere
    //   gespielt wird → Role-Fix nutzen.
    private val championFlexRoles: Map<String, Set<String>> = mapOf(
        "Gragas" to setOf("JUNGLE", "TOP"),
        "Gwen" to setOf("JUNGLE", "TOP"),
        "Jax" to setOf("JUNGLE", "TOP"),
        "Nautilus" to setOf("JUNGLE", "SUPPORT"),
        "Pantheon" to setOf("JUNGLE", "SUPPORT"),
        "Poppy" to setOf("JUNGLE", "TOP"),
        "Trundle" to setOf("JUNGLE", "TOP"),
        "Udyr" to setOf("JUNGLE", "TOP"),
        "Volibear" to setOf("JUNGLE", "TOP"),
        "Warwick" to setOf("JUNGLE", "TOP"),
        "Wukong" to setOf("JUNGLE", "TOP"),
        "Zac" to setOf("JUNGLE", "SUPPORT"),
        "Diana" to setOf("JUNGLE", "MID"),
        "Ekko" to setOf("JUNGLE", "MID"),
        "Karthus" to setOf("JUNGLE", "MID"),
        "Lillia" to setOf("JUNGLE", "TOP"),
        "Talon" to setOf("MID", "JUNGLE"),
        "Graves" to setOf("JUNGLE", "TOP"),
        "LeeSin" to setOf("JUNGLE", "TOP"),
        "JarvanIV" to setOf("JUNGLE", "TOP"),
        "XinZhao" to setOf("JUNGLE", "TOP"),
        "Vi" to setOf("JUNGLE", "TOP"),
        "Shaco" to setOf("JUNGLE", "SUPPORT"),
        "Teemo" to setOf("TOP", "SUPPORT"),
        "Vladimir" to setOf("MID", "TOP"),
        "Yasuo" to setOf("MID", "TOP"),
        "Yone" to setOf("MID", "TOP"),
        "Irelia" to setOf("TOP", "MID"),
        "Akali" to setOf("MID", "TOP"),
        "Sett" to setOf("TOP", "SUPPORT"),
        "Galio" to setOf("MID", "SUPPORT"),
        "Swain" to setOf("SUPPORT", "MID"),
        "Seraphine" to setOf("SUPPORT", "MID"),
        "Lux" to setOf("MID", "SUPPORT"),
        "Neeko" to setOf("MID", "SUPPORT"),
        "Zyra" to setOf("SUPPORT", "MID"),
        "Brand" to setOf("MID", "SUPPORT"),
        "Vel'Koz" to setOf("MID", "SUPPORT"),
        "Xerath" to setOf("MID", "SUPPORT"),
        "Tahm Kench" to setOf("SUPPORT", "TOP"),
        "Maokai" to setOf("TOP", "SUPPORT"),
        "Tristana" to setOf("ADC", "MID"),
        "KogMaw" to setOf("ADC", "MID"),
        "Corki" to setOf("MID", "ADC"),
        "Ezreal" to setOf("ADC", "MID"),
        "Kaisa" to setOf("ADC", "MID"),
        "Sion" to setOf("TOP", "SUPPORT"),
        "Ornn" to setOf("TOP", "SUPPORT"),
        "Cho'Gath" to setOf("TOP", "SUPPORT"),
        "Camille" to setOf("TOP", "JUNGLE"),
        "Shen" to setOf("TOP", "SUPPORT"),
        "Pyke" to setOf("SUPPORT", "MID"),
        "Ashe" to setOf("ADC", "SUPPORT"),
        "MissFortune" to setOf("ADC", "SUPPORT"),
        "Karma" to setOf("SUPPORT", "MID"),
        "Morgana" to setOf("SUPPORT", "MID"),
        "Jhin" to setOf("ADC", "MID"),
    )

    /** Löst spezifisch wenn API gelogen hat und Summoner Spells helfen */
    fun resolveEnemyRole(player: PlayerDto): String? {
        // Without a recognisable API position there is nothing to check against, so the result is
        // null rather than FILL; resolve is the entry point that produces a role in that case.
        val apiPosition = normalizePosition(player.position) ?: return null
        // A null or whitespace-only champion name becomes empty here, so the flex check is skipped
        // and the API position stands.
        val championName = player.championName?.trim().orEmpty()
        if (championName.isEmpty()) return apiPosition

        // The flex sets use the same normalised spellings (MID, ADC, SUPPORT) that
        // normalizePosition returns, which is what makes the membership test below comparable.
        val flexRoles = findFlexRoles(championName)
        // Example: Jax with API "MIDDLE" gives "MID", which is not in {JUNGLE, TOP}, so the spells
        // decide; Jax with API "TOP" skips this block and keeps TOP. Champions without a flex
        // entry always keep their API position.
        if (flexRoles != null && apiPosition !in flexRoles) {
            // API sagt etwas komisches — überprüfe Summoner Spells
            val s1 = player.summonerSpells?.summonerSpellOne?.displayName.orEmpty()
            // Missing spell data becomes an empty display name, which is passed on to
            // SummonerSpell.fromDisplayName like any other name.
            val s2 = player.summonerSpells?.summonerSpellTwo?.displayName.orEmpty()

            // Jungle mit Smite bleibt Jungle
            if (SummonerSpell.fromDisplayName(s1) == SummonerSpell.SMITE ||
                SummonerSpell.fromDisplayName(s2) == SummonerSpell.SMITE
            ) {
                // Smite is tested before resolveRoleFromSpells because that method has no Smite
                // case and would otherwise fall through to FILL or another role.
                return "JUNGLE"
            }
            // Sonst: Spells referenzieren
            val spellRole = resolveRoleFromSpells(s1, s2)
            // flexRoles.first() relies on setOf keeping insertion order, so the first listed role
            // is the default. Example: Jax with Flash and Ignite yields FILL from the spells, so
            // JUNGLE is returned; with Teleport and Flash it yields TOP.
            return if (spellRole != "FILL") spellRole else flexRoles.first()
        }

        // Reached when the champion has no flex set or the API position is one of its listed
        // roles.
        return apiPosition
    }

    /** Sucht Flex-Roles exakt, sonst via normalisiertem Fuzzy-Match (entfernt Apostrophe, Leerzeichen, Punkte) */
    private fun findFlexRoles(championName: String): Set<String>? {
        // The exact lookup is the cheap path; the linear scan below runs only on a miss.
        championFlexRoles[championName]?.let { return it }
        // Normalisation removes apostrophes, spaces and dots on both sides, and the comparison
        // ignores case, so "velkoz" or "VelKoz" finds the "Vel'Koz" entry and "TahmKench" finds
        // "Tahm Kench".
        val normalized = championName.replace("'", "").replace(" ", "").replace(".", "")
        // Returns the first entry whose normalised key matches, or null when the champion has no
        // flex entry.
        return championFlexRoles.entries
            .firstOrNull { (key, _) ->
                key.replace("'", "").replace(" ", "").replace(".", "")
                    .equals(normalized, ignoreCase = true)
            }?.value
    }

    /**
     * Löst die Rolle eines Spielers auf.
     *
     * @param player Der Spieler aus der Riot-API oder Team-Analyse.
     * @param gameMode Optionaler GameMode-String (z. B. "PRACTICETOOL")
     *   ᐳ Im Practice-Tool wird ohne API-Position und ohne eindeutige Spells die Champion-Role genutzt.
     */
    fun resolve(player: PlayerDto, gameMode: String? = null): String {
        // 1. Echte API-Position
        val apiPosition = normalizePosition(player.position)
        // An API position always wins, even in the practice tool; the spell and champion fallbacks
        // below only run when it is absent or unrecognised.
        if (apiPosition != null) return apiPosition

        // Null spell objects or names turn into empty strings, so the checks below always receive
        // a non-null value.
        val s1 = player.summonerSpells?.summonerSpellOne?.displayName.orEmpty()
        val s2 = player.summonerSpells?.summonerSpellTwo?.displayName.orEmpty()

        // 2. Jungler-Spell-Check (hat Vorrang)
        if (SummonerSpell.fromDisplayName(s1) == SummonerSpell.SMITE ||
            SummonerSpell.fromDisplayName(s2) == SummonerSpell.SMITE
        ) {
            // Smite settles the role on its own, whatever the other spell is.
            return "JUNGLE"
        }

        // 3. Spieler-Spell-Role + Practice-Tool-Fallback
        val spellRole = resolveRoleFromSpells(s1, s2)
        // Underscores are removed after uppercasing, so "PRACTICETOOL", "practicetool" and
        // "Practice_Tool" all count, while a null gameMode is never the practice tool.
        val isPracticeTool = gameMode?.uppercase()?.replace("_", "") == "PRACTICETOOL"
        // The champion table is consulted only when the spells were inconclusive; a clear spell
        // role is kept even in the practice tool.
        if (isPracticeTool && spellRole == "FILL") {
            val championRole = resolveRoleFromChampion(player.championName)
            // A null from the champion lookup (unknown name, or a jungler with no secondary role)
            // leaves the FILL result in place.
            if (championRole != null) return championRole
        }
        // Outside the practice tool this is the final answer, so spell combinations that fit no
        // rule come back as FILL.
        return spellRole
    }

    /**
     * The five flags are each checked on both slots, so the order of the two spells does not
     * matter.
     */
    private fun resolveRoleFromSpells(s1: String, s2: String): String {
        val sp1 = SummonerSpell.fromDisplayName(s1)
        val sp2 = SummonerSpell.fromDisplayName(s2)
        val hasExhaust = sp1 == SummonerSpell.EXHAUST || sp2 == SummonerSpell.EXHAUST
        val hasHeal = sp1 == SummonerSpell.HEAL || sp2 == SummonerSpell.HEAL
        val hasBarrier = sp1 == SummonerSpell.BARRIER || sp2 == SummonerSpell.BARRIER
        val hasTeleport = sp1 == SummonerSpell.TELEPORT || sp2 == SummonerSpell.TELEPORT
        val hasIgnite = sp1 == SummonerSpell.IGNITE || sp2 == SummonerSpell.IGNITE
        val result = when {
            // Exhaust is checked first and wins outright: Exhaust plus Ignite still gives SUPPORT.
            hasExhaust -> "SUPPORT"
            // Ignite vetoes each of the Heal, Barrier and Teleport rules. Example: Heal plus
            // Ignite fails this line and the next, cannot match the Teleport rule, and ends as
            // FILL.
            hasHeal && !hasIgnite -> "ADC"
            hasBarrier && !hasIgnite -> "ADC"
            // Teleport with Flash gives TOP, but Teleport with Ignite gives FILL, as does Flash
            // with Flash or two empty names.
            hasTeleport && !hasIgnite -> "TOP"
            else -> "FILL"
        }

        return result
    }

    /** Fallback: Champion-basierte Role-Inferenz für Practice-Tool ohne Position */
    private fun resolveRoleFromChampion(championName: String?): String? {
        // Null, empty and whitespace-only names give null, so the caller keeps its FILL.
        val name = championName?.trim().orEmpty()
        if (name.isEmpty()) return null
        // A JUNGLE hit returns the secondary role, or null when the champion has none. Example:
        // "Jax" gives TOP, while "LeeSin" has no secondary entry and gives null, so resolve ends
        // with FILL.
        championRoles[name]?.let {
            // Champions die als JUNGLE gehen, aber oft am Rand spielbar sind:
            // Bei JUNGLE: Sekundärrolle liefern (kein Smite gefunden).
            if (it == "JUNGLE") return championSecondaryRoles[name]
            // Non-jungle roles are returned unchanged, such as MID for "Ahri".
            return it
        }
        // Trimmed/Normalized fallback
        val normalized = name.replace("'", "").replace(" ", "").replace(".", "")
        // Same loose matching as findFlexRoles: "ChoGath" or "chogath" finds "Cho'Gath" and gives
        // TOP.
        val match = championRoles.entries
            .firstOrNull { (key, _) ->
                key.replace("'", "").replace(" ", "").replace(".", "")
                    .equals(normalized, ignoreCase = true)
            }?.value
        if (match != null) {
            // The secondary-role map is keyed by the canonical spelling, so a loose match on a
            // jungle champion has to recover the real key before it can look up the secondary
            // role.
            if (match == "JUNGLE") {
                // Repeats the same scan to get the matching key. Example: "warwick" matches
                // "Warwick", whose secondary role is TOP, while "xinzhao" matches "XinZhao", which
                // has no secondary entry, so the result is null.
                val key = championRoles.entries.firstOrNull { (k, _) ->
                    k.replace("'", "").replace(" ", "").replace(".", "")
                        .equals(normalized, ignoreCase = true)
                }?.key
                // A JUNGLE match can yield null here, never JUNGLE; this path has no Smite, so
                // JUNGLE is avoided.
                return key?.let { championSecondaryRoles[it] }
            }
            // A loose match on a non-jungle role is returned as it is.
            return match
        }
        // Names missing from the role table give null; for example "Karthus" appears only in the
        // flex map and is not found here.
        return null
    }

    /** Konvertiert die Riot-API Position in ein standardisiertes Format */
    internal fun normalizePosition(position: String?): String? {
        // Input is uppercased and then trimmed, so " middle " gives MID, and BOTTOM, CARRY or ADC
        // all give ADC. Null, empty or any other value gives null, which callers treat as "no API
        // position".
        return when (position?.uppercase()?.trim()) {
            "TOP" -> "TOP"
            "JUNGLE" -> "JUNGLE"
            "MID", "MIDDLE" -> "MID"
            "BOTTOM", "ADC", "CARRY" -> "ADC"
            "UTILITY", "SUPPORT", "SUP" -> "SUPPORT"
            else -> null
        }
    }
}
