/* Stand-in for the game's held movement keys (PlayerInput): the strafe keys the mod reads. */
package net.minecraft;

public record class_10185(boolean comp_3161, boolean comp_3162) {
    public static final class_10185 field_54098 = new class_10185(false, false);
}
