/*
 * Stand-in for the game's item constants (Items). Each constant the mod names is registered under
 * its minecraft: id; the other items a PvP kit holds (weapons, armour, rails) are registered by id
 * only, so the stand-in game can give them.
 */
package net.minecraft;

public final class class_1802 {
    public static final class_1792 field_8162 = register("air");
    public static final class_1792 field_49814 = register("mace");
    public static final class_1792 field_49098 = register("wind_charge");
    public static final class_1792 field_8301 = register("end_crystal");
    public static final class_1792 field_23141 = register("respawn_anchor");
    public static final class_1792 field_8069 = register("tnt_minecart");
    public static final class_1792 field_8255 = register("shield");
    public static final class_1792 field_8102 = register("bow");
    public static final class_1792 field_8399 = register("crossbow");
    public static final class_1792 field_8187 = register("lava_bucket");
    public static final class_1792 field_8705 = register("water_bucket");
    public static final class_1792 field_8786 = register("cobweb");
    public static final class_1792 field_8634 = register("ender_pearl");
    public static final class_1792 field_8288 = register("totem_of_undying");
    public static final class_1792 field_8436 = register("splash_potion");
    public static final class_1792 field_8463 = register("golden_apple");
    public static final class_1792 field_8367 = register("enchanted_golden_apple");
    public static final class_1792 field_8287 = register("experience_bottle");
    public static final class_1792 field_8281 = register("obsidian");
    public static final class_1792 field_8371 = register("iron_sword");
    public static final class_1792 field_8802 = register("diamond_sword");

    static {
        for (String id : new String[]{"netherite_sword", "diamond_axe", "netherite_axe", "netherite_spear",
                "diamond_spear", "rail", "activator_rail", "powered_rail", "diamond_helmet", "diamond_chestplate",
                "diamond_leggings", "diamond_boots", "netherite_helmet", "netherite_chestplate",
                "netherite_leggings", "netherite_boots"}) {
            register(id);
        }
    }

    private class_1802() {}

    private static class_1792 register(String id) {
        // The game builds each item with its own class and settings; here every id gets a plain
        // class_1792 with no properties.
        return class_7923.field_41178.add("minecraft:" + id, new class_1792());
    }
}
