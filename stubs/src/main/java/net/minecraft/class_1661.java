/* Stand-in for the game's player inventory (PlayerInventory): 36 slots, slot 0 the held hotbar slot. */
package net.minecraft;

public class class_1661 {
    private final class_1799[] slots = new class_1799[36];

    public class_1661() {
        for (int i = 0; i < slots.length; i++) slots[i] = class_1309.empty();
    }

    public int method_5439() {
        return slots.length;
    }

    public class_1799 method_5438(int slot) {
        return slots[slot];
    }

    public void set(int slot, class_1799 stack) {
        slots[slot] = stack;
    }
}
