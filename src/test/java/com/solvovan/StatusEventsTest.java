/*
 * Scripts one game session of entity-status packets and player state changes that drive totem,
 * shield and stun-slam tracking. It then checks the counters and event details of the one match
 * that was saved.
 */
package com.solvovan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.solvovan.model.CombatEventType;
import com.solvovan.model.FightMetrics;
import com.solvovan.model.FightRecord;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 6: totem pops, shield blocks and disables from entity-status packets, and the stun-slam chain. */
class StatusEventsTest {
    @TempDir
    Path dir;

    @Test
    void totemsShieldsAndAStunSlam() throws Exception {
        StandInGame game = new StandInGame(dir);
        // Every counter checked below must come out at exactly 1. The shield cooldown after the
        // disable, the status sent for the bystander Bob and the final status on Rival must
        // therefore not add to them. The shield break while airborne after a 3-block fall,
        // followed by a mace attack and hurt, is the chain that counts as a landed slam.
        game.play("give main diamond_axe", "give 1 mace", "spawn Rival 2.5 64 0", "aim Rival", "attack",
                "status Rival 35", "status me 35", "status me 29",
                "status me 30", "set me cooldown shield on", "tick 2",          // the cooldown is the same disable
                "set me onground false", "set me fall 3", "status Rival 30",   // breaking their shield mid-air arms a slam
                "give main mace", "attack", "hurt Rival 8 by me", "tick",
                "spawn Bob 30 64 0", "status Bob 35", "status Rival 3");

        // The session has one fight, so the first saved match is that fight.
        FightRecord fight = game.matches().get(0);
        FightMetrics m = fight.metrics;
        assertEquals(1, m.oppTotemsPopped);
        assertEquals(1, m.selfTotemsPopped);
        assertEquals(1, m.shieldBlocks);
        assertEquals(1, m.shieldDisablesTaken);
        assertEquals(1, m.shieldDisablesDealt);
        assertEquals(1, m.stunSlamAttempts);
        assertEquals(1, m.stunSlamsLanded);
        assertEquals(1, m.maceSmashConfirmed);
        // Only set because a hit followed the shield disable, giving a follow-up time to average.
        assertNotNull(m.avgShieldDisableFollowupMs);
        // The detail carries the fall distance set by "set me fall 3", printed with one decimal.
        assertEquals(List.of("Landed stun slam (3.0b fall)"), MeleeRecordingTest.details(fight, CombatEventType.STUN_SLAM));
        // Details are listed in the order the packets arrived: the opponent's totem first, then
        // the player's.
        assertEquals(List.of("Rival popped Totem of Undying", "You popped Totem of Undying"),
                MeleeRecordingTest.details(fight, CombatEventType.TOTEM_POP));
    }
}
