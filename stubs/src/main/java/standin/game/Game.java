/*
 * The stand-in game itself (the host's part, and no more): it creates the client in a level with
 * the local player, calls the mod's client entrypoints and hands each OneConfig entrypoint a
 * context, then runs the client at 20 ticks a second in real time. Each tick runs the queued tasks,
 * counts down hurt times and fires the end-of-tick event. Between ticks it carries out player
 * actions read one a line from standard input and prints what each did; the actions are listed in
 * the README.
 */
package standin.game;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.imageio.ImageIO;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_10185;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_1268;
import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1297;
import net.minecraft.class_1304;
import net.minecraft.class_1309;
import net.minecraft.class_1511;
import net.minecraft.class_1657;
import net.minecraft.class_1701;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1844;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2663;
import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3965;
import net.minecraft.class_3966;
import net.minecraft.class_634;
import net.minecraft.class_638;
import net.minecraft.class_746;
import net.minecraft.class_7923;
import net.minecraft.class_8043;
import net.minecraft.class_8143;
import net.minecraft.class_9334;

import org.polyfrost.oneconfig.api.config.v1.Config;
import org.polyfrost.oneconfig.api.config.v1.ConfigEntrypoint;

public final class Game {
    private static final Map<String, Integer> KEY_NAMES = Map.of("esc", 256, "enter", 257, "tab", 258,
            "backspace", 259, "down", 264, "up", 265, "pageup", 266, "pagedown", 267);
    private static final Map<String, class_1304> ARMOR_SLOTS = Map.of("head", class_1304.field_6169,
            "chest", class_1304.field_6174, "legs", class_1304.field_6172, "feet", class_1304.field_6166);

    private final class_310 client;
    private final class_746 player;
    private final class_634 network = new class_634();
    private final List<Config> oneConfigs = new ArrayList<>();
    private final BlockingQueue<String> input = new LinkedBlockingQueue<>();
    private long ticks;
    private long resumeTick;
    private long resumeAtMs;
    private int mouseX;
    private int mouseY;

    private Game(Path gameDir, String username) {
        client = new class_310(gameDir, username, 854, 480);
        player = new class_746(username);
        player.pos = new class_243(0, 64, 0);
        enterLevel("overworld");
    }

    public static void run(List<String> clientEntrypoints, List<String> oneConfigEntrypoints, String gameDir,
                           String username) throws Exception {
        Path configDir = Path.of(gameDir).resolve("config");
        Files.createDirectories(configDir);
        FabricLoader.Holder.instance = () -> configDir;
        Game game = new Game(Path.of(gameDir), username);
        for (String name : clientEntrypoints) ((ClientModInitializer) create(name)).onInitializeClient();
        for (String name : oneConfigEntrypoints) {
            ((ConfigEntrypoint) create(name)).registerConfigs(config -> {
                try {
                    config.initialize(configDir);
                } catch (Exception e) {
                    throw new IllegalStateException("Could not load " + config.getClass().getName(), e);
                }
                game.oneConfigs.add(config);
            });
        }
        game.client.field_1690.load();
        System.out.println("[game] Ready: " + username + " in " + game.client.field_1687.name + ", game folder " + gameDir);
        game.loop();
    }

    private static Object create(String className) throws ReflectiveOperationException {
        return Class.forName(className, true, Game.class.getClassLoader()).getDeclaredConstructor().newInstance();
    }

