/* Stand-in for the game's client level (ClientWorld): the entities the stand-in game put in it. */
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_638 extends class_1937 {
    public final String name;
    public final List<class_1297> entities = new ArrayList<>();

    public class_638(String name) {
        super(true);
        this.name = name;
    }

    @Override
    public class_1297 method_8469(int id) {
        for (class_1297 e : entities) {
            if (e.method_5628() == id) return e;
        }
        return null;
    }

    /** Entities of the class whose boxes touch the given box, leaving out spectators. */
    public <T extends class_1297> List<T> method_18467(Class<T> type, class_238 box) {
        List<T> found = new ArrayList<>();
        for (class_1297 e : entities) {
            if (type.isInstance(e) && e.method_5829().intersects(box)
                    && !(e instanceof class_1657 p && p.method_7325())) {
                found.add(type.cast(e));
            }
        }
        return found;
    }
}
