/*
 * Exposes a few of the mod's settings in OneConfig's settings UI and mirrors them into the
 * ModConfig returned by SolvoVanClient.getConfig(). When OneConfig finishes initializing, a
 * stored ModConfig license key fills an empty field here. Every field is then pushed into
 * ModConfig and saved, and after that each field change triggers the same push. After that first
 * fill, values flow one way only, so this class's showSaveNotice and trackMobsForTesting overwrite
 * ModConfig's values. The button opens the review screen.
 */
package com.solvovan.compat;

import com.solvovan.SolvoVanClient;
import com.solvovan.config.ModConfig;
import com.solvovan.ui.SolvoVanScreen;

import net.minecraft.class_310;

import org.polyfrost.oneconfig.api.config.v1.Config;
import org.polyfrost.oneconfig.api.config.v1.Tree;
import org.polyfrost.oneconfig.api.config.v1.annotations.Button;
import org.polyfrost.oneconfig.api.config.v1.annotations.Switch;
import org.polyfrost.oneconfig.api.config.v1.annotations.Text;

/**
 * Optional OneConfig config for PvP Tempo, listed under the "Combat" category.
 * Changes are mirrored into the mod's own {@link ModConfig}.
 */
public class SolvoVanOneConfig extends Config {

    /**
     * A blank value here lets onInitialized copy in ModConfig's key; the value is trimmed only
     * when it is copied to ModConfig, never in this field.
     */
    @Text(title = "Pro License Key", description = "Paste your PvP Tempo Pro license key from coach-service.example to unlock the AI Coach.", placeholder = "PVPR-XXXX-XXXX-XXXX", fullWidth = true)
    public String licenseKey = "";

    @Button(title = "Open PvP Tempo", text = "Open", description = "Open the fullscreen PvP Tempo screen (default keybind: ;).")
    public void openReviewScreen() {
        // The screen switch is queued with execute instead of being made directly in the button
        // handler, and field_1755 of the same instance is passed to the screen constructor.
        class_310 mc = class_310.method_1551();
        mc.execute(() -> mc.method_1507(new SolvoVanScreen(mc.field_1755)));
    }

    @Switch(title = "Post-Match Chat Notice", description = "Show a short chat reminder after a match finishes and saves.")
    public boolean showSaveNotice = true;

    @Switch(title = "Track Mobs (Test Mode)", description = "Allow recording fights against mobs in singleplayer for testing.")
    public boolean trackMobsForTesting = false;

    public SolvoVanOneConfig() {
        // Stored in its own solvovan_oneconfig.json, separate from the solvovan.json that
        // ModConfig writes, so the two files can differ until a sync runs.
        super("solvovan_oneconfig.json", "assets/solvovan/icon.png", "PvP Tempo", Config.Category.COMBAT);
    }

    @Override
    protected void onInitialized(Tree tree) {
        super.onInitialized(tree);
        ModConfig cfg = SolvoVanClient.getConfig();
        if (cfg != null) {
            // Only an empty or blank field is filled, so a key already held here wins over
            // ModConfig's, and the sync below writes it back.
            if ((licenseKey == null || licenseKey.isBlank())
                    && cfg.licenseKey != null && !cfg.licenseKey.isBlank()) {
                licenseKey = cfg.licenseKey;
            }
            syncToModConfig();
        }
        // The strings must match the field names exactly; all three share one sync, so any single
        // change rewrites all three ModConfig values and saves the file.
        Runnable sync = this::syncToModConfig;
        addCallback("licenseKey", sync);
        addCallback("showSaveNotice", sync);
        addCallback("trackMobsForTesting", sync);
    }

    private void syncToModConfig() {
        ModConfig cfg = SolvoVanClient.getConfig();
        // With no ModConfig available nothing is mirrored, and the change stays only in this
        // config.
        if (cfg == null) return;
        if (licenseKey != null) cfg.licenseKey = licenseKey.trim();
        cfg.showSaveNotice = showSaveNotice;
        cfg.trackMobsForTesting = trackMobsForTesting;
        cfg.save();
    }
}
