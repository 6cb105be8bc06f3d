/*
 * Stand-in for the game's living entity (LivingEntity): health, absorption, hurt time, blocking,
 * the held and worn stacks, the item in use and the active effects, as the stand-in game sets them.
 */
package net.minecraft;

import java.util.EnumMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class class_1309 extends class_1297 {
    public float health;
    public float absorption;
    public int field_6235;
    public boolean blocking;
    public class_1799 offHand = empty();
    public class_1799 activeItem = empty();
    public final Map<class_1304, class_1799> armor = new EnumMap<>(class_1304.class);
    public final Set<class_6880<class_1291>> effects = new HashSet<>();

    public class_1309(String name, float health) {
        super(name);
        this.health = health;
    }

    static class_1799 empty() {
        return new class_1799(class_1802.field_8162, 0);
    }

    public float method_6032() {
        return health;
    }

    public float method_6067() {
        return absorption;
    }

    /** A living entity is alive while it has health left. */
    @Override
    public boolean method_5805() {
        return super.method_5805() && health > 0;
    }

    public boolean method_6039() {
        return blocking;
    }

    /** The stand-in world has no ladders. */
    public boolean method_6101() {
        return false;
    }

    public boolean method_6115() {
        return !activeItem.method_7960();
    }

    public class_1799 method_6030() {
        return activeItem;
    }

    public class_1799 method_6079() {
        return offHand;
    }

    public class_1799 method_6118(class_1304 slot) {
        return armor.getOrDefault(slot, empty());
    }

    public boolean method_6059(class_6880<class_1291> effect) {
        return effects.contains(effect);
    }
}