    private void loop() throws InterruptedException {
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) input.add(line);
            } catch (IOException e) {
                System.out.println("[game] input closed: " + e.getMessage());
            }
            input.add("quit");
        }, "stdin");
        reader.setDaemon(true);
        reader.start();

        long nextTick = System.nanoTime();
        while (true) {
            tick();
            while (ticks >= resumeTick && System.currentTimeMillis() >= resumeAtMs) {
                String line = input.poll();
                if (line == null) break;
                if (line.isBlank() || line.startsWith("#")) continue;
                if (line.trim().equals("quit")) {
                    System.out.println("[game] Quit after " + ticks + " ticks");
                    return;
                }
                System.out.println("> " + line.trim());
                try {
                    System.out.println("  " + act(line.trim().split("\\s+"), line.trim()));
                } catch (RuntimeException | IOException | ReflectiveOperationException e) {
                    System.out.println("  error: " + e);
                }
            }
            nextTick += 50_000_000L;
            long sleepMs = (nextTick - System.nanoTime()) / 1_000_000L;
            if (sleepMs > 0) Thread.sleep(sleepMs);
        }
    }

    /**
     * Of entity ticking, only the hurt-time countdown is done here; the game's client tick also
     * moves and updates each entity in the level.
     */
    private void tick() {
        ticks++;
        client.runTasks();
        if (client.field_1687 != null) {
            for (class_1297 e : client.field_1687.entities) {
                if (e instanceof class_1309 living && living.field_6235 > 0) living.field_6235--;
            }
        }
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(client);
    }

    /**
     * The same player object moves into the new level, whereas the game builds a new player entity
     * when the player changes level.
     */
    private void enterLevel(String name) {
        if (client.field_1687 != null) client.field_1687.entities.remove(player);
        client.field_1687 = new class_638(name);
        client.field_1687.entities.add(player);
        client.field_1724 = player;
        client.field_1765 = null;
    }

    private String act(String[] a, String line) throws IOException, ReflectiveOperationException {
        switch (a[0]) {
            case "spawn", "mob" -> {
                class_1309 e = a[0].equals("spawn") ? new class_1657(a[1], 20f) : new class_1309(a[1], 20f);
                if (a.length > 5) e.health = Float.parseFloat(a[5]);
                return add(e, a, 2);
            }
            case "crystal" -> {
                return add(new class_1511(), a, 1);
            }
            case "cart" -> {
                return add(new class_1701(), a, 1);
            }
            case "remove" -> {
                class_1297 e = entity(a[1]);
                level().entities.remove(e);
                if (client.field_1765 instanceof class_3966 hit && hit.method_17782() == e) client.field_1765 = null;
                return "removed " + e;
            }
            case "set" -> {
                return set(entity(a[1]), a[2].toLowerCase(Locale.ROOT), Arrays.copyOfRange(a, 3, a.length));
            }
            case "give" -> {
                return give(a);
            }
            case "world" -> {
                enterLevel(a[1]);
                return "now in a new level " + a[1];
            }
            case "leave" -> {
                client.field_1724 = null;
                client.field_1687 = null;
                client.field_1765 = null;
                return "left the level";
            }
            case "aim" -> {
                if (a[1].equals("none")) {
                    client.field_1765 = null;
                    return "aiming at nothing";
                }
                class_1297 target = entity(a[1]);
                client.field_1765 = new class_3966(target);
                // The crosshair target is set directly and the look turned toward the middle of
                // the target's height; the game instead finds its target by a ray cast along the
                // look.
                player.look = target.method_73189().method_1031(0, target.method_17682() / 2, 0)
                        .method_1020(player.method_33571()).method_1029();
                return "aiming at " + target;
            }
            case "attack" -> {
                return client.method_1536() ? "swung at " + ((class_3966) client.field_1765).method_17782() : "swung at nothing";
            }
            case "use" -> {
                // The callbacks' result is ignored and nothing is used; in the game a result other
                // than pass stops the use there, while pass lets the item's own use go ahead.
                UseItemCallback.EVENT.invoker().interact(player, level(), class_1268.field_5808);
                return "used " + player.method_6047();
            }
            case "place" -> {
                // As with use, the result is ignored and no block is placed.
                UseBlockCallback.EVENT.invoker().interact(player, level(), class_1268.field_5808, new class_3965());
                return "placed " + player.method_6047();
            }
            case "hurt" -> {
                return hurt((class_1309) entity(a[1]), Float.parseFloat(a[2]), a.length > 4 ? entity(a[4]) : null);
            }
            case "status" -> {
                class_1297 e = entity(a[1]);
                network.method_11148(new class_2663(e, Byte.parseByte(a[2])));
                return "status " + a[2] + " for " + e;
            }
            case "chat" -> {
                String text = line.substring(line.indexOf(' ') + 1);
                // Only the GAME event fires here; in the game the allow and modify events run
                // before it and the message also shows in chat.
                ClientReceiveMessageEvents.GAME.invoker().onReceiveGameMessage(class_2561.method_43470(text), false);
                return "game message received";
            }
            case "tick" -> {
                resumeTick = ticks + (a.length > 1 ? Long.parseLong(a[1]) : 1);
                return "waiting until tick " + resumeTick;
            }
            case "wait" -> {
                resumeAtMs = System.currentTimeMillis() + (long) (Double.parseDouble(a[1]) * 1000);
                return "waiting " + a[1] + "s";
            }
            case "key" -> {
                int code = keyCode(a[1]);
                if (client.field_1755 == null) {
                    class_304.onKeyPressed(code);
                    return "pressed key " + code;
                }
                render();
                return "key " + code + (client.field_1755.method_25404(new class_11908(code)) ? " handled by the screen" : " not handled");
            }
            case "type" -> {
                String text = line.substring(line.indexOf(' ') + 1);
                for (char c : text.toCharArray()) screen().charTyped(c);
                return "typed " + text.length() + " characters";
            }
            case "click" -> {
                mouseX = Integer.parseInt(a[1]);
                mouseY = Integer.parseInt(a[2]);
                render();
                return screen().method_25402(new class_11909(mouseX, mouseY, 0), false) ? "clicked" : "nothing there";
            }
            case "scroll" -> {
                mouseX = Integer.parseInt(a[1]);
                mouseY = Integer.parseInt(a[2]);
                render();
                screen().method_25401(mouseX, mouseY, 0, Double.parseDouble(a[3]));
                return "scrolled";
            }
            case "shot" -> {
                return shot(Path.of(a[1]));
            }
            case "screen" -> {
                return client.field_1755 == null ? "none" : client.field_1755.getClass().getName();
            }
            case "clipboard" -> {
                return "clipboard:\n" + client.field_1774.clipboard();
            }
            case "messages" -> {
                return "chat lines sent to the player:\n" + String.join("\n", player.messages);
            }
            case "oneconfig" -> {
                for (Config config : oneConfigs) {
                    if (a[1].equals("set")) config.set(a[2], a.length > 3 ? a[3] : "");
                    else config.press(a[2]);
                }
                return "done in " + oneConfigs.size() + " config(s)";
            }
            default -> throw new IllegalArgumentException("unknown action " + a[0]);
        }
    }

    private String add(class_1297 e, String[] a, int at) {
        e.pos = new class_243(Double.parseDouble(a[at]), Double.parseDouble(a[at + 1]), Double.parseDouble(a[at + 2]));
        level().entities.add(e);
        return "spawned " + e + " at " + e.pos;
    }

    private String set(class_1297 e, String field, String[] v) {
        class_1309 living = e instanceof class_1309 l ? l : null;
        switch (field) {
            case "pos" -> e.pos = vector(v);
            case "velocity" -> e.velocity = vector(v);
            case "sprinting" -> e.sprinting = Boolean.parseBoolean(v[0]);
            case "onground" -> e.onGround = Boolean.parseBoolean(v[0]);
            case "fall" -> e.field_6017 = Double.parseDouble(v[0]);
            case "alive" -> e.alive = Boolean.parseBoolean(v[0]);
            case "health" -> living.health = Float.parseFloat(v[0]);
            case "absorption" -> living.absorption = Float.parseFloat(v[0]);
            case "hurttime" -> living.field_6235 = Integer.parseInt(v[0]);
            case "blocking" -> living.blocking = Boolean.parseBoolean(v[0]);
            case "using" -> living.activeItem = v[0].equals("none") ? new class_1799(item("air"), 0) : new class_1799(item(v[0]));
            case "effect" -> {
                if (v[0].equals("add")) living.effects.add(class_1294.byName(v[1]));
                else living.effects.remove(class_1294.byName(v[1]));
            }
            case "spectator" -> ((class_1657) e).spectator = Boolean.parseBoolean(v[0]);
            case "cooldown" -> {
                if (Boolean.parseBoolean(v[1]) || v[1].equals("on")) ((class_1657) e).method_7357().cooling.add(item(v[0]));
                else ((class_1657) e).method_7357().cooling.remove(item(v[0]));
            }
            case "strafe" -> ((class_746) e).field_3913.field_54155 =
                    new class_10185(v[0].equals("left"), v[0].equals("right"));
            default -> throw new IllegalArgumentException("unknown field " + field);
        }
        return e + " " + field + " = " + String.join(" ", v);
    }

    private String give(String[] a) {
        class_1799 stack = new class_1799(item(a[2]), a.length > 3 ? Integer.parseInt(a[3]) : 1);
        if (a.length > 4) {
            List<class_1293> effects = new ArrayList<>();
            for (String name : a[4].split(",")) effects.add(new class_1293(class_1294.byName(name)));
            stack.set(class_9334.field_49651, new class_1844(effects));
        }
        switch (a[1]) {
            case "main" -> player.method_31548().set(0, stack);
            case "offhand" -> player.offHand = stack;
            default -> {
                if (ARMOR_SLOTS.containsKey(a[1])) player.armor.put(ARMOR_SLOTS.get(a[1]), stack);
                else player.method_31548().set(Integer.parseInt(a[1]), stack);
            }
        }
        return "gave " + stack + " in " + a[1];
    }

    private String hurt(class_1309 target, float amount, class_1297 attacker) {
        // Damage is worked out here, absorption first, before the packets are handed over; in the
        // game the server does this and the client only receives the outcome. For example, 10
        // damage on 20 health and 4 absorption uses up the 4, leaving 0 absorption and 14 health.
        float absorbed = Math.min(target.absorption, amount);
        target.absorption -= absorbed;
        target.health = Math.max(0, target.health - (amount - absorbed));
        target.field_6235 = 10;
        // Cause and direct source share one id, -1 without an attacker; in the game a projectile's
        // direct source is the projectile and its cause the shooter.
        int source = attacker != null ? attacker.method_5628() : -1;
        network.method_49034(new class_8143(target.method_5628(), source, source));
        network.method_48295(new class_8043(target.method_5628()));
        return target + " took " + amount + (attacker != null ? " from " + attacker : "") + ", health " + target.health;
    }

    private String shot(Path file) throws IOException {
        BufferedImage image = new BufferedImage(client.width, client.height, BufferedImage.TYPE_INT_ARGB);
        class_332 context = render(image);
        Files.createDirectories(file.toAbsolutePath().getParent());
        ImageIO.write(image, "png", file.toFile());
        Path textFile = Path.of(file.toString().replaceAll("\\.png$", "") + ".txt");
        Files.writeString(textFile, context.drawnText());
        return "wrote " + file + " and " + textFile.getFileName();
    }

    /** Draws the open screen as the game would before input reaches it; shot keeps the picture. */
    private class_332 render() {
        return render(new BufferedImage(client.width, client.height, BufferedImage.TYPE_INT_ARGB));
    }

    private class_332 render(BufferedImage image) {
        class_332 context = new class_332(image);
        if (client.field_1755 == null) {
            // With no screen open the picture is a plain fill, where the game would draw the world
            // and its HUD.
            context.method_25294(0, 0, client.width, client.height, 0xFF78A7FF);
        } else {
            client.field_1755.method_25394(context, mouseX, mouseY, 0f);
        }
        return context;
    }

    private class_638 level() {
        if (client.field_1687 == null) throw new IllegalStateException("not in a level");
        return client.field_1687;
    }

    private net.minecraft.class_437 screen() {
        if (client.field_1755 == null) throw new IllegalStateException("no screen open");
        return client.field_1755;
    }

    private class_1297 entity(String ref) {
        if (ref.equals("me")) return player;
        for (class_1297 e : level().entities) {
            if (ref.equals(e.method_5820()) || ref.equals(String.valueOf(e.method_5628()))) return e;
        }
        throw new IllegalArgumentException("no entity " + ref);
    }

    private static class_1792 item(String id) {
        class_2960 key = class_2960.method_12829(id);
        if (key == null || !class_7923.field_41178.method_10250(key)) throw new IllegalArgumentException("unknown item " + id);
        return class_7923.field_41178.method_63535(key);
    }

    private static class_243 vector(String[] v) {
        return new class_243(Double.parseDouble(v[0]), Double.parseDouble(v[1]), Double.parseDouble(v[2]));
    }

    private static int keyCode(String name) {
        String key = name.toLowerCase(Locale.ROOT);
        if (KEY_NAMES.containsKey(key)) return KEY_NAMES.get(key);
        if (key.matches("\\d{2,3}")) return Integer.parseInt(key);
        return Character.toUpperCase(name.charAt(0));
    }
}
