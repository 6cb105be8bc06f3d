/*
 * Turns one recorded fight into plain-text prompts for an AI coach. buildMatchContext walks the
 * fight's metrics in a fixed order of summary lines, adds mode-specific sections only when they
 * have activity or match the mode, then lists up to eight trades and up to twelve events, and ends
 * with any player memory the client storage returns. The two prompt builders put an instruction
 * block in front of that context, and the chat builder also adds recent history and the question.
 * Null numbers and names are printed as "unknown" by small formatters, so missing stats become
 * text instead of being left out.
 */
package com.solvovan.coach;

import com.solvovan.SolvoVanClient;
import com.solvovan.model.CoachMessage;
import com.solvovan.model.CombatEvent;
import com.solvovan.model.CombatEventType;
import com.solvovan.model.ExchangeRecord;
import com.solvovan.model.FightMetrics;
import com.solvovan.model.FightRecord;
import com.solvovan.model.PvPMode;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Builds the prompts and match context sent to the AI coach.
 */
public final class CoachPromptBuilder {

    /**
     * Private constructor so the class, which has only static members, cannot be instantiated.
     */
    private CoachPromptBuilder() {}

    /**
     * Builds the context by appending one line per stat group to a single StringBuilder, and is
     * called by both prompt builders, so each prompt gets a fresh copy that includes current
     * stored memory. A null fight returns a fixed sentence instead of a summary.
     */
    public static String buildMatchContext(FightRecord fight) {
        if (fight == null) return "No match data available.";
        // A missing metrics object is replaced by a default one and a missing mode by DUEL, so
        // every later field read and mode comparison has a value to work with.
        FightMetrics m = fight.metrics != null ? fight.metrics : new FightMetrics();
        PvPMode mode = fight.mode != null ? fight.mode : PvPMode.DUEL;

        StringBuilder sb = new StringBuilder();
        sb.append("FIGHT SUMMARY:\n");
        // Every format call uses Locale.ROOT so decimals always print with a dot and lowercasing
        // does not depend on the user's locale.
        sb.append(String.format(Locale.ROOT, "- Mode: %s | Opponent: %s | Result: %s | Length: %s\n",
                mode.getDisplayName(), safe(fight.opponentName),
                fight.result.getLabel().toLowerCase(Locale.ROOT), fight.formattedDuration()));
        sb.append(String.format(Locale.ROOT, "- Ending health: player %s HP, opponent %s HP\n",
                fmt1(fight.finalSelfHp), fmt1(fight.finalOppHp)));

        // Counts print as integers, while ratios go through fmtPct, which rounds to a whole
        // percent, so 62.4 prints as "62%" and a null rate prints "unknown".
        sb.append(String.format(Locale.ROOT, "- Swings: %d total, %d landed, %d missed, %d unverified (hit rate: %s)\n",
                m.totalSwings, m.confirmedHits, m.confirmedMisses, m.unresolvedAttempts, fmtPct(m.hitConfirmRatePct)));
        sb.append(String.format(Locale.ROOT, "- Swing timing: average charge %s, fully charged %s of swings, %d crits (%s), %d swings made while jumping UP instead of falling for a crit, %d W-tap sprint resets (%s)\n",
                fmtPct(m.avgAttackCooldownPct), fmtPct(m.fullChargeSwingPct), m.critHits, fmtPct(m.critRatePct), m.risingJumpSwings, m.sprintResetHits, fmtPct(m.sprintResetRatePct)));
        sb.append(String.format(Locale.ROOT, "- Damage and combos: dealt %s HP, took %s HP, best combo %d hits (opponent's best %d hits)\n",
                fmt1(m.totalDamageDealt), fmt1(m.totalDamageTaken), m.longestComboDealt, m.longestComboTaken));

        sb.append(String.format(Locale.ROOT, "- Trades: %d total (won %d, lost %d, tied %d), got first hit %s of the time\n",
                m.totalExchanges, m.exchangesWon, m.exchangesLost, m.exchangesEven, fmtPct(m.firstHitAdvantagePct)));
        // The ideal range shown next to the measured distance comes from the mode, so the same
        // distance reads differently per mode; a defaulted DUEL mode supplies its own range.
        sb.append(String.format(Locale.ROOT, "- Spacing and movement: average hit distance %s blocks (ideal for %s is %.1f-%.1f blocks; %s in ideal range), pushed too close %d times, swung out of reach %d times\n",
                fmt2(m.avgAttackDistance), mode.getDisplayName(), mode.getIdealMinRange(), mode.getIdealMaxRange(), fmtPct(m.idealRangePct),
                m.overextensions, m.outOfReachSwings));
        // A null repeated strafe side is written as "none", not "unknown", so the count beside it
        // still reads sensibly.
        sb.append(String.format(Locale.ROOT, "- Strafing and aim: sprinting %s of fight, jumping %s, strafing left %s vs right %s, repeated same strafe %d trades in a row (%s), crosshair on enemy %s of swings\n",
                fmtPct(m.sprintRatioPct), fmtPct(m.jumpRatioPct), fmtPct(m.leftStrafePct), fmtPct(m.rightStrafePct),
                m.maxRepeatedStrafeExchanges, m.repeatedStrafeSide != null ? m.repeatedStrafeSide.toLowerCase(Locale.ROOT) : "none",
                fmtPct(m.crosshairOnTargetPct)));
        sb.append(String.format(Locale.ROOT, "- Defense and shields: took %d hits, lowest health %s HP, popped %d own totems vs %d enemy totems, blocked %d hits, broke enemy shield %d times (avg follow-up hit %s, wasted %d shield stuns with 0 follow-up hits), own shield broken %d times\n",
                m.hitsTaken, fmt1(m.lowestSelfHp), m.selfTotemsPopped, m.oppTotemsPopped, m.shieldBlocks,
                m.shieldDisablesDealt, fmtMs(m.avgShieldDisableFollowupMs), m.wastedShieldDisables, m.shieldDisablesTaken));

        // Pot / buff timing
        if (m.potionsThrown > 0 || m.strengthUptimePct != null || m.speedUptimePct != null
                || mode == PvPMode.NETHPOT || mode == PvPMode.DIAPOT
                || m.gapplesEaten > 0 || m.pearlsThrown > 0 || m.xpBottlesThrown > 0) {
            // The heal-pot line is chosen when any heal pot was thrown or the mode is NethPot or
            // DiaPot; if healPotsThrown is 0 the total potionsThrown is shown instead, so NethPot
            // with 0 heal and 3 total pots prints "3 heal splash pots".
            if (m.healPotsThrown > 0 || mode == PvPMode.NETHPOT || mode == PvPMode.DIAPOT) {
                sb.append(String.format(Locale.ROOT, "- Heal pot timing and utility: %d heal splash pots (%d buff splash pots Strength/Speed, NOT health), avg %s HP at heal throw, %d panic pots under 3 hearts, %d overheal pots above 7.5 hearts, %d thrown too close under 3.5 blocks, punished/hit %d times right during a heal pot throw; avg enemy distance %s blocks; %d gapples, %d pearls, %d XP bottles\n",
                        m.healPotsThrown > 0 ? m.healPotsThrown : m.potionsThrown, m.buffPotsThrown, fmt1(m.avgPotSelfHp), m.panicPots, m.overhealPots,
                        m.riskyClosePots, m.hitsTakenDuringPot, fmt1(m.avgPotOppDistance),
                        m.gapplesEaten, m.pearlsThrown, m.xpBottlesThrown));
            } else {
                // Reached when pots, uptimes or utility items were recorded in a non-pot mode with
                // no heal pots; the buff count falls back to potionsThrown when buffPotsThrown is
                // 0.
                sb.append(String.format(Locale.ROOT, "- Buff pots and utility: %d buff splash pots (Strength/Speed — NOT health/healing pots, 0 heal pots), %d gapples, %d pearls, %d XP bottles\n",
                        m.buffPotsThrown > 0 ? m.buffPotsThrown : m.potionsThrown, m.gapplesEaten, m.pearlsThrown, m.xpBottlesThrown));
            }
            // The buff discipline line is written only when at least one uptime was measured; the
            // other of the two may still print "unknown".
            if (m.strengthUptimePct != null || m.speedUptimePct != null) {
                sb.append(String.format(Locale.ROOT, "- Buff discipline: Strength active %s of fight (spent %.0fs fighting without Strength, took %d hits while missing Strength); Speed active %s of fight (spent %.0fs without Speed)\n",
                        fmtPct(m.strengthUptimePct), m.secondsWithoutStrength, m.hitsTakenWithoutStrength,
                        fmtPct(m.speedUptimePct), m.secondsWithoutSpeed));
            }
        }

        // SpearMace
        if (m.maceSmashes > 0 || m.spearThrusts > 0 || m.windChargesUsed > 0 || mode == PvPMode.SPEARMACE) {
            // Printed when any mace, spear or wind charge activity exists or the mode is
            // SpearMace, so other modes with all zeros leave this line out.
            sb.append(String.format(Locale.ROOT, "- SpearMace plays: landed %d of %d mace smashes (avg fall %s blocks, max %s blocks), stun slams %d landed / %d missed (%d attempts), avg axe-to-mace swap %s; stun slam failure breakdown: %d touched ground before mace swing, %d slammed into raised shield without axe stun, %d whiffed hitbox mid-air, %d swap too slow/no follow-up, %d didn't register (i-frames/late), %d low fall height (<2.5b); %d wind charges, %d spear pokes, %d spear charges, %d spear-to-mace swaps\n",
                    m.maceSmashConfirmed, m.maceSmashes, fmt1(m.avgMaceFallHeight), fmt1(m.maxMaceFallHeight),
                    m.stunSlamsLanded, m.stunSlamsMissed, m.stunSlamAttempts,
                    fmtMs(m.avgAxeToMaceSwapMs),
                    m.stunSlamFailGrounded, m.maceSmashesBlocked, m.stunSlamFailWhiffed,
                    m.stunSlamFailTooSlow, m.stunSlamFailNoReg, m.stunSlamFailLowFall,
                    m.windChargesUsed, m.spearThrusts, m.spearCharges, m.spearToMaceSwaps));
        }

        // Crystal PvP
        if (m.crystalsPlaced > 0 || m.crystalsDetonated > 0 || m.anchorsDetonated > 0
                || m.selfTotemsPopped > 0 || mode == PvPMode.CRYSTAL) {
            // A self totem pop alone also brings in this section, so totem restock timing appears
            // in any mode where the player popped a totem.
            sb.append(String.format(Locale.ROOT, "- Crystal and totem plays: %d crystals placed, %d exploded (avg obby-to-crystal %s, avg crystal-to-pop %s), %d obsidian placed, %d anchors used; avg totem restock %s (%d slow restocks over 600ms)\n",
                    m.crystalsPlaced, m.crystalsDetonated, fmtMs(m.avgObbyToCrystalMs), fmtMs(m.avgCrystalToPopMs),
                    m.obsidianPlaced, m.anchorsDetonated, fmtMs(m.avgTotemRestockMs), m.slowTotemRestocks));
        }

        // Cart PvP
        if (m.railsPlaced > 0 || m.tntCartsPlaced > 0 || m.tntCartsDetonated > 0
                || mode == PvPMode.CART_HT || mode == PvPMode.CART_LT) {
            // Triggered by rail or TNT cart activity or either cart mode; the bow shot count is
            // the general projectile count.
            sb.append(String.format(Locale.ROOT, "- Cart plays: %d rails placed, %d TNT minecarts placed, %d exploded, %d bow/crossbow shots; timing: avg rail-to-cart %s, avg cart-to-bow release %s (%d slow bow releases over 450ms, %d unignited carts with no shot within 1.8s, avg bow draw %s)\n",
                    m.railsPlaced, m.tntCartsPlaced, m.tntCartsDetonated, m.projectilesFired,
                    fmtMs(m.avgRailToCartMs), fmtMs(m.avgCartToBowMs),
                    m.slowCartBowShots, m.unignitedCarts, fmtMs(m.avgBowDrawMs)));
        }

        // A null or empty trade list leaves out the TRADES header entirely.
        if (fight.exchanges != null && !fight.exchanges.isEmpty()) {
            sb.append("TRADES:\n");
            // Only the first eight trades in list order are listed; later trades still count in
            // the summary totals above but get no line of their own.
            int limit = Math.min(8, fight.exchanges.size());
            for (int i = 0; i < limit; i++) {
                ExchangeRecord ex = fight.exchanges.get(i);
                // Times are whole seconds by integer division, so 12,900 ms prints as 12s; the
                // opening hit is a three-way value where null prints "unknown", and any winner
                // other than "YOU" or "OPP" is reported as nobody.
                sb.append(String.format(Locale.ROOT, "- Trade %d (%ds to %ds): %s got first hit, landed %d vs took %d hits, mostly strafed %s, avg distance %s blocks -> %s won\n",
                        ex.index, ex.startMs / 1000, ex.endMs / 1000,
                        ex.openingHitByUs == null ? "unknown" : (ex.openingHitByUs ? "player" : "opponent"),
                        ex.hitsDealt, ex.hitsTaken,
                        ex.dominantStrafe != null ? ex.dominantStrafe.toLowerCase(Locale.ROOT) : "mixed",
                        fmt2(ex.avgDistance),
                        "YOU".equals(ex.winner) ? "player" : "OPP".equals(ex.winner) ? "opponent" : "nobody"));
            }
        }

        if (fight.events != null && !fight.events.isEmpty()) {
            sb.append("KEY TURNING POINTS:\n");
            // Events are split so high-signal ones always take slots first, each group keeping its
            // original order.
            List<CombatEvent> highSignal = new ArrayList<>();
            List<CombatEvent> other = new ArrayList<>();
            for (CombatEvent ev : fight.events) {
                if (isHighSignalEvent(ev)) highSignal.add(ev);
                else other.add(ev);
            }
            int budget = 12;
            int added = 0;
            for (CombatEvent ev : highSignal) {
                if (added >= budget) break;
                appendEventLine(sb, ev);
                added++;
            }
            // Leftover slots are filled by sampling the ordinary events at a fixed step; with 2
            // high-signal and 30 other events, 10 slots remain, the step is 3 and indices 0, 3,
            // ... 27 are used.
            if (added < budget && !other.isEmpty()) {
                int remaining = budget - added;
                // Integer division means the sample may stop before the end of the list: with 25
                // other events and 10 slots the step is 2, so indices 0 through 18 are used; when
                // there are fewer events than slots the step is 1 and all are used.
                int step = Math.max(1, other.size() / remaining);
                for (int i = 0; i < other.size() && added < budget; i += step) {
                    appendEventLine(sb, other.get(i));
                    added++;
                }
            }
        }

        // Append long-term player memory, if storage is available.
        if (SolvoVanClient.getStorage() != null) {
            // Memory text is appended verbatim as the last section and skipped when null or blank,
            // so the context ends with the event list in that case.
            String memory = SolvoVanClient.getStorage().buildPlayerMemoryContext(fight);
            if (memory != null && !memory.isBlank()) {
                sb.append(memory);
            }
        }

        return sb.toString();
    }

