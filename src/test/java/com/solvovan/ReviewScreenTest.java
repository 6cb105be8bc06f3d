/*
 * Drives the review screen with scripted clicks, keys and wheel scrolls at fixed window
 * coordinates, and compares the drawn text of named snapshots. Every session clicks
 * SKIP_ACTIVATION right after opening, so the activation overlay does not take the later clicks.
 * The constants and match builder here are shared with the coach and activation tests. The tests
 * cover the empty state and sample game, the sidebar with a live match, a fight that ends while
 * the screen is open, and the Data tab's sections with scrolling.
 */
package com.solvovan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solvovan.model.CombatEvent;
import com.solvovan.model.CombatEventType;
import com.solvovan.model.FightRecord;
import com.solvovan.model.FightResult;
import com.solvovan.model.PvPMode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 10: the review screen, opened with ; and used with clicks, keys and the wheel (854x480). */
class ReviewScreenTest {
    static final String OPEN = "key ;";
    static final String SKIP_ACTIVATION = "click 427 320";
    static final String OVERVIEW_TAB = "click 240 17";
    static final String DATA_TAB = "click 300 17";

    @TempDir
    Path dir;

    /**
     * Builds a finished match with a 30-second duration and 7 confirmed hits. Its start time
     * orders it: the sidebar lists the latest start first, below any live match, while matches()
     * reads the earliest first.
     */
    static FightRecord match(String id, long start, String opponent, FightResult result) {
        FightRecord r = new FightRecord();
        r.id = id;
        r.startedAtEpochMs = start;
        r.durationMs = 30_000;
        r.opponentName = opponent;
        r.result = result;
        r.metrics.confirmedHits = 7;
        return r;
    }

    /** Row i of the sidebar (no scrolling). */
    static String row(int i) {
        // Rows start at y 80 and are 39 pixels apart, so row(1) clicks 60 119 and row(3) would
        // click 60 197.
        return "click 60 " + (80 + 39 * i);
    }

    @Test
    void emptyStateSampleGameOverviewModeCycleCopyAndClose() throws Exception {
        StandInGame game = new StandInGame(dir);
        // After the empty snapshot, the next click loads the sample game that the overview
        // snapshot shows. The clicks that follow cycle its mode and copy its summary, which the
        // clipboard step prints.
        String out = game.play(OPEN, "tick", SKIP_ACTIVATION, game.shot("empty"),
                "click 520 277", game.shot("overview"),
                "click 250 66", "click 751 59", "clipboard", game.shot("cycled"),
                "key esc", "tick", "screen");

        assertTrue(game.drawn("empty").contains("No matches recorded yet\nFinish a duel and press ; to review it.\nLoad Sample Game"));
        String overview = game.drawn("overview");
        for (String part : List.of("vs SampleDuelist", "SpearMace", "72% hits · 58.5 dmg · 4-hit combo · 1/2 stun slams",
                "What went well", "Landed 1/2 stun slam cleanly.", "What to improve", "Strafed left 3 trades in a row — flip")) {
            assertTrue(overview.contains(part), part + " in\n" + overview);
        }
        FightRecord sample = game.matches().get(0);
        // The sample starts as SpearMace, and a single click moves it to Crystal. The change is
        // saved, so matches() reads it back.
        assertEquals(PvPMode.CRYSTAL, sample.mode, "clicking the mode cycles it and saves the match");
        assertTrue(game.drawn("cycled").contains("Crystal\n · 0:48"));
        assertTrue(out.contains("clipboard:\nvs SampleDuelist · Crystal · Win (0:48)\n72% hits · 58.5 dmg · 4-hit combo\n+ "), out);
        // Only one screen step runs, after Esc, so the single none shows the screen closed.
        assertEquals(List.of("none"), game.screens(), "Esc closes the screen");
    }

    @Test
    void sidebarLiveLockSelectDeleteFilterAndEndMatch() throws Exception {
        StandInGame game = new StandInGame(dir).store(
                match("m1", 1000, "Alex", FightResult.WIN), match("m2", 2000, "Blake", FightResult.LOSS),
                match("m3", 3000, "Alex", FightResult.DRAW));
        // Casey has the latest stored start and a saved AI review, so row(1), just below the live
        // match, must show the stored coach lists and a Refresh link.
        FightRecord reviewed = match("m4", 4000, "Casey", FightResult.WIN);
        reviewed.aiReviewed = true;
        reviewed.coachWell = List.of("Stored AI strength.");
        reviewed.coachBetter = List.of("Stored AI fix.");
        game.store(reviewed);

        // The attack opens a live match against Rival before the screen opens, so Rival heads the
        // sidebar at row 0 and every stored match sits one row lower.
        game.play("spawn Rival 2 64 0", "aim Rival", "attack",
                OPEN, "tick", SKIP_ACTIVATION, game.shot("live"),
                row(1), game.shot("stored-review"),
                "click 168 204", game.shot("deleted"),                         // the x on row 3 (Blake), shown on hover
                row(1), DATA_TAB, "click 504 56", "click 300 99", game.shot("filtered"), // Opponents: click Alex
                "click 160 50", game.shot("all"),
                "click 542 17", game.shot("ended"));

        String live = game.drawn("live");
        assertTrue(live.contains("Live\nRival") && live.indexOf("Rival") < live.indexOf("Casey"), "the live match comes first");
        assertTrue(live.contains("Recording match...\nReview unlocks once the match ends."), live);
        assertTrue(live.contains("● Recording") && live.contains("End Match"), live);
        String stored = game.drawn("stored-review");
        assertTrue(stored.contains("vs Casey") && stored.contains("Stored AI strength.") && stored.contains("Stored AI fix.")
                && stored.contains("Refresh"), stored);
        assertFalse(Files.exists(dir.resolve("config/solvovan/matches/m2.json")), "Blake's match is deleted");
        assertFalse(game.drawn("deleted").contains("Blake"));
        String filtered = game.drawn("filtered");
        // Choosing Alex under Opponents filters the sidebar to Alex's matches and hides Casey,
        // with All offered to clear the filter; the next click brings Casey back.
        assertTrue(filtered.contains("All") && !filtered.contains("Casey") && filtered.contains("Alex"), filtered);
        assertTrue(game.drawn("all").contains("Casey"));
        List<FightRecord> saved = game.matches();
        // The live match is saved last, with result ENDED, so it is the final entry of matches().
        assertEquals("Rival", saved.get(saved.size() - 1).opponentName, "End Match saves the live match");
        assertEquals(FightResult.ENDED, saved.get(saved.size() - 1).result);
        assertFalse(game.drawn("ended").contains("● Recording"));
    }

