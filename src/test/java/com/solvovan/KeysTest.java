/*
 * Presses the split key and the open key, each step followed by a tick. Split must save the
 * running match with a chat notice, and must say nothing when no fight is running. The open key
 * toggles the review screen open and then shut.
 */
package com.solvovan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.solvovan.model.FightResult;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 8 and 9: the split key and the open key, through the end-of-tick handler. */
class KeysTest {
    @TempDir
    Path dir;

    @Test
    void splitKeySavesTheRunningMatchAndDoesNothingWithoutOne() throws Exception {
        StandInGame game = new StandInGame(dir);
        String out = game.play("key '", "tick", "messages",
                "spawn Rival 2 64 0", "aim Rival", "attack", "key '", "tick", "attack", "key '", "tick");

        assertFalse(out.substring(0, out.indexOf("> spawn")).contains("[chat]"), "no fight, no message:\n" + out);
        // There are two split notices for two fights, because the attack after the first split
        // opens a new match, which the last split then saves.
        assertEquals(2, out.split("\\[chat\\] \\[PvP Tempo\\] Current match saved & split\\.", -1).length - 1, out);
        assertEquals(2, game.matches().size(), "the swing after a split opens a new match");
        assertEquals(FightResult.ENDED, game.matches().get(0).result);
    }

    @Test
    void openKeyOpensTheReviewScreenAndClosesIt() throws Exception {
        StandInGame game = new StandInGame(dir);
        String out = game.play("key ;", "tick", "screen", "key ;", "tick", "screen");
        // screens() holds one entry per screen step, here the review screen and then none.
        assertEquals(List.of("com.solvovan.ui.SolvoVanScreen", "none"), game.screens(), out);
    }
}
