/*
 * Turns a finished fight's recorded metrics into short coaching lines by testing thresholds on
 * FightMetrics fields. analyzeWell collects strengths and analyzeBetter collects mistakes with the
 * fix inline. Checks are gated either by the fight's mode or by metrics that only that mode's
 * actions produce. Both methods only read the record and keep no state, so they can be called in
 * any order or repeatedly. Checks run in a fixed priority order and each list is cut to its first
 * three entries, so earlier checks win when many trigger; analyze joins the two lists into one
 * prefixed feed.
 */
package com.solvovan.tracker;

import com.solvovan.model.FightMetrics;
import com.solvovan.model.FightRecord;
import com.solvovan.model.PvPMode;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Offline heuristic breakdown of a finished fight. Produces concrete,
 * attributed mistakes split into what the player did well and what to fix.
 */
public final class LocalCoachEngine {
    private LocalCoachEngine() {}

    /** What the player did well — real strengths with evidence. */
    public static List<String> analyzeWell(FightRecord fight) {
        List<String> well = new ArrayList<>();
        // A null fight or null metrics returns before the fallback at the end is reached, so this
        // is the only way the result can be empty.
        if (fight == null || fight.metrics == null) return well;
        FightMetrics m = fight.metrics;
        // A missing mode becomes DUEL, which none of the mode-specific checks below test for, so
        // only the universal strengths can apply.
        PvPMode mode = fight.mode != null ? fight.mode : PvPMode.DUEL;

        // ── Mode-specific skill wins ──
        if (mode == PvPMode.SPEARMACE && m.stunSlamsLanded > 0) {
            // The swap-time suffix is left out entirely when no average was recorded, rather than
            // printing a placeholder.
            String swap = m.avgAxeToMaceSwapMs != null
                    ? String.format(Locale.ROOT, " (%.0fms axe-to-mace swap)", m.avgAxeToMaceSwapMs) : "";
            // The denominator is max(landed, attempts), so the text never shows more landed than
            // attempted; landed 3 with attempts 2 prints "3/3".
            well.add(String.format(Locale.ROOT,
                    "Landed %d/%d stun slam%s cleanly%s.",
                    m.stunSlamsLanded, Math.max(m.stunSlamsLanded, m.stunSlamAttempts),
                    m.stunSlamsLanded == 1 ? "" : "s", swap));
        }
        // Locale.ROOT keeps the decimal formatting independent of the machine's locale; %.0f
        // rounds, so 87.6 fails the >= 88 test even though it would print as 88.
        if ((mode == PvPMode.NETHPOT || mode == PvPMode.DIAPOT)
                && m.strengthUptimePct != null && m.strengthUptimePct >= 88) {
            well.add(String.format(Locale.ROOT,
                    "Disciplined buff uptime — kept Strength active %.0f%% of the fight.", m.strengthUptimePct));
        }
        // Lower is better here: an average of 380 ms qualifies, 381 ms does not.
        if ((mode == PvPMode.CART_HT || mode == PvPMode.CART_LT)
                && m.avgCartToBowMs != null && m.avgCartToBowMs <= 380) {
            well.add(String.format(Locale.ROOT,
                    "Snappy cart ignitions — fired your bow %.0fms after placing the TNT cart.", m.avgCartToBowMs));
        }
        // Requires at least one popped totem as well as a non-null average of 350 ms or less.
        if (mode == PvPMode.CRYSTAL && m.avgTotemRestockMs != null
                && m.avgTotemRestockMs <= 350 && m.selfTotemsPopped > 0) {
            well.add(String.format(Locale.ROOT,
                    "Clean totem restocks (avg %.0fms) — never gave away a free double-pop.", m.avgTotemRestockMs));
        }

        // ── Universal strengths ──
        if (m.hitConfirmRatePct != null && (m.confirmedHits + m.confirmedMisses) >= 4
                && m.hitConfirmRatePct >= 68) {
            // Requires at least 4 resolved swings (hits plus misses) so a single hit can't claim
            // 100%; 3 hits and 1 miss gives 75% and qualifies.
            well.add(String.format(Locale.ROOT,
                    "Sharp tracking — confirmed %.0f%% of your swings (%d hits).",
                    m.hitConfirmRatePct, m.confirmedHits));
        }
        // With the minimum of 2 exchanges, winning 1 is 50% and fails; both must be won to reach
        // the 60% bar.
        if (m.firstHitAdvantagePct != null && m.totalExchanges >= 2 && m.firstHitAdvantagePct >= 60) {
            well.add(String.format(Locale.ROOT,
                    "Won first-hit priority in %.0f%% of trades, letting you dictate knockback.", m.firstHitAdvantagePct));
        }
        // Needs at least 4 entity attacks before the range percentage counts.
        if (m.idealRangePct != null && m.entityAttacks >= 4 && m.idealRangePct >= 65) {
            well.add(String.format(Locale.ROOT, "Held spacing cleanly (%.0f%% of swings inside ideal range).", m.idealRangePct));
        }
        // Any combo of 3 or more hits qualifies, regardless of mode.
        if (m.longestComboDealt >= 3) {
            well.add("Chained a " + m.longestComboDealt + "-hit combo without losing range.");
        }
        // Guarantees a non-empty list whenever metrics exist: a hit count if any hit landed,
        // otherwise a prompt for more data.
        if (well.isEmpty()) {
            if (m.confirmedHits > 0) {
                well.add("Landed " + m.confirmedHits + " confirmed hits across the duel.");
            } else {
                well.add("Not enough fight data yet — play a fuller duel.");
            }
        }
        // Mode-specific wins come first, so they take priority over universal ones when more than
        // three apply; a truncated result is a new list copied from the sublist, a shorter one is
        // returned as built.
        return well.size() > 3 ? new ArrayList<>(well.subList(0, 3)) : well;
    }

