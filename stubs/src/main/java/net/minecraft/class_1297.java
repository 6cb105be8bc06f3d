/*
 * Stand-in for the game's entity base class (Entity): an id, a name, a position and the movement
 * flags the stand-in game sets; distances and the bounding box are computed from them.
 */
package net.minecraft;

import java.util.UUID;

public class class_1297 {
    private static int nextId = 1;

    private final int id = nextId++;
    private final UUID uuid = UUID.randomUUID();
    public String name;
    public double width = 0.6;
    public double height = 1.8;
    public class_243 pos = new class_243(0, 0, 0);
    public class_243 velocity = new class_243(0, 0, 0);
    public class_243 look = new class_243(0, 0, 1);
    public boolean onGround = true;
    public boolean sprinting;
    public boolean alive = true;
    public double field_6017;

    public class_1297(String name) {
        this.name = name;
    }

    public int method_5628() {
        return id;
    }

    public String method_5820() {
        return name;
    }

    public UUID method_5667() {
        return uuid;
    }

    public class_243 method_73189() {
        return pos;
    }

    public class_243 method_18798() {
        return velocity;
    }

    /**
     * Eye height here is nine tenths of the height; the game uses each entity's own eye height,
     * 1.62 for a standing player.
     */
    public class_243 method_33571() {
        return pos.method_1031(0, height * 0.9, 0);
    }

    public class_243 method_5720() {
        return look;
    }

    public float method_17682() {
        return (float) height;
    }

    public float method_5739(class_1297 other) {
        return (float) Math.sqrt(method_5858(other));
    }

    public double method_5858(class_1297 other) {
        return pos.squaredDistance(other.pos);
    }

    public class_238 method_5829() {
        double r = width / 2;
        return new class_238(pos.field_1352 - r, pos.field_1351, pos.field_1350 - r,
                pos.field_1352 + r, pos.field_1351 + height, pos.field_1350 + r);
    }

    public boolean method_24828() {
        return onGround;
    }

    public boolean method_5624() {
        return sprinting;
    }

    public boolean method_5805() {
        return alive;
    }

    /** The stand-in world has no water and nothing to ride. */
    public boolean method_5799() {
        return false;
    }

    public boolean method_5765() {
        return false;
    }

    /**
     * The game's entity text also names its class, world and position; this gives only name#id.
     */
    @Override
    public String toString() {
        return name + "#" + id;
    }
}
