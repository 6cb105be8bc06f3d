/*
 * Uses a run of items against one opponent and checks the counters and item events in the single
 * saved fight. A golden apple eaten before any fight must not count; the wind charge opens the
 * fight, and the split key at the end saves it. Potion events carry the player's health and the
 * opponent's distance, plus tags for panic and overheal throws. Held bows and spears are set with
 * using steps and then released, so that charge and draw times are recorded.
 */
package com.solvovan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solvovan.model.CombatEventType;
import com.solvovan.model.FightMetrics;
import com.solvovan.model.FightRecord;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 4: using items, through the mod's item-use handler. */
class ItemUseTest {
    @TempDir
    Path dir;

    @Test
    void pvpItemsOpenAFightAndEachItemIsCounted() throws Exception {
        StandInGame game = new StandInGame(dir);
        // Rival stands 3 blocks from the player, which is the distance the potion details and the
        // riskyClosePots count below expect.
        game.play("spawn Rival 3 64 0",
                "give main golden_apple", "use",                              // no fight yet: nothing recorded
                "give main wind_charge", "use",                               // opens a fight against Rival
                "set me health 5", "give main splash_potion 1 instant_health", "use",
                "set me health 20", "give main splash_potion 1 strength,speed", "use",
                "give main splash_potion 1 poison", "use", "give main splash_potion 1 regeneration", "use",
                "give main golden_apple", "use", "give main enchanted_golden_apple", "use",
                "give main experience_bottle", "use", "give main ender_pearl", "use",
                "give main crossbow", "use", "give main lava_bucket", "use",
                "give main netherite_spear", "use", "set me using netherite_spear", "tick", "set me using none",
                "set me using bow", "tick 4", "set me using none", "tick",
                "key '", "tick");

        List<FightRecord> saved = game.matches();
        assertEquals(1, saved.size());
        FightRecord fight = saved.get(0);
        FightMetrics m = fight.metrics;
        assertEquals("Engaged Rival [Duel]", fight.events.get(0).detail);
        assertEquals(1, m.windChargesUsed);
        // Four splash potions are thrown: instant health, strength with speed, poison and
        // regeneration.
        assertEquals(4, m.potionsThrown);
        // Regeneration is reported as a second Splash Heal, thrown at 20 HP, so it is the overheal
        // throw, while the instant health thrown at 5 HP is the panic throw.
        assertEquals(2, m.healPotsThrown);
        assertEquals(1, m.overhealPots);
        assertEquals(1, m.buffPotsThrown);
        assertEquals(1, m.panicPots);
        assertEquals(2, m.riskyClosePots, "both heal pots were thrown 3 blocks from Rival");
        assertEquals(2, m.gapplesEaten, "the apple eaten before the fight is not counted");
        assertEquals(1, m.xpBottlesThrown);
        assertEquals(1, m.pearlsThrown);
        assertEquals(1, m.bucketsUsed);
        assertEquals(1, m.spearCharges);
        assertEquals(2, m.projectilesFired, "the crossbow shot and the released bow");
        // The bow is held in use for four ticks before release, which gives a draw time to
        // average.
        assertNotNull(m.avgBowDrawMs);
        List<String> pots = MeleeRecordingTest.details(fight, CombatEventType.POTION);
        // Potion events are listed in throw order, so index 0 is the throw made at 5 HP and index
        // 3 is the regeneration.
        assertTrue(pots.get(0).startsWith("Splash Heal @ 5.0 HP (opp 3.0b) [panic pot <3 hearts]"), pots.toString());
        assertTrue(pots.get(1).startsWith("Splash Strength+Speed @ 20.0 HP"), pots.toString());
        assertTrue(pots.get(2).startsWith("Splash Debuff"), pots.toString());
        assertTrue(pots.get(3).startsWith("Splash Heal @ 20.0 HP (opp 3.0b) [overheal >7.5 hearts]"), pots.toString());
        assertEquals(List.of("Golden Apple @ 20.0 HP", "Enchanted Gapple @ 20.0 HP"), MeleeRecordingTest.details(fight, CombatEventType.GAPPLE));
        assertEquals(List.of("lava bucket used"), MeleeRecordingTest.details(fight, CombatEventType.BUCKET));
    }
}