    /**
     * Decides whether an event goes in the priority group of the turning-point list.
     */
    private static boolean isHighSignalEvent(CombatEvent ev) {
        // A null event is never high-signal, so it is put in the ordinary group.
        if (ev == null) return false;
        // These four event types count as high-signal whatever their detail text says.
        if (ev.type == CombatEventType.STUN_SLAM
                || ev.type == CombatEventType.STUN_SLAM_MISS
                || ev.type == CombatEventType.TOTEM_POP
                || ev.type == CombatEventType.SHIELD_DISABLE) return true;
        // Other types are matched by phrases in the lowercased detail; a null detail becomes
        // empty, which matches nothing, so such events stay ordinary.
        String d = ev.detail != null ? ev.detail.toLowerCase(Locale.ROOT) : "";
        return d.contains("strength")
                || d.contains("panic pot")
                || d.contains("overheal")
                || d.contains("punished during")
                || d.contains("slow cart")
                || d.contains("without firing")
                || d.contains("slow totem")
                || d.contains("wasted shield")
                || d.contains("stun slam");
    }

    /**
     * Writes one turning-point line with the event's timestamp and detail; a blank detail prints
     * "unknown".
     */
    private static void appendEventLine(StringBuilder sb, CombatEvent ev) {
        sb.append("- at ").append(ev.formattedTimestamp()).append(": ").append(safe(ev.detail));
        // The distance suffix is added only when a distance was recorded, rounded to one decimal,
        // for example " (3.4 blocks away)".
        if (ev.distance != null) {
            sb.append(String.format(Locale.ROOT, " (%.1f blocks away)", ev.distance));
        }
        sb.append("\n");
    }

