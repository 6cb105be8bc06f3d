/* Stand-in for the game's chat text (Text): plain strings; a translatable text shows its key. */
package net.minecraft;

public interface class_2561 {
    String getString();

    static class_2561 method_43470(String text) {
        return () -> text;
    }

    static class_2561 method_43471(String key) {
        return () -> key;
    }
}
