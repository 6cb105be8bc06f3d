/*
 * Feeds hand-set FightMetrics to LocalCoachEngine.analyzeWell, analyzeBetter and analyze. It
 * checks which sentences come out, in what order and how many, and which fallback line appears
 * when nothing qualifies.
 */
package com.solvovan.tracker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solvovan.model.FightRecord;
import com.solvovan.model.PvPMode;

import java.util.List;

import org.junit.jupiter.api.Test;

/** The local coach's rules behind the Overview's "what went well / what to improve". */
class LocalCoachEngineTest {

    @Test
    void strengthsNeedEnoughEvidenceAndFallBackWhenThereIsNone() {
        // Null gives an empty list, while an empty fight gives the fallback sentence below.
        assertEquals(List.of(), LocalCoachEngine.analyzeWell(null));
        FightRecord fight = new FightRecord();
        assertEquals(List.of("Not enough fight data yet — play a fuller duel."), LocalCoachEngine.analyzeWell(fight));

        fight.metrics.hitConfirmRatePct = 100.0;
        fight.metrics.confirmedHits = 3;
        // Three hits and no misses make only three resolved swings, so the 100% rate is not
        // praised. After one miss is added below, four swings at 75% are enough.
        assertEquals(List.of("Landed 3 confirmed hits across the duel."), LocalCoachEngine.analyzeWell(fight),
                "three resolved swings are too few to praise the hit rate");

        fight.metrics.confirmedMisses = 1;
        fight.metrics.hitConfirmRatePct = 75.0;
        assertTrue(LocalCoachEngine.analyzeWell(fight).get(0).startsWith("Sharp tracking — confirmed 75%"));
    }

    @Test
    void modeSpecificStrengthsComeFirstAndTheListStopsAtThree() {
        FightRecord fight = new FightRecord();
        fight.mode = PvPMode.SPEARMACE;
        fight.metrics.stunSlamsLanded = 3;
        // Landed is set above attempts (3 of 2), yet the line reads 3/3, so the total shown is
        // never below the landed count.
        fight.metrics.stunSlamAttempts = 2;
        fight.metrics.confirmedHits = 8;
        fight.metrics.hitConfirmRatePct = 80.0;
        fight.metrics.totalExchanges = 2;
        fight.metrics.firstHitAdvantagePct = 100.0;
        // These metrics qualify for more than three strengths. The mode-specific slam line leads,
        // and the list is cut at three, dropping the combo line.
        fight.metrics.longestComboDealt = 5;

        List<String> well = LocalCoachEngine.analyzeWell(fight);

        assertEquals(3, well.size());
        assertEquals("Landed 3/3 stun slams cleanly.", well.get(0));
        assertTrue(well.stream().noneMatch(s -> s.startsWith("Chained")), "the fourth strength is cut");
    }

    @Test
    void potMistakesComeFirstAndAHitMidPotHidesTheClosePotWarning() {
        FightRecord fight = new FightRecord();
        fight.mode = PvPMode.NETHPOT;
        fight.metrics.riskyClosePots = 3;
        // In NethPot, close pots alone make the first improvement.
        assertTrue(LocalCoachEngine.analyzeBetter(fight).get(0).startsWith("Threw 3 pots under 3.5 blocks"));

        fight.metrics.hitsTakenDuringPot = 1;
        fight.metrics.panicPots = 2;
        fight.metrics.overhealPots = 2;
        fight.metrics.risingJumpSwings = 4;
        // After a hit mid-pot and more mistakes, the list is capped at three. The pot-punish line
        // takes second place, and both the close-pot and jump-swing lines are gone.
        List<String> better = LocalCoachEngine.analyzeBetter(fight);
        assertEquals(3, better.size());
        assertTrue(better.get(1).startsWith("Got punished 1 time mid-pot"), better.toString());
        assertTrue(better.stream().noneMatch(s -> s.startsWith("Threw") || s.startsWith("Swung")), better.toString());
    }

    @Test
    void sprintResetAdviceOnlyForMeleeModesAndAFallbackOtherwise() {
        FightRecord fight = new FightRecord();
        fight.metrics.confirmedHits = 6;
        fight.metrics.sprintResetRatePct = 10.0;
        // Only six hits at a 10% reset rate, but the default Duel mode gets no sprint-reset
        // advice, so the fallback line is returned.
        assertEquals(List.of("No major mistakes stood out — click Ask AI for a deeper breakdown."),
                LocalCoachEngine.analyzeBetter(fight), "Duel is not one of the sprint-reset modes");
        fight.mode = PvPMode.SWORD;
        assertTrue(LocalCoachEngine.analyzeBetter(fight).get(0).startsWith("Barely resetting sprint"));

        List<String> feed = LocalCoachEngine.analyze(fight);
        // analyze puts strengths, marked "+ ", before improvements, marked "- ".
        assertTrue(feed.get(0).startsWith("+ ") && feed.get(feed.size() - 1).startsWith("- "), feed.toString());
    }
}
