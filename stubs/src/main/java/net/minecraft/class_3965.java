/* Stand-in for the game's block hit result (BlockHitResult): the block a placement is made on. */
package net.minecraft;

public class class_3965 extends class_239 {
}
