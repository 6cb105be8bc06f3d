/* Stand-in for the game's registry with a default entry (DefaultedRegistry): ids to values and back. */
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public class class_7922<T> {
    private final Map<class_2960, T> byId = new HashMap<>();
    private final Map<T, class_2960> idOf = new HashMap<>();
    private final class_2960 defaultId;

    public class_7922(String defaultId) {
        this.defaultId = class_2960.method_12829(defaultId);
    }

    /**
     * Unlike the game's registries, this one accepts entries at any time, never freezing.
     */
    public T add(String id, T value) {
        class_2960 key = class_2960.method_12829(id);
        byId.put(key, value);
        idOf.put(value, key);
        return value;
    }

    public class_2960 method_10221(T value) {
        return idOf.getOrDefault(value, defaultId);
    }

    public boolean method_10250(class_2960 id) {
        return byId.containsKey(id);
    }

    public T method_63535(class_2960 id) {
        return byId.getOrDefault(id, byId.get(defaultId));
    }
}