    /** Instruction block used for the initial match review. */
    public static final String REVIEW_INSTRUCTIONS =
            "You are an HT1-level Minecraft PvP coach reviewing a player's duel.\n" +
            "Write like a sharp, honest human coach — zero fluff, zero stat-reading.\n" +
            "Strict rules:\n" +
            "- NEVER just recap stats (\"you landed 60% of swings\" or \"you threw 4 pots\"). Every single point MUST diagnose WHY a play worked or failed and give the exact mechanical fix.\n" +
            "- Tailor feedback specifically to the mode played:\n" +
            "  * NethPot / DiaPot: judge Strength & Speed buff uptime (did they forget to re-pot Strength/Speed?), pot HP threshold (panic potting under 3 hearts vs overhealing), and whether they got hit mid-pot because they didn't create space first.\n" +
            "  * SpearMace: diagnose the EXACT reason stun slams failed (touched ground before mace swing, slammed into raised shield without axe-stunning first, slow axe-to-mace swap, low fall height, or whiffed hitbox mid-air).\n" +
            "  * Cart (HT/LT): diagnose rail-to-cart-to-bow ignition speed (did they fire the bow too slowly >450ms or over-draw their bow, or leave carts unignited?).\n" +
            "  * Crystal: diagnose obsidian-to-crystal-to-pop speed and totem restock speed (were they exposed too long after a pop?).\n" +
            "  * Sword / Axe / UHC / SMP: diagnose shield-disable punish speed, rising-jump swings instead of falling crits, W-tap sprint resets, and predictable strafing.\n" +
            "- NEVER use variable names, camelCase, underscores, markdown bolding, emojis, or greetings.\n" +
            "- Keep the whole response crisp and punchy (under 125 words).\n" +
            "- Reply in EXACTLY this plain-text format:\n" +
            "WELL:\n" +
            "- <1 concise sentence on a specific mechanical strength that actually won trades>\n" +
            "- <1 concise sentence on another real mechanical strength>\n" +
            "BETTER:\n" +
            "- <1 concise sentence diagnosing the #1 mistake with WHY it happened + exact fix>\n" +
            "- <1 concise sentence diagnosing the #2 mode-specific mistake + exact fix>\n" +
            "- <1 concise sentence with a subtle mechanical habit or timing tweak for next game>\n";

