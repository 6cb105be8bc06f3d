/* Stand-in for the game's end crystal entity (EndCrystalEntity). */
package net.minecraft;

public class class_1511 extends class_1297 {
    public class_1511() {
        super("End Crystal");
        width = 2.0;
        height = 2.0;
    }
}
