/*
 * Stand-in for the game's key binding (KeyBinding): a named binding to a key code that counts the
 * presses of its key until the mod reads them. All bindings are kept so that key presses find them
 * and the options file can list them.
 */
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_304 {
    public static final List<class_304> ALL = new ArrayList<>();

    public final String id;
    private class_3675.class_306 boundKey;
    private int timesPressed;

    public class_304(String id, class_3675.class_307 type, int code, class_11900 category) {
        this.id = id;
        this.boundKey = type.method_1447(code);
        ALL.add(this);
    }

    /** The stand-in game's key press: each binding on that key counts one press. */
    public static void onKeyPressed(int code) {
        for (class_304 binding : ALL) {
            if (binding.boundKey.code == code) binding.timesPressed++;
        }
    }

    public boolean method_1436() {
        if (timesPressed == 0) return false;
        timesPressed--;
        return true;
    }

    public void method_1422(class_3675.class_306 key) {
        boundKey = key;
    }

    /** Bindings are looked up from their keys on every press, so there is no table to rebuild. */
    public static void method_1426() {
    }

    public class_2561 method_16007() {
        return class_2561.method_43470(boundKey.name());
    }

    public boolean method_1417(class_11908 key) {
        return key.comp_4795() == boundKey.code;
    }

    public int code() {
        return boundKey.code;
    }

    /** A group of bindings in the controls list. */
    public record class_11900(class_2960 id) {
        public static class_11900 method_74698(class_2960 id) {
            return new class_11900(id);
        }
    }
}
