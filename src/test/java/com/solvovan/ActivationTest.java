/*
 * Runs one session through the activation overlay, snapping the drawn text after each step: it
 * starts the trial, gets refused, skips the overlay and reopens it from the plan status. It then
 * reads the saved config to check that the trial request carried this install's installId. It also
 * checks that the refusal left neither a key nor a trial start time behind.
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

/** Job 12: the activation overlay and the plan status, against the licence server stand-in. */
class ActivationTest {
    @TempDir
    Path dir;

    @Test
    void theTrialIsRefusedAndTheOverlayCanBeSkippedAndReopened() throws Exception {
        // Each test gets a new temporary directory, so the config read below is the one this
        // session wrote, not one left from another test.
        StandInGame game = new StandInGame(dir);
        game.play(ReviewScreenTest.OPEN, "tick", game.shot("overlay"),
                "click 427 259", "wait 1", game.shot("refused"),            // Start 3-Day Free Trial
                ReviewScreenTest.SKIP_ACTIVATION, game.shot("skipped"),
                "click 665 17", game.shot("reopened"));                          // the plan status label

        JsonObject config = JsonParser.parseString(game.read("config/solvovan.json")).getAsJsonObject();
        // The request body must be exactly the installId object, so the check fails if the body
        // gains other fields or carries a different id.
        assertTrue(StandInGame.coachRequests("/v1/trial/start").stream().anyMatch(r ->
                r.contains("body: {\"installId\":\"" + config.get("installId").getAsString() + "\"}")), "the trial request reaches the server");
        assertEquals("", config.get("licenseKey").getAsString(), "a refused trial stores no key");
        assertEquals(0, config.get("trialStartedAtEpochMs").getAsLong());
        assertTrue(game.drawn("overlay").contains("3-Day Free Trial Available\n") && game.drawn("overlay").contains(
                "Start your 3-day free trial\n"), game.drawn("overlay"));
        assertTrue(game.drawn("refused").contains("Free trials are not available from this server.\nStart 3-Day Free Trial"));
        assertFalse(game.drawn("skipped").contains("TEMPO Pro"), "Continue with free local stats only closes the overlay");
        assertTrue(game.drawn("reopened").contains("TEMPO Pro\ncoachsite.example\nStart your 3-day free trial"));
    }
}
