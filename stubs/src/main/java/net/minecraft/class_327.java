/* Stand-in for the game's text renderer (TextRenderer): a monospaced font 6 px a character. */
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_327 {
    public static final int CHAR_WIDTH = 6;

    public int method_1727(String text) {
        return text.length() * CHAR_WIDTH;
    }

    public String method_27523(String text, int width) {
        return text.substring(0, Math.min(text.length(), Math.max(0, width / CHAR_WIDTH)));
    }

    /** Wraps at spaces into lines no wider than width; a word longer than a line is cut. */
    public List<class_5481> method_1728(class_2561 text, int width) {
        int max = Math.max(1, width / CHAR_WIDTH);
        List<class_5481> lines = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (String word : text.getString().split(" ")) {
            while (word.length() > max) {
                if (line.length() > 0) {
                    lines.add(asLine(line.toString()));
                    line.setLength(0);
                }
                lines.add(asLine(word.substring(0, max)));
                word = word.substring(max);
            }
            if (line.length() > 0 && line.length() + 1 + word.length() > max) {
                lines.add(asLine(line.toString()));
                line.setLength(0);
            }
            if (line.length() > 0) line.append(' ');
            line.append(word);
        }
        lines.add(asLine(line.toString()));
        return lines;
    }

    private static class_5481 asLine(String s) {
        return () -> s;
    }
}
