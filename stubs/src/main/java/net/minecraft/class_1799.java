/* Stand-in for the game's item stack (ItemStack): an item, a count and its data components. */
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public class class_1799 {
    private final class_1792 item;
    private final int count;
    private final Map<class_9331<?>, Object> components = new HashMap<>();

    public class_1799(class_1792 item) {
        this(item, 1);
    }

    public class_1799(class_1792 item, int count) {
        this.item = item;
        this.count = count;
    }

    public boolean method_7960() {
        return item == class_1802.field_8162 || count <= 0;
    }

    public boolean method_31574(class_1792 other) {
        return item == other;
    }

    public int method_7947() {
        return count;
    }

    public class_1792 method_7909() {
        return item;
    }

    /**
     * Only components put in through set are found; the game's stack also reports its item's
     * default components.
     */
    @SuppressWarnings("unchecked")
    public <T> T method_58694(class_9331<? extends T> type) {
        return (T) components.get(type);
    }

    public <T> void set(class_9331<T> type, T value) {
        components.put(type, value);
    }

    /** Stacks in the stand-in carry no durability. */
    public boolean method_7963() {
        return false;
    }

    public int method_7936() {
        return 0;
    }

    public int method_7919() {
        return 0;
    }

    @Override
    public String toString() {
        return count + " " + item;
    }
}
