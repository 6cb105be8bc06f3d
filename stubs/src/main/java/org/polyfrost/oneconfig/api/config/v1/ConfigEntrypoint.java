/* Stand-in for OneConfig's entrypoint type: the host hands it a context to register configs with. */
package org.polyfrost.oneconfig.api.config.v1;

public interface ConfigEntrypoint {
    void registerConfigs(Context context);

    interface Context {
        void register(Config config);
    }
}
