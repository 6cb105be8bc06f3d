/*
 * Stand-in for the game's text field (TextFieldWidget): a box that takes typed characters and
 * backspace while focused, up to its length limit, and draws its text or its placeholder.
 */
package net.minecraft;

public class class_342 {
    private final class_327 font;
    private int x;
    private int y;
    private int width;
    private final int height;
    private String text = "";
    private int maxLength = 32;
    private class_2561 placeholder;
    private boolean focused;
    public boolean field_22764 = true;
    public boolean field_22763 = true;

    /**
     * The message argument is ignored; the game's field keeps it as its message.
     */
    public class_342(class_327 font, int x, int y, int width, int height, class_2561 message) {
        this.font = font;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public void method_1880(int maxLength) {
        this.maxLength = maxLength;
        if (text.length() > maxLength) text = text.substring(0, maxLength);
    }

    public void method_47404(class_2561 placeholder) {
        this.placeholder = placeholder;
    }

    public void method_1852(String text) {
        this.text = text.length() > maxLength ? text.substring(0, maxLength) : text;
    }

    public String method_1882() {
        return text;
    }

    public void method_25365(boolean focused) {
        this.focused = focused;
    }

    public boolean method_25370() {
        return focused;
    }

    public void method_48229(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public void method_25358(int width) {
        this.width = width;
    }

    public boolean contains(double mx, double my) {
        return mx >= x && mx < x + width && my >= y && my < y + height;
    }

    public boolean charTyped(char c) {
        // Characters always go on the end, as this field keeps no cursor; the game's field inserts
        // at its cursor, replacing any selection.
        if (!focused || !field_22763 || c < ' ' || text.length() >= maxLength) return false;
        text += c;
        return true;
    }

    /** Backspace (259) removes the last character; other keys are not for the field. */
    public boolean keyPressed(int key) {
        if (!focused || !field_22763 || key != 259) return false;
        if (!text.isEmpty()) text = text.substring(0, text.length() - 1);
        return true;
    }

    public void render(class_332 g) {
        g.method_25294(x, y, x + width, y + height, focused ? 0xFFFFFFFF : 0xFFA0A0A0);
        g.method_25294(x + 1, y + 1, x + width - 1, y + height - 1, 0xFF000000);
        boolean showPlaceholder = text.isEmpty() && placeholder != null;
        String shown = showPlaceholder ? placeholder.getString() : text + (focused ? "_" : "");
        g.method_51433(font, font.method_27523(shown, width - 8), x + 4, y + (height - 8) / 2,
                showPlaceholder ? 0xFF707070 : 0xFFE0E0E0, true);
    }
}
