/* Stand-in for the game's hands (Hand): the main hand, which the stand-in game uses items with. */
package net.minecraft;

public enum class_1268 {
    field_5808,
    field_5810
}
