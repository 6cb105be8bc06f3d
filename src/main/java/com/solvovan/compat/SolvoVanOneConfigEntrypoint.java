/*
 * Hands OneConfig a new SolvoVanOneConfig whenever it asks for registrations; each call builds a
 * fresh instance.
 */
package com.solvovan.compat;

import org.polyfrost.oneconfig.api.config.v1.ConfigEntrypoint;

/** OneConfig entrypoint that registers the PvP Tempo config. */
public class SolvoVanOneConfigEntrypoint implements ConfigEntrypoint {
    @Override
    public void registerConfigs(Context context) {
        context.register(new SolvoVanOneConfig());
    }
}
