/* Stand-in for the game's crosshair hit result (HitResult). */
package net.minecraft;

public abstract class class_239 {
}
