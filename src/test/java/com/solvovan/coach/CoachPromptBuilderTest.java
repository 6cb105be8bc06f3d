/*
 * Calls CoachPromptBuilder.buildMatchContext directly on hand-built FightRecord objects and checks
 * the text it returns. The checks cover the header line, the fallbacks for blank or missing data,
 * which sections appear, the cap on listed trades, and how turning points are ordered and sampled.
 */
package com.solvovan.coach;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solvovan.model.CombatEvent;
import com.solvovan.model.CombatEventType;
import com.solvovan.model.ExchangeRecord;
import com.solvovan.model.FightRecord;
import com.solvovan.model.FightResult;
import com.solvovan.model.PvPMode;

import org.junit.jupiter.api.Test;

/** The match summary the AI coach gets: the sections, limits and fallbacks it is built with. */
class CoachPromptBuilderTest {

    @Test
    void summaryPrintsUnknownsAndOnlyTheSectionsTheFightHas() {
        // A null fight gives this fixed line instead of a summary.
        assertEquals("No match data available.", CoachPromptBuilder.buildMatchContext(null));
        FightRecord fight = new FightRecord();
        // A blank opponent name is printed as "unknown", like a missing one.
        fight.opponentName = "  ";
        fight.result = FightResult.WIN;
        // 125,900 ms is 125 whole seconds, printed as 2:05; the leftover 900 ms is dropped, not
        // rounded up.
        fight.durationMs = 125_900;

        String context = CoachPromptBuilder.buildMatchContext(fight);

        // A new FightRecord prints its mode as Duel.
        assertTrue(context.startsWith("FIGHT SUMMARY:\n- Mode: Duel | Opponent: unknown | Result: win | Length: 2:05\n"), context);
        assertTrue(context.contains("(hit rate: unknown)"), context);
        assertTrue(context.contains("(ideal for Duel is 2.4-3.1 blocks;"), context);
        // A fresh record has no SpearMace plays, no exchanges and no heal-pot data, so none of
        // those sections is printed.
        assertFalse(context.contains("SpearMace plays") || context.contains("TRADES:") || context.contains("Heal pot"), context);

        fight.mode = PvPMode.NETHPOT;
        fight.metrics.potionsThrown = 3;
        String pots = CoachPromptBuilder.buildMatchContext(fight);
        // No heal-specific count is set, so the line uses potionsThrown (3) instead.
        assertTrue(pots.contains("- Heal pot timing and utility: 3 heal splash pots"), "falls back to all pots thrown");
    }

    @Test
    void tradesStopAtEightAndHighSignalEventsComeFirstWithinTwelve() {
        FightRecord fight = new FightRecord();
        for (int i = 1; i <= 10; i++) {
            ExchangeRecord ex = new ExchangeRecord();
            ex.index = i;
            // Ten exchanges whose winners alternate between "YOU" and a name that is not "YOU";
            // only the first eight may be printed.
            ex.winner = i % 2 == 0 ? "YOU" : "SOMEONE";
            fight.exchanges.add(ex);
        }
        // Thirty ordinary ATTACK events one second apart, then two high-signal events later in
        // time.
        for (int i = 0; i < 30; i++) fight.events.add(new CombatEvent(CombatEventType.ATTACK, i * 1000L, "swing " + i));
        fight.events.add(new CombatEvent(CombatEventType.TOTEM_POP, 40_000L, "Opponent popped Totem"));
        CombatEvent slow = new CombatEvent(CombatEventType.POTION, 41_000L, "Strength ran out");
        slow.distance = 3.44;
        fight.events.add(slow);

        String context = CoachPromptBuilder.buildMatchContext(fight);

        assertTrue(context.contains("- Trade 8 ") && !context.contains("- Trade 9 "), context);
        // Trade 1 has no first hitter and no times set, so it prints "unknown" and 0s. Its winner
        // "SOMEONE" is not "YOU" and prints as "nobody won".
        assertTrue(context.contains("- Trade 1 (0s to 0s): unknown got first hit") && context.contains("-> nobody won"), context);
        String points = context.substring(context.indexOf("KEY TURNING POINTS:\n"));
        String[] lines = points.split("\n");
        // One heading line plus twelve turning points.
        assertEquals(13, lines.length, points);
        // The totem pop and the potion event come first even though they happened last.
        assertEquals("- at 00:40.000: Opponent popped Totem", lines[1]);
        // A distance of 3.44 is printed with one decimal as 3.4.
        assertEquals("- at 00:41.000: Strength ran out (3.4 blocks away)", lines[2]);
        // With two of the twelve lines taken, 30 ordinary events share 10 lines, and the test
        // expects every third one starting at swing 0.
        assertEquals("- at 00:00.000: swing 0", lines[3]);
        assertEquals("- at 00:03.000: swing 3", lines[4], "ordinary events are sampled at a fixed step");
    }
}
