/*
 * Start of the stand-in game, in the loader's place: reads fabric.mod.json from the mod on the
 * class path, applies its mixin configs with the Mixin library, then runs the game (standin.game.Game)
 * in a class loader that passes every game and mod class through Mixin's transformer.
 * Arguments: --gameDir DIR (default run), --username NAME (default Player).
 */
package standin.launch;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;

/**
 * Reads option pairs, loads fabric.mod.json from the class path, registers its mixin configs, and
 * steps Mixin through its INIT and DEFAULT phases by reflection. It then calls
 * standin.game.Game.run through the transforming GameClassLoader, passing the client and oneconfig
 * entrypoint names, the game directory and the username.
 */
public final class Main {
    private Main() {}

    public static void main(String[] args) throws Exception {
        Map<String, String> opts = new HashMap<>(Map.of("--gameDir", "run", "--username", "Player"));
        for (int i = 0; i + 1 < args.length; i += 2) opts.put(args[i], args[i + 1]);
        System.setProperty("java.awt.headless", "true");
        System.setProperty("org.slf4j.simpleLogger.logFile", "System.out");

        JsonObject mod;
        try (InputStream in = ClassLoader.getSystemResourceAsStream("fabric.mod.json")) {
            if (in == null) throw new IllegalStateException("No fabric.mod.json on the class path: put the mod jar on it");
            mod = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        System.out.println("[launcher] Loading mod " + mod.get("id").getAsString() + " " + mod.get("version").getAsString());

        MixinBootstrap.init();
        for (JsonElement config : mod.getAsJsonArray("mixins")) Mixins.addConfiguration(config.getAsString());
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);

        GameClassLoader loader = new GameClassLoader(MixinService.createTransformer());
        Thread.currentThread().setContextClassLoader(loader);
        JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
        loader.loadClass("standin.game.Game")
                .getMethod("run", List.class, List.class, String.class, String.class)
                .invoke(null, names(entrypoints, "client"), names(entrypoints, "oneconfig"),
                        opts.get("--gameDir"), opts.get("--username"));
        System.exit(0);
    }

    private static List<String> names(JsonObject entrypoints, String key) {
        List<String> names = new ArrayList<>();
        if (entrypoints.has(key)) entrypoints.getAsJsonArray(key).forEach(e -> names.add(e.getAsString()));
        return names;
    }
}
