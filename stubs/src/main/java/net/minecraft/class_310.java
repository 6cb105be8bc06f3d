/*
 * Stand-in for the game client (MinecraftClient): the one instance, its player, level, open screen
 * and crosshair target, the session, keyboard and options, a queue of tasks it runs on its next
 * tick, and the attack call that the mod's attack mixin hooks.
 */
package net.minecraft;

import java.nio.file.Path;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class class_310 {
    private static class_310 instance;

    public class_746 field_1724;
    public class_638 field_1687;
    public class_437 field_1755;
    public class_239 field_1765;
    public final class_309 field_1774 = new class_309();
    public final class_315 field_1690;
    public final class_327 textRenderer = new class_327();
    public final int width;
    public final int height;
    private final class_320 session;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    public class_310(Path gameDir, String username, int width, int height) {
        this.field_1690 = new class_315(gameDir);
        this.session = new class_320(username);
        this.width = width;
        this.height = height;
        instance = this;
    }

    public static class_310 method_1551() {
        return instance;
    }

    public class_320 method_1548() {
        return session;
    }

    /** The stand-in game is a singleplayer world, which has no server entry. */
    public class_642 method_1558() {
        return null;
    }

    public void execute(Runnable task) {
        tasks.add(task);
    }

    public void runTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) task.run();
    }

    public void method_1507(class_437 screen) {
        field_1755 = screen;
        if (screen != null) screen.init(this, width, height);
    }

    /** Swings at the crosshair target; true when an entity was there to hit. */
    public boolean method_1536() {
        return field_1724 != null && field_1765 instanceof class_3966;
    }
}
