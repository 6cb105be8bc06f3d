/* Stand-in for the game's damage packet (EntityDamageS2CPacket): damaged entity, cause and direct source ids. */
package net.minecraft;

public record class_8143(int comp_1267, int comp_1269, int comp_1270) {
}
