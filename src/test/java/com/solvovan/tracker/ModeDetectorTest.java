/*
 * Builds players holding chosen items through the mapped game classes and checks
 * ModeDetector.detect. Recorded fight actions are looked at first, then the kit is matched against
 * rules in a fixed order. Duel is the answer when nothing matches or there is no player.
 */
package com.solvovan.tracker;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.solvovan.model.FightMetrics;
import com.solvovan.model.PvPMode;

import net.minecraft.class_1304;
import net.minecraft.class_1657;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2960;
import net.minecraft.class_7923;

import org.junit.jupiter.api.Test;

/** Job 7: the mode follows from the kit a stand-in player holds and from what the fight recorded. */
class ModeDetectorTest {

    private static class_1792 item(String id) {
        // Looks the item up by id in the item registry.
        return class_7923.field_41178.method_63535(class_2960.method_12829(id));
    }

    /** A player holding the items (ids) in their inventory, armour slots named "head:..." etc. */
    private static class_1657 kit(String... items) {
        class_1657 p = new class_1657("Kit", 20f);
        int slot = 0;
        for (String s : items) {
            // Splits on ':' or '*'. An "offhand:" or "chest:" prefix sends the item to that slot,
            // and anything else fills the next inventory slot from 0, with an optional "*n" count
            // such as splash_potion*2.
            String[] parts = s.split("[:*]");
            switch (parts[0]) {
                case "offhand" -> p.offHand = new class_1799(item(parts[1]));
                case "chest" -> p.armor.put(class_1304.field_6174, new class_1799(item(parts[1])));
                default -> p.method_31548().set(slot++, new class_1799(item(parts[0]), parts.length > 1 ? Integer.parseInt(parts[1]) : 1));
            }
        }
        return p;
    }

    @Test
    void theFirstMatchingRuleOfTheKitWins() {
        // No player and no metrics give Duel, as does a player with an empty kit.
        assertEquals(PvPMode.DUEL, ModeDetector.detect(null, null));
        assertEquals(PvPMode.DUEL, ModeDetector.detect(kit(), null));
        assertEquals(PvPMode.SPEARMACE, ModeDetector.detect(kit("netherite_spear"), null));
        assertEquals(PvPMode.SPEARMACE, ModeDetector.detect(kit("mace", "wind_charge"), null));
        // A mace needs a wind charge or a spear to mean SpearMace; with a sword it is Sword.
        assertEquals(PvPMode.SWORD, ModeDetector.detect(kit("mace", "diamond_sword"), null), "a mace alone is not SpearMace");
        assertEquals(PvPMode.CART_HT, ModeDetector.detect(kit("tnt_minecart", "rail", "end_crystal"), null));
        assertEquals(PvPMode.CART_LT, ModeDetector.detect(kit("tnt_minecart", "activator_rail", "bow"), null));
        assertEquals(PvPMode.CRYSTAL, ModeDetector.detect(kit("respawn_anchor"), null));
        // Both pot kits hold four splash potions in total; they differ in the chestplate and in
        // how the potions are stacked.
        assertEquals(PvPMode.NETHPOT, ModeDetector.detect(kit("splash_potion*2", "splash_potion*2", "chest:netherite_chestplate"), null));
        assertEquals(PvPMode.DIAPOT, ModeDetector.detect(kit("splash_potion*4", "chest:diamond_chestplate"), null));
        assertEquals(PvPMode.AXE, ModeDetector.detect(kit("diamond_axe", "offhand:shield"), null));
        assertEquals(PvPMode.SMP, ModeDetector.detect(kit("ender_pearl", "offhand:totem_of_undying", "chest:diamond_chestplate"), null));
        assertEquals(PvPMode.UHC, ModeDetector.detect(kit("water_bucket", "golden_apple", "diamond_sword"), null));
        assertEquals(PvPMode.SWORD, ModeDetector.detect(kit("water_bucket", "golden_apple", "diamond_sword", "offhand:totem_of_undying"), null),
                "a totem keeps a UHC-like kit out of UHC");
    }

    @Test
    void fightActionsDecideBeforeTheKit() {
        FightMetrics m = new FightMetrics();
        // Each line adds one more counter to the same metrics. Crystals beat the sword kit, TNT
        // carts then beat crystals, and mace smashes beat both.
        m.crystalsPlaced = 1;
        assertEquals(PvPMode.CRYSTAL, ModeDetector.detect(kit("diamond_sword"), m));
        m.tntCartsDetonated = 1;
        assertEquals(PvPMode.CART_LT, ModeDetector.detect(kit("diamond_sword"), m));
        m.maceSmashes = 1;
        assertEquals(PvPMode.SPEARMACE, ModeDetector.detect(kit("diamond_sword"), m));
        FightMetrics pots = new FightMetrics();
        // Three thrown potions with no chestplate in the kit give DiaPot.
        pots.potionsThrown = 3;
        assertEquals(PvPMode.DIAPOT, ModeDetector.detect(kit("diamond_sword"), pots));
    }
}
