/*
 * Guesses the PvP mode by scanning the local player's inventory slots, offhand and four armor
 * slots into presence flags and stack counts. It then walks a fixed chain of rules that also
 * consults the optional FightMetrics for actions seen during the fight. The first matching rule
 * wins: spear and mace, then TNT cart, then crystal or anchor, then splash-potion kits split by
 * armor tier, and last a group that separates axe, SMP, sword, duel and UHC kits. When metrics are
 * null, only the loadout decides.
 */
package com.solvovan.tracker;

import com.solvovan.model.FightMetrics;
import com.solvovan.model.PvPMode;

import net.minecraft.class_1304;
import net.minecraft.class_1657;
import net.minecraft.class_1661;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_7923;

/**
 * Infers the likely PvP mode from the local player's loadout plus observed
 * fight actions. Heuristic — defaults to DUEL when signals are weak.
 */
public final class ModeDetector {
    private ModeDetector() {}

    public static PvPMode detect(class_1657 player, FightMetrics m) {
        // A null player returns DUEL without consulting the metrics, even if they record mace or
        // cart actions.
        if (player == null) return PvPMode.DUEL;

        boolean hasMace = false;
        boolean hasSpear = false;
        boolean hasWindCharge = false;
        boolean hasCrystal = false;
        boolean hasAnchor = false;
        boolean hasTntCart = false;
        boolean hasRail = false;
        boolean hasShield = false;
        boolean hasAxe = false;
        boolean hasSword = false;
        boolean hasBowOrCrossbow = false;
        boolean hasLavaOrWater = false;
        boolean hasCobweb = false;
        boolean hasPearl = false;
        boolean hasTotem = false;
        int splashPots = 0;
        int gapples = 0;
        boolean hasNetheriteArmor = false;
        boolean hasDiamondArmor = false;

        class_1661 inv = player.method_31548();
        int size = inv.method_5439();
        for (int i = 0; i < size; i++) {
            class_1799 s = inv.method_5438(i);
            if (s.method_7960()) continue;
            // The id string drives family matches by substring or suffix (any id containing
            // "spear" or "rail", ending "_axe" or "_sword"), while single items are compared
            // against item constants.
            String id = itemId(s);
            if (s.method_31574(class_1802.field_49814)) hasMace = true;
            if (id.contains("spear")) hasSpear = true;
            if (s.method_31574(class_1802.field_49098)) hasWindCharge = true;
            if (s.method_31574(class_1802.field_8301)) hasCrystal = true;
            if (s.method_31574(class_1802.field_23141)) hasAnchor = true;
            if (s.method_31574(class_1802.field_8069)) hasTntCart = true;
            if (id.contains("rail")) hasRail = true;
            if (s.method_31574(class_1802.field_8255)) hasShield = true;
            if (id.endsWith("_axe")) hasAxe = true;
            if (id.endsWith("_sword")) hasSword = true;
            if (s.method_31574(class_1802.field_8102) || s.method_31574(class_1802.field_8399)) hasBowOrCrossbow = true;
            if (s.method_31574(class_1802.field_8187) || s.method_31574(class_1802.field_8705)) hasLavaOrWater = true;
            if (s.method_31574(class_1802.field_8786)) hasCobweb = true;
            if (s.method_31574(class_1802.field_8634)) hasPearl = true;
            if (s.method_31574(class_1802.field_8288)) hasTotem = true;
            // Stack sizes are summed, so two stacks of 2 splash potions count as 4 and meet the
            // potion-kit threshold.
            if (s.method_31574(class_1802.field_8436)) splashPots += s.method_7947();
            if (s.method_31574(class_1802.field_8463) || s.method_31574(class_1802.field_8367)) gapples += s.method_7947();
        }

        // The offhand is checked separately, and only for shield and totem.
        class_1799 off = player.method_6079();
        if (off.method_31574(class_1802.field_8255)) hasShield = true;
        if (off.method_31574(class_1802.field_8288)) hasTotem = true;

        for (class_1304 slot : new class_1304[]{
                class_1304.field_6169, class_1304.field_6174, class_1304.field_6172, class_1304.field_6166}) {
            // Within a slot, netherite is tested first and the else keeps that slot to one tier;
            // across slots the flags accumulate, so a mixed set can raise both.
            String armorId = itemId(player.method_6118(slot));
            if (armorId.contains("netherite")) hasNetheriteArmor = true;
            else if (armorId.contains("diamond")) hasDiamondArmor = true;
        }

        // A potion kit means at least 4 splash potions carried, or at least 3 potions thrown
        // according to the metrics.
        boolean meleeHpPot = splashPots >= 4 || (m != null && m.potionsThrown >= 3);

        // A spear alone is enough, a mace needs a spear or wind charge alongside it, and any
        // recorded mace smash or spear thrust or charge also matches.
        if ((m != null && (m.maceSmashes > 0 || m.spearThrusts > 0 || m.spearCharges > 0))
                || (hasMace && (hasSpear || hasWindCharge))
                || hasSpear) {
            return PvPMode.SPEARMACE;
        }
        if ((m != null && (m.tntCartsPlaced > 0 || m.tntCartsDetonated > 0))
                || (hasTntCart && hasRail)) {
            // Any of netherite armor, totem, crystal or pearl makes it the heavy cart variant, so
            // a kit with both cart and rail plus crystals lands here as CART_HT, never CRYSTAL.
            return hasNetheriteArmor || hasTotem || hasCrystal || hasPearl ? PvPMode.CART_HT : PvPMode.CART_LT;
        }
        if ((m != null && (m.crystalsPlaced > 0 || m.crystalsDetonated > 0 || m.anchorsDetonated > 0))
                || hasCrystal || hasAnchor) {
            return PvPMode.CRYSTAL;
        }
        // Splash-potion loadouts split by armor tier.
        if (meleeHpPot) {
            return hasNetheriteArmor ? PvPMode.NETHPOT : PvPMode.DIAPOT;
        }
        // The group is entered unless the kit has lava/water or cobweb, and gapples or a bow, and
        // no totem; a water bucket plus a golden apple with no totem skips it and returns UHC.
        if (!(hasLavaOrWater || hasCobweb) || (gapples <= 0 && !hasBowOrCrossbow) || hasTotem) {
            if (hasShield && hasAxe && splashPots == 0 && !hasCrystal && !hasLavaOrWater) {
                return PvPMode.AXE;
            }
            // SMP needs a totem, a pearl and at least one diamond or netherite armor piece.
            if (hasTotem && hasPearl && (hasNetheriteArmor || hasDiamondArmor)) {
                return PvPMode.SMP;
            }
            // Any sword falls back to SWORD; a kit matching nothing else is DUEL.
            if (hasSword) return PvPMode.SWORD;
            return PvPMode.DUEL;
        }
        return PvPMode.UHC;
    }

    /**
     * Returns the item's registry id as a string, or an empty string for a null or empty stack, so
     * the contains and endsWith checks simply fail on it.
     */
    public static String itemId(class_1799 stack) {
        if (stack == null || stack.method_7960()) return "";
        return class_7923.field_41178.method_10221(stack.method_7909()).toString();
    }
}
