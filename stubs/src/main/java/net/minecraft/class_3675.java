/* Stand-in for the game's input helper (InputUtil): keyboard keys by their key code. */
package net.minecraft;

public final class class_3675 {
    private class_3675() {}

    /** Kinds of input; the mod binds keyboard keys. */
    public enum class_307 {
        field_1668;

        public class_306 method_1447(int code) {
            return new class_306(code);
        }
    }

    /** A key: its code, shown as its character when it has one. */
    public static final class class_306 {
        final int code;

        class_306(int code) {
            this.code = code;
        }

        String name() {
            return code > 32 && code < 127 ? String.valueOf((char) code) : "key " + code;
        }
    }
}
