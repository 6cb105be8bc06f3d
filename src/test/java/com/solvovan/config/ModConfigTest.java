/*
 * Calls ModConfig.load on JSON files written into a temporary folder and checks how it fills in or
 * resets bad fields. It also checks that an unparseable file falls back to defaults, and how
 * licence and trial state follow from the key and the trial start time.
 */
package com.solvovan.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** ModConfig.load's repairs, and the licence and trial rules built on it: a trial key or an expired trial is not paid. */
class ModConfigTest {
    @TempDir
    Path dir;

    @Test
    void loadRepairsMissingAndOutOfRangeValues() throws Exception {
        // Each field is wrong in its own way: an unknown backend name, null strings, a blank
        // install id, an empty URL and numbers below their allowed range. showSaveNotice is the
        // only valid stored value.
        Files.writeString(dir.resolve("solvovan.json"), "{\"coachBackend\":\"AGY_CLI\",\"licenseKey\":null,\"installId\":\" \","
                + "\"coachServerUrl\":\"\",\"cliCommand\":null,\"autoEndSeconds\":10,\"maxSavedMatches\":5,\"showSaveNotice\":false}");

        ModConfig cfg = ModConfig.load(dir);

        // An unknown backend name falls back to HOSTED_PRO.
        assertEquals(ModConfig.CoachBackend.HOSTED_PRO, cfg.coachBackend);
        // A null key becomes the empty string, so later checks need no null test.
        assertEquals("", cfg.licenseKey);
        assertFalse(cfg.installId.isBlank());
        assertEquals(ModConfig.DEFAULT_COACH_SERVER_URL, cfg.coachServerUrl);
        // A null CLI command gets the default "agy".
        assertEquals("agy", cfg.cliCommand);
        assertEquals(45, cfg.autoEndSeconds, "reset to the default, not raised to the minimum");
        // A stored cap of 5 is replaced by the default 200.
        assertEquals(200, cfg.maxSavedMatches);
        assertFalse(cfg.showSaveNotice, "valid stored values stay");
    }

    @Test
    void anUnreadableFileKeepsTheDefaultsAndIsOverwrittenOnSave() throws Exception {
        // The file is not valid JSON, so load must keep every default rather than throw.
        Files.writeString(dir.resolve("solvovan.json"), "{broken");
        ModConfig cfg = ModConfig.load(dir);
        assertEquals(45, cfg.autoEndSeconds);
        cfg.autoEndSeconds = 90;
        // save writes back to the folder load was given, replacing the broken file.
        cfg.save();
        assertEquals(90, ModConfig.load(dir).autoEndSeconds);
    }

    @Test
    void licenceAndTrialStates() {
        ModConfig cfg = new ModConfig();
        // A new config has no key and no trial start, so all four checks are false.
        assertFalse(cfg.hasPaidLicense() || cfg.hasAnyKey() || cfg.isTrialActive() || cfg.isTrialExpired());
        cfg.licenseKey = "TRIAL-1234";
        assertTrue(cfg.hasAnyKey());
        assertFalse(cfg.hasPaidLicense(), "a trial key is not a paid licence");

        // The start is set one millisecond more than the trial length ago, so the trial has just
        // ended. The remaining time is clamped to 0 instead of going negative.
        cfg.trialStartedAtEpochMs = System.currentTimeMillis() - ModConfig.TRIAL_DURATION_MS - 1;
        assertFalse(cfg.isTrialActive());
        assertTrue(cfg.isTrialExpired());
        assertEquals(0, cfg.getTrialRemainingMs());
    }
}
