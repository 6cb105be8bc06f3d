/* Stand-in for the game's wrapped text line (OrderedText): one line ready to draw. */
package net.minecraft;

public interface class_5481 {
    class_5481 field_26385 = () -> "";

    String text();
}
