/* Stand-in for the game's local player (ClientPlayerEntity): a player with movement input. */
package net.minecraft;

public class class_746 extends class_1657 {
    public class_744 field_3913 = new class_744();

    public class_746(String name) {
        super(name, 20.0f);
    }
}
