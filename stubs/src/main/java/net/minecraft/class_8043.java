/* Stand-in for the game's damage-tilt packet (DamageTiltS2CPacket): the entity that flinched. */
package net.minecraft;

public record class_8043(int comp_1202) {
}
