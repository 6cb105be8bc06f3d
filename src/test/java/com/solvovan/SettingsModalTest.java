/*
 * Plays whole game sessions through the settings modal by clicking fixed positions on the 854x480
 * screen. It then checks what was saved to config/solvovan.json and options.txt, what the modal
 * drew in its screenshots, and which matches were stored. Each test runs one game process in its
 * own temporary folder. The click constants are screen positions, so moving a button in the modal
 * means changing them here.
 */
package com.solvovan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 11: the settings modal (854x480: modal at 247,113). */
class SettingsModalTest {
    /**
     * The rows used below sit 24 pixels apart (244, 268, 292), with the same two columns at x 340
     * and 510: key buttons, then Mob Test and Idle End, then Chat Notice and + Sample Game, in the
     * order the modal draws them.
     */
    static final String SETTINGS = "click 785 17";
    static final String KEY_FIELD = "click 300 166";
    static final String OPEN_KEY = "click 340 244";
    static final String SPLIT_KEY = "click 510 244";
    static final String SAVE_AND_CLOSE = "click 427 319";

    @TempDir
    Path dir;

    @Test
    void licenceKeyTogglesAndSampleGameAreSaved() throws Exception {
        StandInGame game = new StandInGame(dir);
        // The "settings" shot is taken before the three toggle clicks, so it shows the defaults.
        // The clicks then turn Mob Test on, step Idle End and turn Chat Notice off. The Zombie
        // fight and the ' press produce one recorded match, and reopening the screen lets + Sample
        // Game be clicked.
        String out = game.play(ReviewScreenTest.OPEN, "tick", "click 427 286",   // "I already have a License Key"
                KEY_FIELD, "type PVPR-TEST-KEY1-0000", game.shot("settings"),
                "click 340 268", "click 510 268", "click 340 292", SAVE_AND_CLOSE,
                "key esc", "mob Zombie 2 64 0", "aim Zombie", "attack", "key '", "tick",
                ReviewScreenTest.OPEN, "tick", SETTINGS, "click 510 292", game.shot("sample"));

        // The config is read only after play returns, so it holds what the game wrote on Save &
        // Close.
        JsonObject config = JsonParser.parseString(game.read("config/solvovan.json")).getAsJsonObject();
        assertEquals("PVPR-TEST-KEY1-0000", config.get("licenseKey").getAsString());
        assertTrue(config.get("trackMobsForTesting").getAsBoolean());
        assertEquals(90, config.get("autoEndSeconds").getAsInt(), "Idle End goes 45 -> 90");
        assertFalse(config.get("showSaveNotice").getAsBoolean());
        String settings = game.drawn("settings");
        assertTrue(settings.contains("Settings\n3-Day Free Trial Available\nLicense Key\nUsage Limits"), settings);
        // The drawn text is matched as one block, so a change in row order or label wording in the
        // modal breaks it.
        assertTrue(settings.contains("Open Key: ;\nSplit Key: '\nMob Test: OFF\nIdle End: 45s\nChat Notice: ON\n+ Sample Game\nSave & Close"), settings);
        // With Mob Test on, the Zombie is accepted as an opponent and its fight is saved.
        assertTrue(game.matches().stream().anyMatch(r -> "Zombie".equals(r.opponentName)), "Mob Test lets a mob be the opponent");
        assertFalse(out.contains("[chat] [PvP Tempo] Saved"), "no notice with Chat Notice off");
        assertTrue(game.drawn("sample").contains("vs SampleDuelist"), "+ Sample Game adds and selects the sample");
        // Two matches: the Zombie fight and the added sample.
        assertEquals(2, game.matches().size());
    }

    @Test
    void rebindingWritesOptionsAndEscCancels() throws Exception {
        StandInGame game = new StandInGame(dir);
        // Clicking Open Key and pressing k rebinds it to K. Clicking Split Key and pressing esc
        // cancels that rebind and leaves '. The next two escs close the modal and the screen. Each
        // "screen" action then prints which screen is open after ; and after k.
        game.play(ReviewScreenTest.OPEN, "tick", ReviewScreenTest.SKIP_ACTIVATION, SETTINGS,
                OPEN_KEY, "key k", SPLIT_KEY, "key esc", game.shot("rebound"),
                "key esc", "key esc", "tick", "screen", "key ;", "tick", "screen", "key k", "tick", "screen");

        // The new binding is written to options.txt under the key's name, so it survives a
        // restart.
        assertTrue(game.read("options.txt").contains("key_key.solvovan.open_review:75"), game.read("options.txt"));
        assertTrue(game.read("options.txt").contains("key_key.solvovan.split_match:39"));
        assertTrue(game.drawn("rebound").contains("Open Key: K\nSplit Key: '"), game.drawn("rebound"));
        // One entry per "screen" action: after closing, after pressing ;, and after pressing K.
        assertEquals(List.of("none", "none", "com.solvovan.ui.SolvoVanScreen"), game.screens(),
                "; no longer opens the screen and K does:\n" + game.output);
    }
}
