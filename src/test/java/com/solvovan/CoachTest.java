/*
 * Checks the AI coach in two sessions on two stored matches. The first asks for AI help without a
 * key and expects the mod's own gate. It then saves a key in Settings and asks a question,
 * expecting the server's refusal in the chat, with the key and the player's past record in the
 * request bodies. The second session clears the saved chat and opens Settings, expecting exactly
 * one more usage request.
 */
package com.solvovan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solvovan.model.FightRecord;
import com.solvovan.model.FightResult;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 13: Ask AI and Ask, gated by the mod without a key and refused by the licence server with one. */
class CoachTest {
    static final String ASK_AI = "click 799 59";

    @TempDir
    Path dir;

    @Test
    void withoutAKeyTheModAnswersWithAKeyTheServerRefusesAndTheRefusalIsKept() throws Exception {
        // prev is the single earlier win, so the review summary for cur must report 1 previous
        // game and a 1W-0L record; cur, started later, is read back as index 1.
        StandInGame game = new StandInGame(dir).store(ReviewScreenTest.match("prev", 1000, "Quinn", FightResult.WIN),
                ReviewScreenTest.match("cur", 2000, "Quinn", FightResult.LOSS));
        game.play(ReviewScreenTest.OPEN, "tick", ReviewScreenTest.SKIP_ACTIVATION, ASK_AI, "wait 0.3", game.shot("gate"),
                SettingsModalTest.SETTINGS, SettingsModalTest.KEY_FIELD, "type PVPR-TEST-KEY2-0000",
                SettingsModalTest.SAVE_AND_CLOSE, "wait 0.3", ASK_AI, "wait 1",
                "click 300 459", "type Why did Quinn win the last trade?", "click 794 459", "wait 1", game.shot("refused"));

        String gate = game.drawn("gate");
        assertTrue(gate.contains("Pro License Key required. Subscribe to get a\nkey and paste it in Settings or OneConfig."), gate);
        // The Ask header must be absent, so the chat stays closed until a key is saved.
        assertTrue(gate.contains("AI Coach — 3-Day Free Trial") && !gate.contains("\nAsk\n"), "no chat without a key");

        String review = String.join("", StandInGame.coachRequests("/v1/coach/review").stream()
                .filter(r -> r.contains("Opponent: Quinn")).toList());
        assertTrue(review.contains("Authorization: Bearer PVPR-TEST-KEY2-0000\n"), review);
        // The doubled backslash matches the newline as it is escaped inside the JSON request body,
        // not a real line break.
        assertTrue(review.contains("PLAYER PLAYSTYLE AND PREVIOUS GAMES:\\n- Recent overall record (1 previous games): 1W-0L"),
                "the summary carries the player memory:\n" + review);
        assertTrue(StandInGame.coachRequests("/v1/coach/chat").stream().anyMatch(r -> r.contains(
                "\"question\":\"Why did Quinn win the last trade?\"") && r.contains("Bearer PVPR-TEST-KEY2-0000")));
        assertTrue(StandInGame.coachRequests("/v1/usage").stream().anyMatch(r -> r.contains("Bearer PVPR-TEST-KEY2-0000")),
                "usage is refreshed with the key");

        String refused = game.drawn("refused");
        assertTrue(refused.contains("Invalid or expired license key. Check\nSettings or renew your subscription."), refused);
        assertTrue(refused.contains("You\nWhy did Quinn win the last trade?\nNotice\nInvalid or expired license key."), refused);
        FightRecord cur = game.matches().get(1);
        // The question and the refusal are both kept, first as a user message and then as a system
        // message, yet the refusal does not mark the match as AI reviewed.
        assertEquals(List.of("user", "system"), cur.coachMessages.stream().map(m -> m.role).toList());
        assertFalse(cur.aiReviewed);

        // This is counted before the second session, so the last assertion can demand exactly one
        // more keyed usage request, the one from opening Settings.
        long usageWithKey = StandInGame.coachRequests("/v1/usage").stream().filter(r -> r.contains("Bearer PVPR-TEST-KEY2-0000")).count();
        game.play(ReviewScreenTest.OPEN, "tick", "click 800 253", "tick", game.shot("cleared"), SettingsModalTest.SETTINGS, "wait 1");
        assertTrue(game.matches().get(1).coachMessages.isEmpty(), "Clear empties the saved chat");
        assertTrue(game.drawn("cleared").contains("Ask anything about the fight below."));
        assertEquals(usageWithKey + 1, StandInGame.coachRequests("/v1/usage").stream()
                .filter(r -> r.contains("Bearer PVPR-TEST-KEY2-0000")).count(), "opening Settings refreshes the usage");
    }
}
