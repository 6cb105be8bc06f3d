/* Stand-in for the game's TNT minecart entity (TntMinecartEntity). */
package net.minecraft;

public class class_1701 extends class_1297 {
    public class_1701() {
        super("TNT Minecart");
        width = 0.98;
        height = 0.7;
    }
}
