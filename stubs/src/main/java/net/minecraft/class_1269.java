/* Stand-in for the game's action result (ActionResult): PASS lets the game carry on. */
package net.minecraft;

public interface class_1269 {
    class_1269 field_5811 = new class_1269() {};
}