    /** What to fix — concrete mistakes with the fix inline. */
    public static List<String> analyzeBetter(FightRecord fight) {
        List<String> better = new ArrayList<>();
        if (fight == null || fight.metrics == null) return better;
        FightMetrics m = fight.metrics;
        PvPMode mode = fight.mode != null ? fight.mode : PvPMode.DUEL;

        // ── Universal inventory / buff hygiene ──
        if (mode == PvPMode.NETHPOT || mode == PvPMode.DIAPOT || m.healPotsThrown > 0) {
            // Both conditions must hold: uptime under 75% and at least 6 seconds unbuffed; the
            // hits-unbuffed clause is appended only when that count is above zero.
            if (m.strengthUptimePct != null && m.strengthUptimePct < 75 && m.secondsWithoutStrength >= 6) {
                better.add(String.format(Locale.ROOT,
                        "Fought %.0fs without Strength (%.0f%% uptime%s) — disengage early to re-pot before taking another trade.",
                        m.secondsWithoutStrength, m.strengthUptimePct,
                        m.hitsTakenWithoutStrength > 0 ? ", took " + m.hitsTakenWithoutStrength + " hits unbuffed" : ""));
            }
            if (m.panicPots >= 2) {
                better.add(String.format(Locale.ROOT,
                        "Waited too long to heal (%d panic pots under 3 hearts) — splash around 4-5 hearts so one crit can't drop you.", m.panicPots));
            }
            // The close-range pot warning is an else branch, so it is reported only when no hit
            // landed mid-pot.
            if (m.hitsTakenDuringPot >= 1) {
                better.add(String.format(Locale.ROOT,
                        "Got punished %d time%s mid-pot — knock them back or pearl out before looking down to splash.",
                        m.hitsTakenDuringPot, m.hitsTakenDuringPot == 1 ? "" : "s"));
            } else if (m.riskyClosePots >= 2) {
                better.add("Threw " + m.riskyClosePots + " pots under 3.5 blocks — create separation first so you don't heal them or eat free hits.");
            }
            if (m.overhealPots >= 2) {
                better.add("Wasted " + m.overhealPots + " splash pots above 7.5 hearts — save your heal pots for real HP dips.");
            }
        }

        // ── Mode-specific mistakes ──
        if (mode == PvPMode.SPEARMACE && (m.stunSlamAttempts > 0 || m.maceSmashesBlocked > 0 || m.maceSmashes > 0)) {
            // The enclosing block runs only in SPEARMACE and only when some slam attempt, smash or
            // blocked smash was recorded; each failure cause gets its own line.
            if (m.stunSlamFailGrounded > 0) {
                better.add(String.format(Locale.ROOT,
                        "Failed %d stun slam%s by touching the ground before swinging the mace — swap right as the axe connects while still high.",
                        m.stunSlamFailGrounded, m.stunSlamFailGrounded == 1 ? "" : "s"));
            }
            if (m.maceSmashesBlocked > 0) {
                better.add(String.format(Locale.ROOT,
                        "Slammed straight into their raised shield %d time%s — axe-stun mid-air first before swapping to mace.",
                        m.maceSmashesBlocked, m.maceSmashesBlocked == 1 ? "" : "s"));
            }
            if (m.stunSlamFailWhiffed > 0) {
                better.add(String.format(Locale.ROOT,
                        "Whiffed %d stun slam mace swing%s mid-air — track their strafe right after the axe KB instead of swinging where they stood.",
                        m.stunSlamFailWhiffed, m.stunSlamFailWhiffed == 1 ? "" : "s"));
            }
            if (m.stunSlamFailTooSlow > 0 || m.stunSlamFailNoReg > 0) {
                // Too-slow and no-register failures are merged into one count: 2 slow plus 1
                // no-reg prints "3 stun slam follow-ups".
                int n = m.stunSlamFailTooSlow + m.stunSlamFailNoReg;
                better.add(String.format(Locale.ROOT,
                        "%d stun slam follow-up%s came too late or hit i-frames — keep axe and mace on adjacent hotkeys for a sub-250ms swap.",
                        n, n == 1 ? "" : "s"));
            }
        }
        // Runs for either cart mode or any fight where a TNT cart was placed.
        if (mode == PvPMode.CART_HT || mode == PvPMode.CART_LT || m.tntCartsPlaced > 0) {
            // Triggers on any counted slow shot or an average above 450 ms; averages from 381 to
            // 450 ms are neither praised nor flagged unless a slow shot was counted. With a null
            // average the text falls back to ">450ms".
            if (m.slowCartBowShots > 0 || (m.avgCartToBowMs != null && m.avgCartToBowMs > 450)) {
                better.add(String.format(Locale.ROOT,
                        "Bow shot after cart place was too slow (avg %s) — tap-fire your Flame bow immediately after placing so they can't step off.",
                        m.avgCartToBowMs != null ? String.format(Locale.ROOT, "%.0fms", m.avgCartToBowMs) : ">450ms"));
            }
            if (m.unignitedCarts > 0) {
                better.add(String.format(Locale.ROOT,
                        "Left %d TNT cart%s unignited — pre-switch to bow right as the cart drops.",
                        m.unignitedCarts, m.unignitedCarts == 1 ? "" : "s"));
            }
        }
        // In CRYSTAL mode with no slow restocks this block adds nothing; outside CRYSTAL it is
        // reached only through the slow-restock count.
        if (mode == PvPMode.CRYSTAL || m.slowTotemRestocks > 0) {
            if (m.slowTotemRestocks > 0) {
                better.add(String.format(Locale.ROOT,
                        "Slow totem restock %d time%s (avg %s) — offhand a fresh totem before swinging or placing again.",
                        m.slowTotemRestocks, m.slowTotemRestocks == 1 ? "" : "s",
                        m.avgTotemRestockMs != null ? String.format(Locale.ROOT, "%.0fms", m.avgTotemRestockMs) : ">600ms"));
            }
        }

        // Shield-break payoff.
        if (m.wastedShieldDisables > 0) {
            better.add(String.format(Locale.ROOT,
                    "Broke their shield %d time%s without landing a follow-up — instantly swap to sword and sprint-hit during the 5s cooldown.",
                    m.wastedShieldDisables, m.wastedShieldDisables == 1 ? "" : "s"));
        }

        // Crit hygiene.
        if (m.risingJumpSwings >= 3) {
            // At least 3 rising-jump swings are needed before this is flagged.
            better.add("Swung " + m.risingJumpSwings + " times while jumping UP — wait a split second until you're falling so those hits register as crits.");
        }

        // ── Fight-engine (general melee conduct) ──
        if (m.sprintResetRatePct != null && m.confirmedHits >= 5 && m.sprintResetRatePct < 30
                && (mode == PvPMode.SWORD || mode == PvPMode.NETHPOT || mode == PvPMode.DIAPOT || mode == PvPMode.UHC)) {
            // Applies only to the four listed modes and needs at least 5 confirmed hits so a short
            // fight can't show a low reset rate by chance.
            better.add("Barely resetting sprint on hits — briefly release W right as you connect so your next hit keeps full knockback.");
        }
        // The side string is required to be non-null before it is lowercased with Locale.ROOT for
        // the message.
        if (m.maxRepeatedStrafeExchanges >= 3 && m.repeatedStrafeSide != null) {
            better.add(String.format(Locale.ROOT,
                    "Strafed %s %d trades in a row — flip direction mid-trade so they can't pre-aim your path.",
                    m.repeatedStrafeSide.toLowerCase(Locale.ROOT), m.maxRepeatedStrafeExchanges));
        }
        // Needs at least 4 entity attacks; an average charge under 85% is flagged.
        if (m.avgAttackCooldownPct != null && m.entityAttacks >= 4 && m.avgAttackCooldownPct < 85) {
            better.add(String.format(Locale.ROOT,
                    "Swinging early (avg %.0f%% charge) — wait out the cooldown bar instead of spam-clicking weak hits.",
                    m.avgAttackCooldownPct));
        }

        // The fallback keeps the list non-empty whenever metrics exist, mirroring analyzeWell.
        if (better.isEmpty()) {
            better.add("No major mistakes stood out — click Ask AI for a deeper breakdown.");
        }
        // Pot issues are checked first, so three pot mistakes push every mode-specific and melee
        // mistake out of the result.
        return better.size() > 3 ? new ArrayList<>(better.subList(0, 3)) : better;
    }

    /** Combined feed: wins prefixed {@code +}, fixes prefixed {@code -}. */
    public static List<String> analyze(FightRecord fight) {
        // Each half is capped at three, so the feed holds at most six lines, wins first; a null
        // fight or null metrics yields an empty feed.
        List<String> combined = new ArrayList<>();
        for (String w : analyzeWell(fight)) combined.add("+ " + w);
        for (String b : analyzeBetter(fight)) combined.add("- " + b);
        return combined;
    }
}
