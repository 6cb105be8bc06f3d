/*
 * Holds the mod's settings and license state, serialized with Gson as pretty-printed JSON to
 * solvovan.json in the given directory. load builds a config and replaces it with the file
 * contents when they parse. It then repairs missing or out-of-range values, or on first run writes
 * a fresh file with a new install id. The license and trial helpers compare licenseKey and
 * trialStartedAtEpochMs with the current clock on every call, so their answers change over time
 * without any stored field changing. save does nothing unless the instance came from load.
 */
package com.solvovan.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * PvP Tempo configuration — stored in config/solvovan.json.
 *
 * Two coach backends:
 *  - HOSTED_PRO: reviews are produced by the hosted relay. The user needs a
 *    license key (or the trial) to unlock them.
 *  - AGY_CLI: reviews are produced locally via a CLI command.
 */
public class ModConfig {
    private static final Logger LOGGER = LoggerFactory.getLogger("solvovan");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /** Production relay + license backend. */
    public static final String DEFAULT_COACH_SERVER_URL = "https://api.coach-service.example";
    /** Length of the Pro trial. */
    public static final long TRIAL_DURATION_MS = 3L * 24 * 60 * 60 * 1000; // 3 days

    // ----------------------------- AI Coach -----------------------------

    public enum CoachBackend {
        HOSTED_PRO("PvP Review Pro"),
        AGY_CLI("Local CLI (Dev)");

        private final String label;

        CoachBackend(String label) { this.label = label; }

        public String getLabel() { return label; }

        /**
         * Cycles in declaration order and wraps around: HOSTED_PRO gives AGY_CLI, and AGY_CLI's
         * ordinal 1 plus 1, mod 2, gives HOSTED_PRO again.
         */
        public CoachBackend next() {
            CoachBackend[] vals = values();
            return vals[(ordinal() + 1) % vals.length];
        }
    }

    /** AI coach backend. Defaults to the hosted Pro relay. */
    public CoachBackend coachBackend = CoachBackend.HOSTED_PRO;

    /** Pro license key (PVPR-XXXX-XXXX-XXXX). Empty → no license. */
    public String licenseKey = "";

    /** Random install UUID. */
    public String installId = "";

    /** Epoch ms when the 3-day Pro trial started. 0 = not started. */
    public long trialStartedAtEpochMs = 0L;

    /** First-run flag for the lifetime welcome screen. */
    public boolean seenLifetimeWelcome = false;

    /** Base URL of the coach relay (HOSTED_PRO backend). */
    public String coachServerUrl = DEFAULT_COACH_SERVER_URL;

    /** CLI executable name or full path (AGY_CLI backend). */
    public String cliCommand = "agy";

    /** Model id for the CLI backend. */
    public String cliModel = "gemini-4-carbon-low";

    // ---------------------------- Fight config ---------------------------

    /** Seconds without combat-relevant contact before a fight auto-ends. */
    public int autoEndSeconds = 45;

    /** Test mode: also track fights against non-player targets in singleplayer. */
    public boolean trackMobsForTesting = false;

    /** Show a small chat line when a fight saves. */
    public boolean showSaveNotice = true;

    /** Cap on stored fights. */
    public int maxSavedMatches = 200;

    /**
     * Gson skips transient fields, so the path is never written to the JSON and must be set again
     * after every fromJson, as load does.
     */
    private transient Path configPath;

    /**
     * The returned config is never null. On a read or parse failure it keeps the constructor
     * defaults but still has its path, so a later save writes those defaults over the unreadable
     * file.
     */
    public static ModConfig load(Path configDir) {
        Path file = configDir.resolve("solvovan.json");
        ModConfig cfg = new ModConfig();
        cfg.configPath = file;

        if (Files.exists(file)) {
            try {
                String json = Files.readString(file, StandardCharsets.UTF_8);
                // Fields missing from the JSON keep their field-initializer values, and values
                // present override them, including explicit nulls, which the checks below repair.
                ModConfig loaded = GSON.fromJson(json, ModConfig.class);
                if (loaded != null) {
                    cfg = loaded;
                    cfg.configPath = file;
                    // Always use the hosted backend, whatever was stored.
                    cfg.coachBackend = CoachBackend.HOSTED_PRO;
                    if (cfg.licenseKey == null) cfg.licenseKey = "";
                    if (cfg.installId == null || cfg.installId.isBlank()) {
                        cfg.installId = UUID.randomUUID().toString();
                    }
                    if (cfg.coachServerUrl == null || cfg.coachServerUrl.isBlank()) cfg.coachServerUrl =DEFAULT_COACH_SERVER_URL;
                    if (cfg.cliCommand == null || cfg.cliCommand.isBlank()) cfg.cliCommand = "agy";
                    if (cfg.cliModel == null) cfg.cliModel = "gemini-4-carbon-low";
                    // Out-of-range values are reset to the default rather than raised to the
                    // minimum: a stored autoEndSeconds of 10 becomes 45, not 20, and a
                    // maxSavedMatches of 5 becomes 200.
                    if (cfg.autoEndSeconds < 20) cfg.autoEndSeconds = 45;
                    if (cfg.maxSavedMatches < 10) cfg.maxSavedMatches = 200;
                }
            } catch (Exception e) {
                LOGGER.warn("Failed to read solvovan.json, using defaults: {}", e.getMessage());
            }
        } else {
            // A first run gets a new install id and writes the defaults at once, so the file
            // exists from the next load onward.
            cfg.installId = UUID.randomUUID().toString();
            cfg.save();
        }
        return cfg;
    }

    /** True if the user has a non-trial PvP Tempo Pro license key. */
    public boolean hasPaidLicense() {
        // Keys starting with "TRIAL-" count as present but not paid, so "TRIAL-1234" fails this
        // check; any other non-blank key passes with no format check.
        return licenseKey != null && !licenseKey.isBlank() && !licenseKey.startsWith("TRIAL-");
    }

    /** True if a key is present at all (incl. trial sentinels). */
    public boolean hasAnyKey() {
        return licenseKey != null && !licenseKey.isBlank();
    }

    /** Trial is active when started and within the 3-day window. */
    public boolean isTrialActive() {
        // Zero or negative means the trial never started. Example: a trial started 1 day ago has
        // 86,400,000 ms elapsed, which is below 259,200,000, so it is active.
        if (trialStartedAtEpochMs <= 0L) return false;
        return (System.currentTimeMillis() - trialStartedAtEpochMs) < TRIAL_DURATION_MS;
    }

    /** True when no valid license and the trial has expired. */
    public boolean isTrialExpired() {
        // A started trial past its window counts as expired even when a "TRIAL-" key is stored,
        // because only hasPaidLicense clears it.
        return trialStartedAtEpochMs > 0 && !isTrialActive() && !hasPaidLicense();
    }

    /** Milliseconds left on the trial. */
    public long getTrialRemainingMs() {
        if (!isTrialActive()) return 0;
        // With 1 day elapsed this returns 172,800,000; the max keeps the result from going
        // negative.
        return Math.max(0, TRIAL_DURATION_MS - (System.currentTimeMillis() - trialStartedAtEpochMs));
    }

    public void save() {
        // A config not created by load has no path and is never written.
        if (configPath == null) return;
        try {
            Files.createDirectories(configPath.getParent());
            Files.writeString(configPath, GSON.toJson(this), StandardCharsets.UTF_8);
        } catch (IOException e) {
            LOGGER.warn("Failed to save solvovan.json: {}", e.getMessage());
        }
    }
}
