/*
 * Stand-in for the game's screen base class (Screen): size, text renderer and child text fields.
 * A click goes to a visible child text field first and focuses it; typed characters and keys go to
 * the focused field; everything else is left to the subclass's own overrides.
 */
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public abstract class class_437 {
    private final List<class_342> children = new ArrayList<>();
    public int field_22789;
    public int field_22790;
    public class_327 field_22793;

    protected class_437(class_2561 title) {
    }

    /** Called by the client when the screen is set: sizes it and builds its children afresh. */
    public void init(class_310 client, int width, int height) {
        field_22789 = width;
        field_22790 = height;
        field_22793 = client.textRenderer;
        children.clear();
        method_25426();
    }

    protected void method_25426() {
    }

    protected <T extends class_342> T method_37063(T child) {
        children.add(child);
        return child;
    }

    public void method_25394(class_332 g, int mouseX, int mouseY, float delta) {
        for (class_342 child : children) {
            if (child.field_22764) child.render(g);
        }
    }

    public void method_25420(class_332 g, int mouseX, int mouseY, float delta) {
    }

    public boolean method_25421() {
        return true;
    }

    public void method_25419() {
        class_310.method_1551().method_1507(null);
    }

    public boolean method_25402(class_11909 click, boolean doubleClick) {
        class_342 hit = null;
        for (class_342 child : children) {
            if (child.field_22764 && child.field_22763 && child.contains(click.comp_4798(), click.comp_4799())) hit = child;
        }
        for (class_342 child : children) child.method_25365(child == hit);
        return hit != null;
    }

    public boolean method_25401(double mouseX, double mouseY, double scrollX, double scrollY) {
        return false;
    }

    public boolean method_25404(class_11908 key) {
        for (class_342 child : children) {
            if (child.method_25370() && child.keyPressed(key.comp_4795())) return true;
        }
        return false;
    }

    public boolean charTyped(char c) {
        for (class_342 child : children) {
            if (child.method_25370() && child.charTyped(c)) return true;
        }
        return false;
    }
}