    /** Instruction block used for follow-up chat questions. */
    public static final String CHAT_INSTRUCTIONS =
            "You are an HT1-level Minecraft PvP coach answering a player's follow-up question about their duel.\n" +
            "Write like a real high-tier player — direct, mechanical, plain English (2 to 4 short sentences, under 90 words).\n" +
            "Strict rules:\n" +
            "- Explain WHY something happened and give the exact mechanical fix (timing, hotbar swap, spacing, buff discipline, bow release, or aim adjustment).\n" +
            "- NEVER repeat raw stats without explaining the cause.\n" +
            "- NEVER use variable names, camelCase, underscores, markdown formatting, or AI filler (\"Great question!\", \"Based on the data\").\n" +
            "- Ground every answer in the fight details below. If something wasn't recorded, say so plainly.\n";

    /** Full prompt for initial review sent to the CLI. */
    public static String buildReviewCliPrompt(FightRecord fight) {
        // The context already ends with a newline, so the closing request starts on its own line
        // right after the last section.
        return REVIEW_INSTRUCTIONS + "\n\n" + buildMatchContext(fight) + "\nGive the WELL and BETTER lists for this fight.";
    }

    /** Full prompt for a chat turn including prior history summary. */
    public static String buildChatCliPrompt(FightRecord fight, List<CoachMessage> history, String userQuestion) {
        StringBuilder sb = new StringBuilder();
        sb.append(CHAT_INSTRUCTIONS).append("\n\n");
        sb.append(buildMatchContext(fight)).append("\n");
        // The PREVIOUS QUESTIONS header and its trailing blank line appear only when history has
        // entries.
        if (history != null && !history.isEmpty()) {
            sb.append("PREVIOUS QUESTIONS:\n");
            // The window is the last six entries, taken before system messages are skipped, so
            // fewer than six lines may be printed; with ten entries it starts at index 4.
            int start = Math.max(0, history.size() - 6);
            for (int i = start; i < history.size(); i++) {
                CoachMessage msg = history.get(i);
                if ("system".equals(msg.role)) continue;
                // Any role other than "user" is labeled as the coach, so only "system" entries are
                // left out.
                sb.append("user".equals(msg.role) ? "Player: " : "Coach: ").append(msg.text).append("\n");
            }
            sb.append("\n");
        }
        // The question is appended as given, with no trimming or blank check; StringBuilder writes
        // a null question as the text "null".
        sb.append("Player asks: ").append(userQuestion).append("\n");
        return sb.toString();
    }

    /**
     * Blank text counts as missing too, so names and details made only of spaces print as
     * "unknown".
     */
    private static String safe(String s) { return s == null || s.isBlank() ? "unknown" : s; }
    /**
     * One decimal for health and damage values, for example 7.25 prints as "7.3" under Formatter's
     * half-up rounding.
     */
    private static String fmt1(Double v) { return v == null ? "unknown" : String.format(Locale.ROOT, "%.1f", v); }
    /**
     * Two decimals, used for distances in the summary and trade lines.
     */
    private static String fmt2(Double v) { return v == null ? "unknown" : String.format(Locale.ROOT, "%.2f", v); }
    /**
     * Takes values already on a 0 to 100 scale and adds a percent sign without multiplying.
     */
    private static String fmtPct(Double v) { return v == null ? "unknown" : String.format(Locale.ROOT, "%.0f%%", v); }
    /**
     * Rounds a millisecond average to a whole number and appends "ms", for example 412.6 becomes
     * "413ms".
     */
    private static String fmtMs(Double v) { return v == null ? "unknown" : String.format(Locale.ROOT, "%.0fms", v); }
}
