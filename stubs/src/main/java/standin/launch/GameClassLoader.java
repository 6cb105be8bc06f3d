/*
 * The stand-in game's class loader: the game stand-ins, the loader and library stand-ins and the
 * mod are loaded here first, each class's bytes passed through the Mixin transformer; everything
 * else (Mixin, Gson, SLF4J, the JDK) comes from the launcher's class path.
 */
package standin.launch;

import java.io.IOException;
import java.io.InputStream;

import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

final class GameClassLoader extends ClassLoader {
    private static final String[] GAME_PACKAGES = {
            "net.minecraft.", "net.fabricmc.", "org.polyfrost.", "com.solvovan.", "standin.game."};

    private final IMixinTransformer transformer;

    GameClassLoader(IMixinTransformer transformer) {
        super(GameClassLoader.class.getClassLoader());
        this.transformer = transformer;
    }

    static byte[] classBytes(String name) throws ClassNotFoundException {
        try (InputStream in = ClassLoader.getSystemResourceAsStream(name.replace('.', '/') + ".class")) {
            if (in == null) throw new ClassNotFoundException(name);
            return in.readAllBytes();
        } catch (IOException e) {
            throw new ClassNotFoundException(name, e);
        }
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        boolean game = false;
        for (String p : GAME_PACKAGES) game |= name.startsWith(p);
        if (!game) return super.loadClass(name, resolve);
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c == null) {
                if (name.startsWith("com.solvovan.mixin.")) {
                    throw new ClassNotFoundException(name + " is a mixin: Mixin applies it, nothing loads it");
                }
                byte[] original = classBytes(name);
                byte[] bytes = transformer.transformClassBytes(name, name, original);
                if (bytes != original) System.out.println("[launcher] Mixin transformed " + name);
                c = defineClass(name, bytes, 0, bytes.length);
            }
            if (resolve) resolveClass(c);
            return c;
        }
    }
}
