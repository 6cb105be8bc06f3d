/*
 * Sets OneConfig fields and presses its Open button, then reads both saved JSON files. The licence
 * key flows both ways: an empty OneConfig field is filled from solvovan.json, and a key set later
 * in OneConfig is written back to solvovan.json.
 */
package com.solvovan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 15: the OneConfig entrypoint's config mirrors into ModConfig, and its button opens the screen. */
class OneConfigTest {
    @TempDir
    Path dir;

    /**
     * Parses a file from the config folder under this test's directory.
     */
    private JsonObject json(StandInGame game, String file) throws Exception {
        return JsonParser.parseString(game.read("config/" + file)).getAsJsonObject();
    }

    @Test
    void fieldsMirrorIntoModConfigAndTheButtonOpensTheScreen() throws Exception {
        StandInGame game = new StandInGame(dir).config("\"licenseKey\": \"PVPR-FROM-MODCONFIG\"");
        String out = game.play("oneconfig set showSaveNotice false", "oneconfig set trackMobsForTesting true",
                "screen", "oneconfig press Open", "tick", "screen");

        JsonObject oneConfig = json(game, "solvovan_oneconfig.json");
        assertEquals("PVPR-FROM-MODCONFIG", oneConfig.get("licenseKey").getAsString(), "an empty field takes ModConfig's key");
        JsonObject modConfig = json(game, "solvovan.json");
        assertFalse(modConfig.get("showSaveNotice").getAsBoolean());
        assertTrue(modConfig.get("trackMobsForTesting").getAsBoolean());
        // The screen listing shows none before the button press and the review screen after it, so
        // the press is what opens the screen.
        assertTrue(out.contains("> screen\n  none\n") && out.contains("> screen\n  com.solvovan.ui.SolvoVanScreen\n"), out);

        game.play("oneconfig set licenseKey PVPR-FROM-ONECONFIG");
        assertEquals("PVPR-FROM-ONECONFIG", json(game, "solvovan.json").get("licenseKey").getAsString());
    }
}
