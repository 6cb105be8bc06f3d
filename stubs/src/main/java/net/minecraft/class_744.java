/* Stand-in for the game's movement input holder (Input): the keys held this tick. */
package net.minecraft;

public class class_744 {
    public class_10185 field_54155 = class_10185.field_54098;
}
