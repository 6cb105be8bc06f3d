/*
 * Starts the game with no config file and one match file already on disk, opens the review screen,
 * and checks the loader's log lines, the config the first start writes, and that the stored match
 * is listed.
 */
package com.solvovan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 1: the loader starts the mod through its client entrypoint, with the mixins applied. */
class StartupTest {
    @TempDir
    Path dir;

    @Test
    void firstStartWritesConfigLoadsMatchesAndRegistersKeysAndHandlers() throws Exception {
        StandInGame game = new StandInGame(dir);
        // The constructor always writes a config, so deleting it here makes this a real first
        // start in which the game must create its own.
        Files.delete(dir.resolve("config/solvovan.json"));
        Path stored = dir.resolve("config/solvovan/matches/old_1.json");
        Files.createDirectories(stored.getParent());
        // The stored match holds only these four fields, so loading must cope with everything else
        // missing.
        Files.writeString(stored, "{\"id\":\"old_1\",\"startedAtEpochMs\":1000,\"opponentName\":\"StoredRival\",\"result\":\"LOSS\"}");

        // Pressing ; here opens the review screen, so the screenshot captures its match list.
        String out = game.play("key ;", "tick", game.shot("open"));

        assertTrue(out.contains("Mixin transformed net.minecraft.class_310"), out);
        assertTrue(out.contains("Mixin transformed net.minecraft.class_634"), out);
        assertTrue(out.contains("PvP Review initialized!"), out);
        JsonObject config = JsonParser.parseString(game.read("config/solvovan.json")).getAsJsonObject();
        // The first start must generate an install id rather than leave it blank.
        assertFalse(config.get("installId").getAsString().isBlank());
        assertEquals(45, config.get("autoEndSeconds").getAsInt());
        assertTrue(game.drawn("open").contains("StoredRival"), "the stored match is listed");
    }
}
