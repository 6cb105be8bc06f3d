/* Stand-in for the game's registry entry (RegistryEntry): an entry matches only itself. */
package net.minecraft;

public interface class_6880<T> {
    default boolean method_55838(class_6880<T> other) {
        return this == other;
    }
}
