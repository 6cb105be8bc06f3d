/* Stand-in for the game's options (GameOptions): key bindings kept in options.txt in the game folder. */
package net.minecraft;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public class class_315 {
    private final Path file;

    public class_315(Path gameDir) {
        this.file = gameDir.resolve("options.txt");
    }

    /** Writes one "key_<binding>:<code>" line per key binding. */
    public void method_1640() {
        List<String> lines = new ArrayList<>();
        for (class_304 binding : class_304.ALL) lines.add("key_" + binding.id + ":" + binding.code());
        try {
            Files.write(file, lines);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Rebinds each key binding that options.txt names to its saved code. */
    public void load() throws IOException {
        if (!Files.exists(file)) return;
        for (String line : Files.readAllLines(file)) {
            int colon = line.lastIndexOf(':');
            for (class_304 binding : class_304.ALL) {
                if (colon > 0 && line.substring(0, colon).equals("key_" + binding.id)) {
                    binding.method_1422(class_3675.class_307.field_1668.method_1447(Integer.parseInt(line.substring(colon + 1))));
                }
            }
        }
    }
}
