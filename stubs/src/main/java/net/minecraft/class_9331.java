/* Stand-in for the game's data component type (ComponentType): a key for a stack's data. */
package net.minecraft;

public interface class_9331<T> {
}