    @Test
    void aFightThatEndsWhileTheScreenIsOpenLeavesTheList() throws Exception {
        StandInGame game = new StandInGame(dir);
        game.play("spawn Hal 2 64 0", "hurt Hal 1 by me", OPEN, "tick", SKIP_ACTIVATION, // opened by a packet alone
                "world arena", "tick 2", game.shot("ended"));

        // The world change ends a fight that holds nothing, so the fight is dropped rather than
        // saved and the list falls back to its empty text.
        assertTrue(game.matches().isEmpty(), "nothing in it: not saved");
        assertTrue(game.drawn("ended").contains("No matches yet."), game.drawn("ended"));
    }

    @Test
    void dataTabSectionsTimelineChipsAndScrolling() throws Exception {
        FightRecord longMatch = match("long", 5000, "Dana", FightResult.LOSS);
        // Forty ATTACK events half a second apart, together with eight wrapping strengths, make
        // the timeline and the overview taller than the view, so the wheel and page up have
        // something to scroll.
        for (int i = 0; i < 40; i++) longMatch.events.add(new CombatEvent(CombatEventType.ATTACK, i * 500L, "swing " + i));
        longMatch.aiReviewed = true;
        for (int i = 0; i < 8; i++) {
            longMatch.coachWell.add("A long stored strength that wraps over more than one line of the card, number " + i);
        }
        StandInGame game = new StandInGame(dir).store(longMatch);
        // The newly added sample game is the one selected, so the first Data tab snapshots
        // describe it; row(1) later selects Dana, listed below the newer sample.
        game.play(OPEN, "tick", SKIP_ACTIVATION, "click 785 17", "click 510 292", DATA_TAB, game.shot("combat"), // + Sample Game
                "click 312 56", game.shot("movement"), "click 372 56", game.shot("items"),
                "click 432 56", game.shot("timeline"), "click 483 168", game.shot("timeline-mode"),
                "click 504 56", game.shot("opponents"), "click 582 56", game.shot("stats"),
                row(1), "click 432 56", "click 238 168", "scroll 500 300 -3", game.shot("wheel"),
                "key pageup", game.shot("top"),
                OVERVIEW_TAB, game.shot("overview-top"), "scroll 500 300 -3", game.shot("overview-wheel"),
                "key pageup", "scroll 500 300 -2", "click 250 40", "click 790 12", game.shot("settings")); // header under the top bar

        // The swing count, strafe share and opponent row are the sample's figures, and the career
        // summary counts the sample's win and Dana's loss as 1-1-0.
        assertTrue(game.drawn("combat").contains("Hit Confirmation\nTotal swings\n34"));
        assertTrue(game.drawn("movement").contains("Strafe Balance\nLeft 64%"));
        assertTrue(game.drawn("items").contains("Defense & Survival") && game.drawn("items").contains("Consumables & Utility"));
        String timeline = game.drawn("timeline");
        assertTrue(timeline.contains("Health\n■ You\n■ Enemy") && timeline.contains("HIT_CONFIRMED"), timeline);
        String modeOnly = game.drawn("timeline-mode");
        // After the click inside the timeline, it must show the mode-specific spear and mace
        // events and no HIT_CONFIRMED.
        assertTrue(modeOnly.contains("SPEAR_THRUST") && modeOnly.contains("MACE_SMASH") && !modeOnly.contains("HIT_CONFIRMED"), modeOnly);
        assertTrue(game.drawn("opponents").contains("SampleDuelist\nSpearMace\n1-0-0\n72%"));
        assertTrue(game.drawn("stats").contains("Career Summary\nMatches played\n2\nRecord (W-L-D)\n1-1-0"));
        assertFalse(game.drawn("wheel").contains("Health"), "the wheel scrolls the timeline");
        assertTrue(game.drawn("top").contains("Health"), "page up goes back to the top");
        assertTrue(game.drawn("overview-top").contains("vs Dana"));
        assertFalse(game.drawn("overview-wheel").contains("vs Dana"), "the wheel scrolls the overview");
        // With the overview scrolled two notches, the match header sits under the top bar, so the
        // clicks there must reach only the top bar: Settings opens, and the hidden mode label is
        // not cycled.
        assertTrue(game.drawn("settings").contains("Save & Close"), "Settings takes the click, not the scrolled Refresh link");
        // DUEL is the mode Dana's match was stored with, so any click on the hidden label would
        // have changed it.
        assertEquals(PvPMode.DUEL, game.matches().get(0).mode, "the mode label hidden under the top bar takes no click");
    }
}
