/*
 * Fights one opponent with a sword and checks how each swing is resolved. A swing can be confirmed
 * by a seen health drop, or by a damage, hurt-animation or status packet; it is left unresolved
 * when the confirmation comes too late, and counts as a miss when the player aims away. The test
 * also covers a hit taken with knockback, a sprint reset, a crit, strafing, and the mode following
 * the kit. details lists the event details of one type in recording order and is shared with other
 * tests.
 */
package com.solvovan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solvovan.model.CombatEvent;
import com.solvovan.model.CombatEventType;
import com.solvovan.model.FightMetrics;
import com.solvovan.model.FightRecord;
import com.solvovan.model.FightResult;
import com.solvovan.model.PvPMode;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 2 (and 7 during a fight): swings through the attack mixin, packets through the packet mixin. */
class MeleeRecordingTest {
    @TempDir
    Path dir;

    static List<String> details(FightRecord r, CombatEventType type) {
        return r.events.stream().filter(e -> e.type == type).map(e -> e.detail).toList();
    }

    @Test
    void swingsPacketsAndHpDropsFillTheRecord() throws Exception {
        StandInGame game = new StandInGame(dir);
        game.play("give main diamond_sword", "spawn Rival 2.8 64 0", "aim Rival",
                "set me sprinting true", "attack", "hurt Rival 6 by me",             // confirmed with the HP drop seen
                "attack", "hurt Rival 0 by me",                                      // no HP change seen: the damage packet confirms
                "set me strafe left", "tick 3",
                "set me velocity 0.4 0.3 0", "hurt me 4 by Rival", "tick 3",         // hit taken with knockback
                "set me velocity 0 0 0", "set me sprinting false", "tick", "set me sprinting true",
                "attack", "hurt Rival 0", "tick 12",                                 // sprint reset, no attacker named: the tilt packet confirms
                "set me sprinting false", "set me onground false", "set me fall 1.0",
                "attack", "status Rival 2", "tick 2",                                // crit, confirmed by the status packet
                "set me onground true", "set me fall 0", "attack", "wait 0.5", "hurt Rival 1 by me", "tick", // too late: unresolved
                "aim none", "attack", "tick",                                        // whiff near the opponent
                "give 5 end_crystal", "tick 21", "status Rival 3");

        FightRecord fight = game.matches().get(0);
        FightMetrics m = fight.metrics;
        assertEquals("Rival", fight.opponentName);
        assertEquals(FightResult.WIN, fight.result);
        // There are six swings: four confirmed, one unresolved after the half-second wait, and one
        // whiff with the aim cleared.
        assertEquals(6, m.totalSwings);
        assertEquals(4, m.confirmedHits);
        assertEquals(1, m.unresolvedAttempts);
        assertEquals(1, m.confirmedMisses);
        assertEquals(1, m.critHits);
        assertEquals(1, m.sprintResetHits);
        assertEquals(1, m.hitsTaken);
        assertEquals(1, m.knockbacksTaken);
        // Only the first hit's 6 HP counts, because the packet-confirmed hits show no HP change
        // and the late hurt of 1 belongs to the unresolved swing.
        assertEquals(6.0, m.totalDamageDealt, 1e-6, "only confirmed HP drops count");
        assertEquals(4.0, m.totalDamageTaken, 1e-6);
        assertEquals(2, m.longestComboDealt);
        assertTrue(m.totalExchanges >= 1 && m.leftStrafePct > 0 && m.crosshairOnTargetPct > 0);
        assertNotNull(m.avgAttackDistance);
        assertTrue(fight.hpSamples.size() >= 3);
        // Each detail is cut before its first ' [' so that only the confirmation source is
        // compared. Three HIT_CONFIRMED details are expected although four hits are confirmed; the
        // crit is checked through CRIT_HIT below.
        assertEquals(List.of("Confirmed -6.0 HP (20.0 -> 14.0)", "Confirmed via packet", "Confirmed via hurtAnim"),
                details(fight, CombatEventType.HIT_CONFIRMED).stream().map(d -> d.substring(0, d.indexOf(" ["))).toList());
        assertEquals(1, details(fight, CombatEventType.CRIT_HIT).size());
        // The hit taken is the 4 HP from Rival given while the player's velocity was set for
        // knockback.
        assertTrue(details(fight, CombatEventType.DAMAGE_TAKEN).get(0).startsWith("Took -4.0 HP"));
        assertEquals("Engaged Rival [Sword]", fight.events.get(0).detail);
        // The first event keeps the Sword tag from the start of the fight, while the mode reflects
        // the end crystals given late in it.
        assertEquals(PvPMode.CRYSTAL, fight.mode, "the mode follows the kit during the fight");
        assertTrue(fight.events.stream().map((CombatEvent e) -> e.type).toList().contains(CombatEventType.SPRINT_RESET));
    }
}
