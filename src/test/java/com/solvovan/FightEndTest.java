/*
 * Plays a chain of fights, each opened by spawning, aiming at and hitting a new opponent, and ends
 * each one differently: a kill, the player's own death, chat lines, a world change, spectator
 * mode, a long teleport and leaving. A fight opened only by a damage packet is split at once and
 * must not be saved. The second test lets a fight go idle past autoEndSeconds with the save notice
 * off. Results and end reasons are read back from the saved records.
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

/** Job 3: every way the tracker ends a fight, the save and its chat notice. */
class FightEndTest {
    @TempDir
    Path dir;

    /** Opens a fight against a new opponent next to the player. */
    private static String[] fightWith(String name, double x) {
        // Each fight uses a new name, so each saved record can be tied to the way it ended through
        // opponentName.
        return new String[]{"spawn " + name + " " + x + " 64 0", "aim " + name, "attack"};
    }

    private static String[] concat(String[]... parts) {
        // Flattens the step groups, in order, into the single argument list that play takes.
        return java.util.Arrays.stream(parts).flatMap(java.util.Arrays::stream).toArray(String[]::new);
    }

    @Test
    void deathChatLevelSpectatorTeleportAndLeavingEndAndSaveTheFight() throws Exception {
        StandInGame game = new StandInGame(dir);
        String out = game.play(concat(
                fightWith("Ann", 2), new String[]{"hurt Ann 20 by me", "tick 2"},
                fightWith("Ben", 2), new String[]{"status me 3", "tick", "set me health 20"},
                fightWith("Cid", 2), new String[]{"wait 2.1", "chat [PvP Tempo] Saved Duel vs Cid (Win) — press ; to review",
                        "chat Cid won the duel!", "tick"},
                fightWith("Dee", 2), new String[]{"wait 2.1", "chat Dee was slain by Player", "tick"},
                fightWith("Eve", 2), new String[]{"world arena", "tick 2"},
                fightWith("Fay", 2), new String[]{"set me spectator true", "tick 2", "set me spectator false"},
                fightWith("Gus", 2), new String[]{"set me pos 300 64 0", "tick 2"},
                new String[]{"spawn Hal 302 64 0", "hurt Hal 1 by me", "key '", "tick 2"},     // opened by a packet alone: nothing in it
                fightWith("Ida", 302), new String[]{"leave", "tick 2"}));

        List<FightRecord> saved = game.matches();
        assertEquals(List.of("Ann", "Ben", "Cid", "Dee", "Eve", "Fay", "Gus", "Ida"),
                saved.stream().map(r -> r.opponentName).toList(), "the empty fight against Hal is not saved");
        assertEquals(List.of(FightResult.WIN, FightResult.LOSS, FightResult.LOSS, FightResult.WIN,
                FightResult.ENDED, FightResult.ENDED, FightResult.ENDED, FightResult.ENDED),
                saved.stream().map(r -> r.result).toList());
        // Each end reason is cut from the last event's detail between the first '(' and the final
        // character. For example, 'Match ended: Ended (Combat idle timeout (20s))' gives 'Combat
        // idle timeout (20s)'.
        assertEquals(List.of("Opponent eliminated", "You were eliminated", "Match finished", "Match finished",
                "Dimension changed", "Switched to spectator", "Returned to lobby / arena reset", "Disconnected / left world"),
                saved.stream().map(r -> { String d = r.events.get(r.events.size() - 1).detail; return d.substring(d.indexOf('(') + 1, d.length() - 1); }).toList());
        // Splitting with limit -1 keeps trailing empty parts, so the number of parts minus one is
        // the number of notice lines in the output.
        assertEquals(7, out.split("\\[chat\\] \\[PvP Tempo\\] Saved ", -1).length - 1, "a notice for each save while a player is there");
        assertTrue(out.contains("[chat] [PvP Tempo] Saved Duel vs Ann (Win, 100% hit confirm) — press ; to review"), out);
    }

    @Test
    void anIdleFightEndsAfterTheConfiguredTimeWithoutANoticeWhenItIsOff() throws Exception {
        StandInGame game = new StandInGame(dir).config("\"autoEndSeconds\": 20");
        String out = game.play(concat(new String[]{"oneconfig set showSaveNotice false"}, fightWith("Ann", 2),
                new String[]{"set Ann pos 60 64 0", "wait 19", "tick", "wait 1.5", "tick"}));

        FightRecord fight = game.matches().get(0);
        assertEquals(FightResult.ENDED, fight.result);
        // With autoEndSeconds at 20, the waits of 19 and then 1.5 seconds pass the limit, so the
        // recorded duration must be at least 20000 ms.
        assertTrue(fight.durationMs >= 20_000, String.valueOf(fight.durationMs));
        assertEquals("Match ended: Ended (Combat idle timeout (20s))", fight.events.get(fight.events.size() - 1).detail);
        // With showSaveNotice turned off, no chat line of any kind may appear in the output.
        assertFalse(out.contains("[chat]"), out);
    }
}
