/*
 * Stand-in for the game's client packet handler (ClientPlayNetworkHandler): the three handlers the
 * mod's packet mixin hooks. The stand-in game has already applied the packets' effects, so the
 * handlers themselves only receive them.
 */
package net.minecraft;

public class class_634 {
    public void method_49034(class_8143 packet) {
    }

    public void method_48295(class_8043 packet) {
    }

    public void method_11148(class_2663 packet) {
    }
}
