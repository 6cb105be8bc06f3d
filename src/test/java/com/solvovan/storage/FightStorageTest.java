/*
 * Exercises FightStorage against a temporary folder. Saving writes one JSON file per match under
 * solvovan/matches, and a new FightStorage on the same folder reloads them. The query methods
 * build per-opponent summaries, career stats and the memory text given to the coach. Several tests
 * build a second FightStorage to show that the data comes back from disk, not just from memory.
 */
package com.solvovan.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solvovan.model.FightRecord;
import com.solvovan.model.FightResult;
import com.solvovan.model.PvPMode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 14: matches persist, replace by id, prune past the cap, and feed the Data tab and coach memory. */
class FightStorageTest {
    @TempDir
    Path dir;

    /**
     * Sets only these five fields; everything else keeps the FightRecord defaults, so metrics
     * start at zero.
     */
    private static FightRecord fight(String id, long start, String opponent, FightResult result, PvPMode mode) {
        FightRecord r = new FightRecord();
        r.id = id;
        r.startedAtEpochMs = start;
        r.opponentName = opponent;
        r.result = result;
        r.mode = mode;
        return r;
    }

    @Test
    void savedMatchesReloadNewestFirstInANewStorage() throws Exception {
        FightStorage storage = new FightStorage(dir, 200);
        storage.save(fight("a", 1000, "Alex", FightResult.WIN, PvPMode.SWORD));
        storage.save(fight("b", 2000, "Blake", FightResult.LOSS, PvPMode.CRYSTAL));
        // An unparseable file is placed beside the saved ones; loading must skip it, not fail.
        Files.writeString(dir.resolve("solvovan/matches/broken.json"), "{not json");
        // A hand-written file with only an id and a start time, missing mode, notes and the rest.
        Files.writeString(dir.resolve("solvovan/matches/c.json"), "{\"id\":\"c\",\"startedAtEpochMs\":500}");

        List<FightRecord> reloaded = new FightStorage(dir, 200).getAllMatches();

        // Newest first by start time: b (2000), a (1000), c (500). The broken file is left out.
        assertEquals(List.of("b", "a", "c"), reloaded.stream().map(r -> r.id).toList());
        assertEquals(PvPMode.CRYSTAL, reloaded.get(0).mode);
        // A file saved without coach notes gets them filled in when it is loaded.
        assertFalse(reloaded.get(2).localCoachNotes.isEmpty(), "coach notes are filled in for a file without them");
    }

    @Test
    void savingTheSameIdReplacesTheMatchAndItsFile() throws Exception {
        FightStorage storage = new FightStorage(dir, 200);
        storage.save(fight("Fight 1", 1000, "Alex", FightResult.LIVE, PvPMode.DUEL));
        // The same id saved a second time with a new result and mode must replace the first
        // record, not add a second one.
        FightRecord changed = fight("Fight 1", 1000, "Alex", FightResult.WIN, PvPMode.AXE);
        storage.save(changed);

        assertEquals(1, storage.getAllMatches().size());
        assertEquals(PvPMode.AXE, new FightStorage(dir, 200).getAllMatches().get(0).mode);
        try (var files = Files.list(dir.resolve("solvovan/matches"))) {
            // The file name comes from the id: "Fight 1" becomes fight_1.json. Only one file is
            // left after the second save.
            assertEquals(List.of("fight_1.json"), files.map(p -> p.getFileName().toString()).toList());
        }
    }

    @Test
    void pruningPastTheCapRemovesTheOldestUnpinnedMatch() throws Exception {
        // A requested cap of 3 is raised to the floor of 10.
        FightStorage storage = new FightStorage(dir, 3); // the cap never goes below 10
        FightRecord oldestPinned = fight("m0", 0, "P", FightResult.WIN, PvPMode.DUEL);
        oldestPinned.pinned = true;
        storage.save(oldestPinned);
        // Eleven matches in all, one of them pinned. Going one over the cap removes m1, because m0
        // is older but pinned.
        for (int i = 1; i <= 10; i++) storage.save(fight("m" + i, i * 1000L, "P", FightResult.WIN, PvPMode.DUEL));

        List<String> ids = storage.getAllMatches().stream().map(r -> r.id).toList();
        assertEquals(10, ids.size());
        assertTrue(ids.contains("m0"), "pinned matches are kept");
        assertFalse(ids.contains("m1"), "the oldest unpinned match goes");
        // Pruning deletes the match's file as well as the in-memory record.
        assertFalse(Files.exists(dir.resolve("solvovan/matches/m1.json")));
    }

