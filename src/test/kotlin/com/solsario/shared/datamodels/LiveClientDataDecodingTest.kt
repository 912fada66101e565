/*
 * Decodes a saved Live Client page into LiveClientDataDto and checks the helpers that find the
 * active player and read event types from it. One decoded object is shared by all tests, and the
 * tests copy players with riotId removed to cover the name-only match.
 */
package com.solsario.shared.datamodels

import com.solsario.shared.datamodels.match.MatchType
import com.solsario.shared.datamodels.riot.LiveClientDataDto
import com.solsario.shared.datamodels.riot.TowerTier
import com.solsario.shared.datamodels.riot.getIdentity
import com.solsario.shared.datamodels.riot.matchesActivePlayer
import kotlinx.serialization.json.Json
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class LiveClientDataDecodingTest {
    /**
     * Keys in the Live Client page that the DTOs do not declare are skipped instead of failing the
     * decode.
     */
    private val json = Json { ignoreUnknownKeys = true }
    private val data = json.decodeFromString<LiveClientDataDto>(
        javaClass.getResource("/allgamedata.json")!!.readText()
    )

    @Test
    fun `active player is found among all players by Riot ID`() {
        // single also proves that exactly one of the players matches the active player.
        val me = data.allPlayers.single { matchesActivePlayer(it, data.activePlayer) }
        assertEquals("Garen", me.championName)
        assertEquals("Lumen#LAN", me.getIdentity())
        assertEquals(listOf(3078, 1001), me.items.mapNotNull { it.itemID })
        assertEquals("Smite", data.allPlayers[1].summonerSpells?.summonerSpellOne?.displayName)
        assertEquals(71, me.scores?.creepScore)
        assertEquals(712.5, data.gameData?.gameTime)
        assertEquals(MatchType.Classic, MatchType.fromGameMode(data.gameData?.gameMode))
    }

    @Test
    fun `a player without Riot ID matches by summoner name only`() {
        // With riotId removed on both sides, matching falls back to the summoner name: player 0
        // shares the active player's name and player 3 does not, and a null active player never
        // matches.
        val active = data.activePlayer!!.copy(riotId = null)
        assertTrue(data.allPlayers[0].copy(riotId = null).matchesActivePlayer(active))
        assertFalse(data.allPlayers[3].copy(riotId = null).matchesActivePlayer(active))
        assertFalse(data.allPlayers[0].matchesActivePlayer(null))
    }

    @Test
    fun `event helpers read Riot's event names`() {
        val events = data.events?.events.orEmpty()
        assertEquals(2, events.count { it.isTurretKilled() })
        assertEquals(1, events.count { it.isNexusTurretKill() })
        // The two turret kills read as the inhibitor tier and the nexus tier in event order, and
        // only the nexus one counts as a nexus turret kill.
        assertEquals(listOf(TowerTier.INHIBITOR, TowerTier.NEXUS), events.filter { it.isTurretKilled() }.map { it.towerTier() })
        assertTrue(events.single { it.isDragonKill() }.isElementalDragonKill())
        assertEquals(listOf("Brisa"), events.filter { it.isVoidgrubKill() }.map { it.killerName })
        assertEquals(1, events.count { it.isInhibKilled() })
        assertEquals(listOf("Lumen"), events[2].assisters)
    }
}
