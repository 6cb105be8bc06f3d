/*
 * Stand-in for the game's draw context (DrawContext): paints fills, borders, gradients, text in a
 * monospaced font 6 px a character, and a small labelled square for an item icon onto an image
 * with Java2D. A scissor is a clip that nests inside the one before it. It also keeps the visible
 * strings it drew, which the stand-in game writes beside a screenshot.
 */
package net.minecraft;

import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.image.BufferedImage;
import java.util.ArrayDeque;
import java.util.Deque;

public class class_332 {
    private final Graphics2D g;
    private final Deque<Shape> clips = new ArrayDeque<>();
    private final StringBuilder drawnText = new StringBuilder();

    public class_332(BufferedImage image) {
        g = image.createGraphics();
        g.setClip(new Rectangle(image.getWidth(), image.getHeight()));
        g.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 10));
    }

    public void method_25294(int x1, int y1, int x2, int y2, int color) {
        g.setColor(new Color(color, true));
        g.fillRect(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
    }

    public void method_73198(int x, int y, int w, int h, int color) {
        method_25294(x, y, x + w, y + 1, color);
        method_25294(x, y + h - 1, x + w, y + h, color);
        method_25294(x, y + 1, x + 1, y + h - 1, color);
        method_25294(x + w - 1, y + 1, x + w, y + h - 1, color);
    }

    public void method_25296(int x1, int y1, int x2, int y2, int colorTop, int colorBottom) {
        g.setPaint(new GradientPaint(0, y1, new Color(colorTop, true), 0, y2, new Color(colorBottom, true)));
        g.fillRect(x1, y1, x2 - x1, y2 - y1);
    }

    public void method_51433(class_327 font, String text, int x, int y, int color, boolean shadow) {
        Rectangle area = new Rectangle(x, y, Math.max(1, font.method_1727(text)), 9);
        if (!text.isBlank() && g.getClip().intersects(area)) {
            drawnText.append(text).append('\n');
        }
        if (shadow) {
            drawChars(text, x + 1, y + 1, (color & 0xFF000000) | ((color & 0xFCFCFC) >> 2));
        }
        drawChars(text, x, y, color);
    }

    public void method_51430(class_327 font, class_5481 text, int x, int y, int color, boolean shadow) {
        method_51433(font, text.text(), x, y, color, shadow);
    }

    public void method_25300(class_327 font, String text, int centerX, int y, int color) {
        method_51433(font, text, centerX - font.method_1727(text) / 2, y, color, true);
    }

    private void drawChars(String text, int x, int y, int color) {
        g.setColor(new Color(color, true));
        for (int i = 0; i < text.length(); i++) {
            g.drawString(String.valueOf(text.charAt(i)), x + i * class_327.CHAR_WIDTH, y + 8);
        }
    }

    /** An item icon: a 16 px square labelled with the first letters of the item's name. */
    public void method_51427(class_1799 stack, int x, int y) {
        if (stack.method_7960()) return;
        method_25294(x, y, x + 16, y + 16, 0xFF3A3A44);
        method_73198(x, y, 16, 16, 0xFF8A8A96);
        String path = class_7923.field_41178.method_10221(stack.method_7909()).getPath();
        drawChars(path.substring(0, Math.min(2, path.length())), x + 2, y + 4, 0xFFFFFFFF);
    }

    /** Every visible string drawn so far, one a line, for the text beside a screenshot. */
    public String drawnText() {
        return drawnText.toString();
    }

    public void method_44379(int x1, int y1, int x2, int y2) {
        clips.push(g.getClip());
        g.clipRect(x1, y1, x2 - x1, y2 - y1);
    }

    public void method_44380() {
        g.setClip(clips.pop());
    }
}