    @Test
    void opponentSummariesAndCareerStats() {
        FightStorage storage = new FightStorage(dir, 200);
        FightRecord a = fight("a", 1000, "Alex", FightResult.WIN, PvPMode.SWORD);
        // Alex's first match won 3 of 4 exchanges (75%) and dealt 10 more damage than it took (30
        // - 20).
        a.metrics.totalExchanges = 4;
        a.metrics.exchangesWon = 3;
        a.metrics.totalDamageDealt = 30.0;
        a.metrics.totalDamageTaken = 20.0;
        storage.save(a);
        storage.save(fight("b", 2000, "Alex", FightResult.DRAW, PvPMode.SWORD));
        storage.save(fight("c", 3000, "Blake", FightResult.LOSS, PvPMode.CRYSTAL));
        storage.save(fight("d", 4000, "Blake", FightResult.LIVE, PvPMode.CRYSTAL));
        // Match d is still LIVE, so the career stats below leave it out.
        storage.save(fight("e", 5000, "Casey", FightResult.WIN, PvPMode.CRYSTAL));

        List<FightStorage.OpponentSummary> opponents = storage.getOpponentSummaries();
        // The two opponents with two matches each come before Casey, even though Casey has the
        // newest match, and Blake comes ahead of Alex.
        assertEquals(List.of("Blake", "Alex", "Casey"), opponents.stream().map(o -> o.opponentName).toList());
        FightStorage.OpponentSummary alex = opponents.get(1);
        assertEquals(1, alex.wins);
        assertEquals(1, alex.draws);
        // Match b has no exchanges or damage, yet the averages are 75 and 10. Matches without that
        // data are therefore left out of the average instead of counting as zero.
        assertEquals(75.0, alex.avgExchangeWinPct);
        assertEquals(10.0, alex.avgDamageDiff);
        // Neither Alex match has hit-confirm data, so that average is null rather than 0.
        assertNull(alex.avgHitConfirmPct);

        FightStorage.PlayerStats stats = storage.getPlayerStats();
        assertEquals(4, stats.totalMatches, "the live match is left out");
        // Wins a and e, loss c, draw b: 2 of 3 decided matches is about 66.7%.
        assertEquals(100.0 * 2 / 3, stats.winRatePct, 1e-9, "draws do not count against the win rate");
        // Sword (a, b) and Crystal (c, e) each have two finished matches; e is the newest, so
        // Crystal wins the tie.
        assertEquals(PvPMode.CRYSTAL, stats.favoriteMode, "a tie goes to the mode of the newest match");
        assertEquals(1, stats.modeWld.get(PvPMode.CRYSTAL)[1]);
    }

    @Test
    void playerMemoryLeavesOutTheCurrentLiveAndSampleMatches() {
        FightStorage storage = new FightStorage(dir, 200);
        // With no other saved matches the memory text is empty.
        assertEquals("", storage.buildPlayerMemoryContext(fight("x", 1, "Nobody", FightResult.WIN, PvPMode.DUEL)));
        // Saved as "alex" while the current match says " Alex ", so head-to-head matching must
        // ignore case and surrounding spaces.
        storage.save(fight("prev", 1000, "alex", FightResult.WIN, PvPMode.SWORD));
        storage.save(fight("live", 2000, "Alex", FightResult.LIVE, PvPMode.SWORD));
        storage.createSampleMatch();
        FightRecord current = fight("now", 3000, " Alex ", FightResult.LOSS, PvPMode.SWORD);
        storage.save(current);

        String memory = storage.buildPlayerMemoryContext(current);

        // Only "prev" counts: the live match, the sample and the current match itself are all left
        // out.
        assertTrue(memory.contains("Recent overall record (1 previous games): 1W-0L"), memory);
        assertTrue(memory.contains("- Sword baseline (last 1 games)"), memory);
        assertTrue(memory.contains("Head-to-head vs Alex (1 prior games): 1W-0L"), memory);
        assertFalse(memory.contains("SampleDuelist"), memory);
    }
}
