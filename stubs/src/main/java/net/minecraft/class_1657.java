/*
 * Stand-in for the game's player (PlayerEntity): inventory with the selected hotbar slot as the
 * main hand, spectator flag, item cooldowns, and the chat lines sent to the player.
 */
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_1657 extends class_1309 {
    private final class_1661 inventory = new class_1661();
    private final class_1796 cooldowns = new class_1796();
    public final List<String> messages = new ArrayList<>();
    public boolean spectator;

    public class_1657(String name, float health) {
        super(name, health);
    }

    public class_1661 method_31548() {
        return inventory;
    }

    public class_1799 method_6047() {
        return inventory.method_5438(0);
    }

    public class_1799 method_5998(class_1268 hand) {
        return hand == class_1268.field_5808 ? method_6047() : method_6079();
    }

    public boolean method_7325() {
        return spectator;
    }

    /** The stand-in player's attack is always fully charged. */
    public float method_7261(float tickDelta) {
        return 1.0f;
    }

    public class_1796 method_7357() {
        return cooldowns;
    }

    /** Shows a line in the player's chat; the stand-in prints it without colour codes. */
    public void method_7353(class_2561 message, boolean overlay) {
        String line = message.getString().replaceAll("§.", "");
        messages.add(line);
        System.out.println("[chat] " + line);
    }
}
