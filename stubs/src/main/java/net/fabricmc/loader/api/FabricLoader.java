/* Stand-in for the Fabric loader's API: where the game folder keeps mod configs. */
package net.fabricmc.loader.api;

import java.nio.file.Path;

public interface FabricLoader {
    static FabricLoader getInstance() {
        return Holder.instance;
    }

    Path getConfigDir();

    /** The loader the stand-in game installs before it calls any entrypoint. */
    final class Holder {
        public static FabricLoader instance;

        private Holder() {}
    }
}
