/*
 * Places crystals, obsidian, an anchor, a web, water, a rail and carts against one opponent,
 * removes the crystal and a cart by entity id, and checks the counts and average delays in the
 * saved fight. Obsidian placed before the fight must not count. A totem put in the offhand about
 * 0.7 seconds after the player's status step must count as a slow restock. The split key at the
 * end saves the fight.
 */
package com.solvovan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solvovan.model.CombatEventType;
import com.solvovan.model.FightMetrics;
import com.solvovan.model.FightRecord;
import com.solvovan.model.PvPMode;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 5: placements, explosives that vanish nearby, the timing chains and totem restocks. */
class PlacementTest {
    @TempDir
    Path dir;

    @Test
    void placementsDetonationsAndTimingChains() throws Exception {
        StandInGame game = new StandInGame(dir);
        // Entity ids: the player is 1, Rival 2, then the crystal 3 and the cart 4.
        game.play("spawn Rival 4 64 0", "give 2 end_crystal 16",
                "give main obsidian", "place",                                 // not a PvP placement: no fight yet
                "give main end_crystal", "place",                              // opens the fight
                "give main obsidian", "place", "give main end_crystal", "place",
                "crystal 1 64 1", "tick 2", "remove 3", "tick",
                "give main respawn_anchor", "place", "give main cobweb", "place", "give main water_bucket", "place",
                "give main rail", "place", "give main tnt_minecart", "place", "cart 1 64 -1", "tick",
                "set me using bow", "tick 3", "set me using none", "tick", "remove 4", "tick",
                "give main tnt_minecart", "place", "wait 2", "tick",           // never fired at: unignited
                "status me 35", "tick 2", "wait 0.7", "give offhand totem_of_undying", "tick",
                "key '", "tick");

        FightRecord fight = game.matches().get(0);
        FightMetrics m = fight.metrics;
        // The first crystal opens the fight and is counted, and the second follows the fight's
        // obsidian.
        assertEquals(2, m.crystalsPlaced);
        assertEquals(1, m.obsidianPlaced, "only the obsidian placed during the fight");
        // The obsidian placed just before the second crystal gives the one obsidian-to-crystal
        // delay averaged here.
        assertNotNull(m.avgObbyToCrystalMs);
        // Crystal entity 3, spawned beside the player and removed two ticks later, is the one
        // detonation.
        assertEquals(1, m.crystalsDetonated);
        assertNotNull(m.avgCrystalToPopMs);
        assertEquals(1, m.anchorsDetonated);
        assertEquals(1, m.cobwebsPlaced);
        assertEquals(1, m.bucketsUsed);
        assertEquals(1, m.railsPlaced);
        // Two carts are placed. Cart 4 is shot at with the bow and then removed, so it counts as
        // detonated; the second cart, left for two seconds with no bow shot, counts as unignited.
        assertEquals(2, m.tntCartsPlaced);
        assertNotNull(m.avgRailToCartMs);
        assertNotNull(m.avgCartToBowMs);
        assertEquals(1, m.tntCartsDetonated);
        assertEquals(1, m.unignitedCarts);
        assertEquals(1, m.slowTotemRestocks);
        // The totem arrives after two ticks plus a 0.7-second wait, so the measured restock time
        // must exceed 600 ms.
        assertTrue(m.avgTotemRestockMs > 600, String.valueOf(m.avgTotemRestockMs));
        assertEquals(PvPMode.CART_HT, fight.mode, "carts with crystals in the kit");
        assertEquals(1, MeleeRecordingTest.details(fight, CombatEventType.CRYSTAL_DETONATE).size());
    }
}
