/*
 * Stand-in for OneConfig's config base class: the option fields a subclass marks with @Text or
 * @Switch are loaded from and saved to its own file in the config folder, callbacks run when a
 * field changes, and @Button methods run when pressed, as the library's settings screen would do.
 */
package org.polyfrost.oneconfig.api.config.v1;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.polyfrost.oneconfig.api.config.v1.annotations.Button;
import org.polyfrost.oneconfig.api.config.v1.annotations.Switch;
import org.polyfrost.oneconfig.api.config.v1.annotations.Text;

public abstract class Config {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    public enum Category { COMBAT }

    private final String file;
    private final Map<String, List<Runnable>> callbacks = new HashMap<>();
    private Path path;

    public Config(String file, String icon, String title, Category category) {
        this.file = file;
    }

    protected void onInitialized(Tree tree) {
    }

    protected void addCallback(String field, Runnable callback) {
        callbacks.computeIfAbsent(field, k -> new ArrayList<>()).add(callback);
    }

    /** Registration: loads the saved option values from the config folder, then initialises. */
    public void initialize(Path configDir) throws IOException, ReflectiveOperationException {
        path = configDir.resolve(file);
        if (Files.exists(path)) {
            JsonObject saved = JsonParser.parseString(Files.readString(path)).getAsJsonObject();
            for (Field f : optionFields()) {
                if (saved.has(f.getName())) f.set(this, GSON.fromJson(saved.get(f.getName()), f.getType()));
            }
        }
        onInitialized(new Tree());
    }

    /** Changes one option as the settings screen would: the value is saved, then its callbacks run. */
    public void set(String name, String value) throws IOException, ReflectiveOperationException {
        for (Field f : optionFields()) {
            if (f.getName().equals(name)) {
                f.set(this, f.getType() == boolean.class ? (Object) Boolean.parseBoolean(value) : value);
                save();
                callbacks.getOrDefault(name, List.of()).forEach(Runnable::run);
                return;
            }
        }
        throw new IllegalArgumentException("no option " + name);
    }

    /** Presses a button, found by its method name or its text. */
    public void press(String name) throws ReflectiveOperationException {
        for (Method m : getClass().getMethods()) {
            Button button = m.getAnnotation(Button.class);
            if (button != null && (m.getName().equals(name) || button.text().equals(name))) {
                m.invoke(this);
                return;
            }
        }
        throw new IllegalArgumentException("no button " + name);
    }

    private void save() throws IOException, IllegalAccessException {
        JsonObject values = new JsonObject();
        for (Field f : optionFields()) values.add(f.getName(), GSON.toJsonTree(f.get(this)));
        Files.createDirectories(path.getParent());
        Files.writeString(path, GSON.toJson(values));
    }

    private List<Field> optionFields() {
        List<Field> fields = new ArrayList<>();
        for (Field f : getClass().getFields()) {
            if (f.isAnnotationPresent(Text.class) || f.isAnnotationPresent(Switch.class)) fields.add(f);
        }
        return fields;
    }
}
