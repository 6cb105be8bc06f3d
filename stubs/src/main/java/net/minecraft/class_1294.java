/*
 * Stand-in for the game's status effects (StatusEffects): the effects the mod tells apart, each an
 * entry that the stand-in game also finds by its name (strength, speed, instant_health...).
 */
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

public final class class_1294 {
    private static final Map<String, class_6880<class_1291>> BY_NAME = new LinkedHashMap<>();

    public static final class_6880<class_1291> field_5915 = register("instant_health");
    public static final class_6880<class_1291> field_5924 = register("regeneration");
    public static final class_6880<class_1291> field_5910 = register("strength");
    public static final class_6880<class_1291> field_5904 = register("speed");
    public static final class_6880<class_1291> field_5918 = register("fire_resistance");
    public static final class_6880<class_1291> field_5907 = register("resistance");
    public static final class_6880<class_1291> field_5913 = register("jump_boost");
    public static final class_6880<class_1291> field_5898 = register("absorption");
    public static final class_6880<class_1291> field_5921 = register("instant_damage");
    public static final class_6880<class_1291> field_5899 = register("poison");
    public static final class_6880<class_1291> field_5911 = register("weakness");
    public static final class_6880<class_1291> field_5909 = register("slowness");

    private class_1294() {}

    private static class_6880<class_1291> register(String name) {
        // Each entry is an empty anonymous instance holding no effect, unlike the game's
        // registered references.
        class_6880<class_1291> entry = new class_6880<>() {};
        BY_NAME.put(name, entry);
        return entry;
    }

    /**
     * The game's StatusEffects has no byName; here an unknown name throws, listing known names.
     */
    public static class_6880<class_1291> byName(String name) {
        class_6880<class_1291> entry = BY_NAME.get(name);
        if (entry == null) throw new IllegalArgumentException("unknown effect " + name + ", known: " + BY_NAME.keySet());
        return entry;
    }
}
