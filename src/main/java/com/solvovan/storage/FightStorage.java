/*
 * Keeps every stored fight in one list, ordered newest first by start time, and mirrors each
 * record to its own pretty-printed JSON file in a matches directory under the config directory.
 * The constructor loads all readable files. save inserts or replaces a record by id, writes its
 * file, and trims the oldest unpinned records beyond the cap. The query methods read that list to
 * build opponent summaries, lifetime stats and two plain-text history blocks. Every public method
 * is synchronized on the instance, so reads and writes of the shared list never interleave.
 */
package com.solvovan.storage;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.solvovan.model.CombatEvent;
import com.solvovan.model.CombatEventType;
import com.solvovan.model.ExchangeRecord;
import com.solvovan.model.FightMetrics;
import com.solvovan.model.FightRecord;
import com.solvovan.model.FightResult;
import com.solvovan.model.HpSample;
import com.solvovan.model.PvPMode;
import com.solvovan.tracker.LocalCoachEngine;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Persists fight records as individual JSON files under
 * {@code solvovan/matches/} in the config directory. Keeps saved matches
 * available for latest/history views, opponent tracking, and long-term stats.
 */
public class FightStorage {
    private static final Logger LOGGER = LoggerFactory.getLogger("solvovan");
    /**
     * One shared pretty-printing Gson instance serves both reading and writing; Gson instances can
     * be shared across threads.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /** Aggregated stats against one opponent across all stored matches. */
    public static class OpponentSummary {
        public String opponentName;
        public int matches, wins, losses, draws;
        /**
         * Each average stays null when no match in the group had the needed metric, so callers
         * must tell null apart from zero.
         */
        public Double avgHitConfirmPct;
        public Double avgExchangeWinPct;
        public Double avgDamageDiff;
        public PvPMode topMode;
        /**
         * Holds the largest startedAtEpochMs in the group and stays 0 until a match raises it.
         */
        public long lastPlayedEpochMs;
    }

    /** Lifetime aggregates across every non-live match. */
    public static class PlayerStats {
        public int totalMatches, wins, losses, draws;
        /**
         * Counts only wins and losses, so draws and other results do not lower the rate; null when
         * there were no wins or losses.
         */
        public Double winRatePct;
        public Double avgHitConfirmPct;
        public Double avgCooldownPct;
        public Double avgDamageDealt;
        public int bestCombo;
        public int totalStunSlamsLanded;
        public int totalStunSlamAttempts;
        public int totalMaceSmashesLanded;
        public int totalCrystalsPopped;
        public long totalDurationMs;
        /**
         * getPlayerStats always overwrites this, falling back to DUEL when no non-live match
         * exists.
         */
        public PvPMode favoriteMode = PvPMode.DUEL;
        public Map<PvPMode, int[]> modeWld = new LinkedHashMap<>(); // [win, loss, draw]
    }

    private final Path matchesDir;
    /**
     * Kept sorted newest first by sortMatches, so index 0 is the latest match and the tail holds
     * the oldest, which pruneExcess relies on.
     */
    private final List<FightRecord> matches = new ArrayList<>();
    private final int maxMatches;

    public FightStorage(Path configDir, int maxMatches) {
        this.matchesDir = configDir.resolve("solvovan").resolve("matches");
        // The cap never drops below 10; passing 0 or -5 still keeps up to 10 matches.
        this.maxMatches = Math.max(10, maxMatches);
        // Construction reads the whole directory synchronously before the object is usable.
        loadAll();
    }

    // ------------------------------------------------------------------
    //  Loading & saving
    // ------------------------------------------------------------------

    public synchronized void loadAll() {
        // Clearing first lets loadAll be called again to reload without duplicating records.
        matches.clear();
        try {
            // Creating the directory first keeps Files.list from failing when nothing has been
            // saved yet.
            Files.createDirectories(matchesDir);
            try (Stream<Path> stream = Files.list(matchesDir)) {
                // Only names ending in ".json", matched case-sensitively, are read; other files in
                // the directory are ignored.
                stream.filter(p -> p.toString().endsWith(".json")).forEach(path -> {
                    try {
                        String raw = Files.readString(path, StandardCharsets.UTF_8);
                        FightRecord record = GSON.fromJson(raw, FightRecord.class);
                        // A file that parses to null or has no id is dropped without a warning,
                        // because every replace and delete is keyed by id.
                        if (record != null && record.id != null) {
                            // A file may lack these fields or hold null for them; filling in empty
                            // values lets the query methods dereference them without null checks.
                            if (record.metrics == null) record.metrics = new FightMetrics();
                            if (record.events == null) record.events = new ArrayList<>();
                            if (record.exchanges == null) record.exchanges = new ArrayList<>();
                            if (record.hpSamples == null) record.hpSamples = new ArrayList<>();
                            if (record.coachMessages == null) record.coachMessages = new ArrayList<>();
                            if (record.coachWell == null) record.coachWell = new ArrayList<>();
                            if (record.coachBetter == null) record.coachBetter = new ArrayList<>();
                            // Missing or empty coach notes are regenerated in memory only; the
                            // file on disk is not rewritten here.
                            if (record.localCoachNotes == null || record.localCoachNotes.isEmpty()) {
                                record.localCoachNotes = LocalCoachEngine.analyze(record);
                            }
                            if (record.mode == null) record.mode = PvPMode.DUEL;
                            if (record.result == null) record.result = FightResult.ENDED;
                            matches.add(record);
                        }
                    } catch (Exception e) {
                        LOGGER.warn("Skipping unreadable match file {}: {}", path.getFileName(), e.getMessage());
                    }
                });
            }
            // Sorting after all files are added is needed because Files.list gives no ordering
            // guarantee.
            sortMatches();
        } catch (IOException e) {
            // If the directory cannot be created or listed, the list is left empty, since it was
            // cleared above.
            LOGGER.warn("Failed to list matches directory: {}", e.getMessage());
        }
    }

    public synchronized void save(FightRecord record) {
        if (record == null) return;
        // A missing id is generated from the start time plus the first 8 characters of a random
        // UUID, e.g. start 1000 gives "1000_" followed by 8 hex or dash characters.
        if (record.id == null || record.id.isBlank()) {
            record.id = record.startedAtEpochMs + "_" + UUID.randomUUID().toString().substring(0, 8);
        }
        if (record.localCoachNotes == null || record.localCoachNotes.isEmpty()) {
            record.localCoachNotes = LocalCoachEngine.analyze(record);
        }
        // Removing any record with the same id first makes save an upsert: the passed object
        // replaces the stored one instead of appearing twice.
        matches.removeIf(r -> record.id.equals(r.id));
        matches.add(record);
        // Sorting must happen before pruning, because pruneExcess treats the end of the list as
        // the oldest.
        sortMatches();
        // A failed write is only logged; the record still stays in memory for this session.
        writeFile(record);
        // If the cap is exceeded, pruning can remove the record just saved when it is the oldest
        // unpinned one.
        pruneExcess();
    }

    public synchronized void delete(String matchId) {
        if (matchId == null) return;
        // The in-memory record is removed even if deleting the file later fails, so a failed
        // delete leaves a file that loadAll would bring back.
        matches.removeIf(r -> matchId.equals(r.id));
        // The path is built with the same sanitizer as writeFile, so an id maps to the file it was
        // saved under; ids that sanitize to the same name share one file.
        Path file = matchesDir.resolve(sanitizeFileName(matchId) + ".json");
        try {
            Files.deleteIfExists(file);
        } catch (IOException e) {
            LOGGER.warn("Failed to delete match {}: {}", matchId, e.getMessage());
        }
    }

    // ------------------------------------------------------------------
    //  Queries
    // ------------------------------------------------------------------

    public synchronized List<FightRecord> getAllMatches() {
        // Returns a shallow copy: callers can change the list freely, but the FightRecord objects
        // are the stored ones.
        return new ArrayList<>(matches);
    }

    public synchronized FightRecord getLatestMatch() {
        // Because of the newest-first order this is the match with the latest start time, or null
        // when nothing is stored.
        return matches.isEmpty() ? null : matches.get(0);
    }

    /**
     * Unlike getPlayerStats, this includes LIVE matches. Names are grouped case-sensitively, and
     * blank or null names fall into "Unknown". The LinkedHashMap keeps groups in first-seen,
     * newest-first order.
     */
    public synchronized List<OpponentSummary> getOpponentSummaries() {
        Map<String, List<FightRecord>> grouped = new LinkedHashMap<>();
        for (FightRecord r : matches) {
            String opp = (r.opponentName == null || r.opponentName.isBlank()) ? "Unknown" : r.opponentName;
            grouped.computeIfAbsent(opp, k -> new ArrayList<>()).add(r);
        }
        List<OpponentSummary> list = new ArrayList<>();
        for (Map.Entry<String, List<FightRecord>> entry : grouped.entrySet()) {
            OpponentSummary s = new OpponentSummary();
            s.opponentName = entry.getKey();
            List<FightRecord> group = entry.getValue();
            s.matches = group.size();
            double hitSum = 0; int hitCount = 0;
            double exWinSum = 0; int exCount = 0;
            double dmgDiffSum = 0; int dmgDiffCount = 0;
            Map<PvPMode, Integer> modeCounts = new LinkedHashMap<>();
            for (FightRecord r : group) {
                // lastPlayedEpochMs ends as the newest start time in the group.
                if (r.startedAtEpochMs > s.lastPlayedEpochMs) s.lastPlayedEpochMs = r.startedAtEpochMs;
                if (r.result == FightResult.WIN) s.wins++;
                else if (r.result == FightResult.LOSS) s.losses++;
                else if (r.result == FightResult.DRAW) s.draws++;
                PvPMode mode = r.mode != null ? r.mode : PvPMode.DUEL;
                modeCounts.merge(mode, 1, Integer::sum);
                if (r.metrics != null) {
                    if (r.metrics.hitConfirmRatePct != null) { hitSum += r.metrics.hitConfirmRatePct; hitCount++; }
                    if (r.metrics.totalExchanges > 0) {
                        // Each match contributes its own exchange win share, e.g. 3 won of 5 gives
                        // 60.0; the group average is then a plain mean per match, not weighted by
                        // exchange count.
                        exWinSum += 100.0 * r.metrics.exchangesWon / r.metrics.totalExchanges;
                        exCount++;
                    }
                    if (r.metrics.totalDamageDealt != null && r.metrics.totalDamageTaken != null) {
                        // The damage difference is dealt minus taken; a match counts only when
                        // both values are present, e.g. 58.5 dealt and 34.0 taken adds 24.5.
                        dmgDiffSum += r.metrics.totalDamageDealt - r.metrics.totalDamageTaken;
                        dmgDiffCount++;
                    }
                }
            }
            if (hitCount > 0) s.avgHitConfirmPct = hitSum / hitCount;
            if (exCount > 0) s.avgExchangeWinPct = exWinSum / exCount;
            if (dmgDiffCount > 0) s.avgDamageDiff = dmgDiffSum / dmgDiffCount;
            // Stream.max keeps the first of equal maximal entries, so a tie in mode counts goes to
            // the mode seen first, meaning the one from the most recent match.
            s.topMode = modeCounts.entrySet().stream().max(Map.Entry.comparingByValue())
                    .map(Map.Entry::getKey).orElse(PvPMode.DUEL);
            list.add(s);
        }
        // Orders by match count descending, then by newer lastPlayedEpochMs; negating the time
        // makes the ascending comparison put recent opponents first when counts tie.
        list.sort(Comparator.comparingInt((OpponentSummary o) -> o.matches).reversed()
                .thenComparingLong(o -> -o.lastPlayedEpochMs));
        return list;
    }

    public synchronized PlayerStats getPlayerStats() {
        PlayerStats ps = new PlayerStats();
        double hitSum = 0; int hitCount = 0;
        double cdSum = 0; int cdCount = 0;
        double dmgSum = 0; int dmgCount = 0;
        Map<PvPMode, Integer> modeCounts = new LinkedHashMap<>();
        for (FightRecord r : matches) {
            // LIVE matches are left out of every lifetime total. A result other than WIN, LOSS or
            // DRAW still counts in totalMatches but in none of the W/L/D counters.
            if (r.result == FightResult.LIVE) continue;
            ps.totalMatches++;
            // Negative durations are clamped to 0 so they cannot shrink the total.
            ps.totalDurationMs += Math.max(0L, r.durationMs);
            PvPMode mode = r.mode != null ? r.mode : PvPMode.DUEL;
            modeCounts.merge(mode, 1, Integer::sum);
            // The per-mode array is created on first use and indexed 0 for wins, 1 for losses and
            // 2 for draws, in step with the overall counters below.
            int[] wld = ps.modeWld.computeIfAbsent(mode, k -> new int[3]);
            if (r.result == FightResult.WIN) { ps.wins++; wld[0]++; }
            else if (r.result == FightResult.LOSS) { ps.losses++; wld[1]++; }
            else if (r.result == FightResult.DRAW) { ps.draws++; wld[2]++; }
            if (r.metrics != null) {
                FightMetrics m = r.metrics;
                if (m.hitConfirmRatePct != null) { hitSum += m.hitConfirmRatePct; hitCount++; }
                if (m.avgAttackCooldownPct != null) { cdSum += m.avgAttackCooldownPct; cdCount++; }
                if (m.totalDamageDealt != null) { dmgSum += m.totalDamageDealt; dmgCount++; }
                if (m.longestComboDealt > ps.bestCombo) ps.bestCombo = m.longestComboDealt;
                ps.totalStunSlamsLanded += m.stunSlamsLanded;
                ps.totalStunSlamAttempts += m.stunSlamAttempts;
                ps.totalMaceSmashesLanded += m.maceSmashConfirmed;
                ps.totalCrystalsPopped += m.crystalsDetonated;
            }
        }
        int decided = ps.wins + ps.losses;
        // With 6 wins, 2 losses and 3 draws, the rate is 100 × 6 / 8 = 75.0.
        if (decided > 0) ps.winRatePct = 100.0 * ps.wins / decided;
        if (hitCount > 0) ps.avgHitConfirmPct = hitSum / hitCount;
        if (cdCount > 0) ps.avgCooldownPct = cdSum / cdCount;
        if (dmgCount > 0) ps.avgDamageDealt = dmgSum / dmgCount;
        ps.favoriteMode = modeCounts.entrySet().stream().max(Map.Entry.comparingByValue())
                .map(Map.Entry::getKey).orElse(PvPMode.DUEL);
        return ps;
    }

    /**
     * Builds a compact player-history block from stored matches: broad habits,
     * mode-specific baselines, and the most recent previous games against the
     * same opponent.
     */
    public synchronized String buildPlayerMemoryContext(FightRecord current) {
        // Returns an empty string when there is no current fight or no usable prior match, so
        // callers can append the result without checks.
        if (current == null) return "";
        PvPMode targetMode = current.mode != null ? current.mode : PvPMode.DUEL;
        String oppName = current.opponentName != null ? current.opponentName.trim() : "";
        List<FightRecord> prevAll = new ArrayList<>();
        List<FightRecord> prevMode = new ArrayList<>();
        List<FightRecord> prevVsOpp = new ArrayList<>();
        // The list is newest first, so each window takes the most recent qualifying records: up to
        // 20 overall, 10 in the same mode and 5 against the same opponent.
        for (FightRecord r : matches) {
            if (r == null || r.result == FightResult.LIVE) continue;
            if (current.id != null && current.id.equals(r.id)) continue;
            // Sample records are hidden from real fights but stay visible when the current fight
            // is itself a sample.
            if (r.sample && !current.sample) continue;
            if (prevAll.size() < 20) prevAll.add(r);
            PvPMode rMode = r.mode != null ? r.mode : PvPMode.DUEL;
            if (rMode == targetMode && prevMode.size() < 10) prevMode.add(r);
            // The opponent name is trimmed and compared case-insensitively; equalsIgnoreCase
            // returns false for null, so records without an opponent name never match.
            if (!oppName.isEmpty() && oppName.equalsIgnoreCase(r.opponentName) && prevVsOpp.size() < 5) {
                prevVsOpp.add(r);
            }
        }
        if (prevAll.isEmpty()) return "";

        StringBuilder sb = new StringBuilder();
        sb.append("PLAYER PLAYSTYLE AND PREVIOUS GAMES:\n");

        int allW = 0, allL = 0;
        double sprintSum = 0, jumpSum = 0, firstHitSum = 0, wtapSum = 0, distSum = 0;
        int sprintN = 0, jumpN = 0, firstHitN = 0, wtapN = 0, distN = 0;
        int leftHeavy = 0, rightHeavy = 0, strafeN = 0;
        for (FightRecord r : prevAll) {
            if (r.result == FightResult.WIN) allW++;
            else if (r.result == FightResult.LOSS) allL++;
            FightMetrics m = r.metrics;
            if (m == null) continue;
            if (m.sprintRatioPct != null) { sprintSum += m.sprintRatioPct; sprintN++; }
            if (m.jumpRatioPct != null) { jumpSum += m.jumpRatioPct; jumpN++; }
            if (m.firstHitAdvantagePct != null) { firstHitSum += m.firstHitAdvantagePct; firstHitN++; }
            if (m.sprintResetRatePct != null) { wtapSum += m.sprintResetRatePct; wtapN++; }
            if (m.avgAttackDistance != null) { distSum += m.avgAttackDistance; distN++; }
            if (m.leftStrafePct != null && m.rightStrafePct != null) {
                strafeN++;
                // A game counts as left-heavy only when left strafing beats right by more than 20
                // points; with 64 left and 18 right it is left-heavy, and gaps of 20 or less count
                // as neither.
                if (m.leftStrafePct > m.rightStrafePct + 20) leftHeavy++;
                else if (m.rightStrafePct > m.leftStrafePct + 20) rightHeavy++;
            }
        }
        // Only wins and losses are printed, so W plus L can be smaller than the game count when
        // there are draws or other results.
        sb.append(String.format(Locale.ROOT, "- Recent overall record (%d previous games): %dW-%dL", prevAll.size(), allW, allL));
        if (firstHitN > 0) sb.append(String.format(Locale.ROOT, ", avg first-hit %.0f%%", firstHitSum / firstHitN));
        if (sprintN > 0) sb.append(String.format(Locale.ROOT, ", avg sprint %.0f%%", sprintSum / sprintN));
        if (jumpN > 0) sb.append(String.format(Locale.ROOT, ", avg air/jump %.0f%%", jumpSum / jumpN));
        if (wtapN > 0) sb.append(String.format(Locale.ROOT, ", avg W-tap resets %.0f%%", wtapSum / wtapN));
        if (distN > 0) sb.append(String.format(Locale.ROOT, ", avg hit distance %.2fb", distSum / distN));
        // Needs at least 3 games with strafe data and a strict majority among them: 5 games need 3
        // heavy games, and 4 games also need 3.
        if (strafeN >= 3) {
            if (leftHeavy >= strafeN / 2 + 1) sb.append("; habitual left-strafer (" + leftHeavy + "/" + strafeN + " games)");
            else if (rightHeavy >= strafeN / 2 + 1) sb.append("; habitual right-strafer (" + rightHeavy + "/" + strafeN + " games)");
            else sb.append("; balanced left/right strafing");
        }
        sb.append("\n");

        if (!prevMode.isEmpty()) {
            int mw = 0, ml = 0;
            double mHitSum = 0; int mHitN = 0;
            int stunLanded = 0, stunAtt = 0, stunGround = 0, stunBlock = 0;
            double swapSum = 0; int swapN = 0;
            double strSum = 0; int strN = 0;
            int panicSum = 0, midPotSum = 0;
            double cartBowSum = 0; int cartBowN = 0;
            double cryPopSum = 0; int cryPopN = 0;
            double restockSum = 0; int restockN = 0;
            for (FightRecord r : prevMode) {
                if (r.result == FightResult.WIN) mw++;
                else if (r.result == FightResult.LOSS) ml++;
                FightMetrics m = r.metrics;
                if (m == null) continue;
                if (m.hitConfirmRatePct != null) { mHitSum += m.hitConfirmRatePct; mHitN++; }
                stunLanded += m.stunSlamsLanded;
                stunAtt += m.stunSlamAttempts;
                stunGround += m.stunSlamFailGrounded;
                stunBlock += m.maceSmashesBlocked;
                if (m.avgAxeToMaceSwapMs != null) { swapSum += m.avgAxeToMaceSwapMs; swapN++; }
                if (m.strengthUptimePct != null) { strSum += m.strengthUptimePct; strN++; }
                panicSum += m.panicPots;
                midPotSum += m.hitsTakenDuringPot;
                if (m.avgCartToBowMs != null) { cartBowSum += m.avgCartToBowMs; cartBowN++; }
                if (m.avgCrystalToPopMs != null) { cryPopSum += m.avgCrystalToPopMs; cryPopN++; }
                if (m.avgTotemRestockMs != null) { restockSum += m.avgTotemRestockMs; restockN++; }
            }
            sb.append(String.format(Locale.ROOT, "- %s baseline (last %d games): %dW-%dL",
                    targetMode.getDisplayName(), prevMode.size(), mw, ml));
            if (mHitN > 0) {
                double avgHit = mHitSum / mHitN;
                sb.append(String.format(Locale.ROOT, ", avg hit rate %.0f%%", avgHit));
                if (current.metrics != null && current.metrics.hitConfirmRatePct != null) {
                    // The difference is in percentage points and %+.0f always prints the sign,
                    // e.g. 72.4 against a 65.0 baseline prints "+7%".
                    double diff = current.metrics.hitConfirmRatePct - avgHit;
                    sb.append(String.format(Locale.ROOT, " (this game is %+.0f%% vs baseline)", diff));
                }
            }
            // Only these modes add mode-specific figures; any other mode gets just the record and
            // hit rate.
            if (targetMode == PvPMode.SPEARMACE) {
                if (stunAtt > 0) sb.append(String.format(Locale.ROOT, ", stun slams %d/%d", stunLanded, stunAtt));
                if (swapN > 0) sb.append(String.format(Locale.ROOT, ", avg axe-to-mace swap %.0fms", swapSum / swapN));
                // Mistake counts are summed over the mode window and reported only once they reach
                // 2, so a single occurrence is not called recurring.
                if (stunGround >= 2) sb.append(", recurring mistake: touching ground before mace swing (" + stunGround + "x)");
                if (stunBlock >= 2) sb.append(", recurring mistake: slamming into raised shield (" + stunBlock + "x)");
            } else if (targetMode == PvPMode.NETHPOT || targetMode == PvPMode.DIAPOT) {
                if (strN > 0) sb.append(String.format(Locale.ROOT, ", avg Strength uptime %.0f%%", strSum / strN));
                if (panicSum > 0) sb.append(", total panic pots: " + panicSum);
                if (midPotSum > 0) sb.append(", total mid-pot punishes: " + midPotSum);
            } else if (targetMode == PvPMode.CART_HT || targetMode == PvPMode.CART_LT) {
                if (cartBowN > 0) sb.append(String.format(Locale.ROOT, ", avg cart-to-bow %.0fms", cartBowSum / cartBowN));
            } else if (targetMode == PvPMode.CRYSTAL) {
                if (cryPopN > 0) sb.append(String.format(Locale.ROOT, ", avg crystal-to-pop %.0fms", cryPopSum / cryPopN));
                if (restockN > 0) sb.append(String.format(Locale.ROOT, ", avg totem restock %.0fms", restockSum / restockN));
            }
            sb.append("\n");
        }

        if (!prevVsOpp.isEmpty()) {
            int ow = 0, ol = 0;
            for (FightRecord r : prevVsOpp) {
                if (r.result == FightResult.WIN) ow++;
                else if (r.result == FightResult.LOSS) ol++;
            }
            sb.append(String.format(Locale.ROOT, "- Head-to-head vs %s (%d prior games): %dW-%dL\n", oppName, prevVsOpp.size(), ow, ol));
            // At most 3 of the up to 5 head-to-head games are described, newest first.
            int h2hLimit = Math.min(3, prevVsOpp.size());
            for (int i = 0; i < h2hLimit; i++) {
                FightRecord r = prevVsOpp.get(i);
                sb.append("  * ").append(describePreviousFight(r)).append("\n");
            }
        }

        if (!prevMode.isEmpty()) {
            sb.append("- Recent previous ").append(targetMode.getDisplayName()).append(" games:\n");
            // Describes up to 4 of the most recent same-mode games, so a game can appear both here
            // and in the head-to-head list.
            int n = Math.min(4, prevMode.size());
            for (int i = 0; i < n; i++) {
                sb.append("  * ").append(describePreviousFight(prevMode.get(i))).append("\n");
            }
        }
        return sb.toString();
    }

    /**
     * Builds one line per fight: age, opponent, result label, duration, optional hit rate and stun
     * slam count in parentheses. A stored "better" coach point is preferred over the first local
     * coach note.
     */
    private static String describePreviousFight(FightRecord r) {
        String ago = formatAgo(r.startedAtEpochMs);
        // A null result shows as "Ended", matching the ENDED default that loadAll applies.
        String res = r.result != null ? r.result.getLabel() : "Ended";
        String opp = (r.opponentName == null || r.opponentName.isBlank()) ? "Unknown" : r.opponentName;
        StringBuilder line = new StringBuilder();
        line.append(ago).append(" vs ").append(opp)
                .append(" (").append(res).append(", ").append(r.formattedDuration());
        if (r.metrics != null && r.metrics.hitConfirmRatePct != null) {
            line.append(String.format(Locale.ROOT, ", %.0f%% hits", r.metrics.hitConfirmRatePct));
        }
        if (r.metrics != null && r.metrics.stunSlamAttempts > 0) {
            line.append(", ").append(r.metrics.stunSlamsLanded).append("/")
                    .append(r.metrics.stunSlamAttempts).append(" stun slams");
        }
        line.append(")");
        if (r.coachBetter != null && !r.coachBetter.isEmpty()) {
            line.append(" — prior coach focus: ").append(r.coachBetter.get(0));
        } else if (r.localCoachNotes != null && !r.localCoachNotes.isEmpty()) {
            line.append(" — note: ").append(r.localCoachNotes.get(0));
        }
        return line.toString();
    }

    private static String formatAgo(long epochMs) {
        // Future start times are clamped to "0s ago". Integer division truncates, so 119 s gives
        // "1m ago" and 7200 s gives "2h ago".
        long diffSec = Math.max(0, (System.currentTimeMillis() - epochMs) / 1000L);
        if (diffSec < 60) return diffSec + "s ago";
        if (diffSec < 3600) return (diffSec / 60) + "m ago";
        if (diffSec < 86400) return (diffSec / 3600) + "h ago";
        return (diffSec / 86400) + "d ago";
    }

    /**
     * Takes the first limit non-live records of the mode, newest first, and returns an empty
     * string when fewer than 2 are found. A limit below 2 therefore always gives an empty string,
     * because the loop stops after the first match.
     */
    public synchronized String buildRecentModeTrends(PvPMode mode, int limit) {
        PvPMode target = mode != null ? mode : PvPMode.DUEL;
        List<FightRecord> recent = new ArrayList<>();
        for (FightRecord r : matches) {
            if (r.result == FightResult.LIVE) continue;
            PvPMode rMode = r.mode != null ? r.mode : PvPMode.DUEL;
            if (rMode != target) continue;
            recent.add(r);
            if (recent.size() >= limit) break;
        }
        if (recent.size() < 2) return "";

        int wins = 0, losses = 0;
        int leftHeavy = 0, rightHeavy = 0;
        int stunLanded = 0, stunAttempts = 0;
        double hitSum = 0;
        int hitCount = 0;
        for (FightRecord r : recent) {
            if (r.result == FightResult.WIN) wins++;
            else if (r.result == FightResult.LOSS) losses++;
            if (r.metrics != null) {
                if (r.metrics.hitConfirmRatePct != null) {
                    hitSum += r.metrics.hitConfirmRatePct;
                    hitCount++;
                }
                if (r.metrics.leftStrafePct != null && r.metrics.rightStrafePct != null) {
                    // The heavy-strafe threshold here is 25 points, stricter than the 20 used in
                    // buildPlayerMemoryContext.
                    if (r.metrics.leftStrafePct > r.metrics.rightStrafePct + 25) leftHeavy++;
                    else if (r.metrics.rightStrafePct > r.metrics.leftStrafePct + 25) rightHeavy++;
                }
                stunLanded += r.metrics.stunSlamsLanded;
                stunAttempts += r.metrics.stunSlamAttempts;
            }
        }

        StringBuilder sb = new StringBuilder();
        sb.append(String.format(Locale.ROOT,
                "RECENT %s TRENDS (last %d games): %dW-%dL",
                target.getDisplayName(), recent.size(), wins, losses));
        if (hitCount > 0) {
            sb.append(String.format(Locale.ROOT, ", average hit rate %.0f%%", hitSum / hitCount));
        }
        if (target == PvPMode.SPEARMACE && stunAttempts > 0) {
            sb.append(String.format(Locale.ROOT, ", stun slams %d/%d", stunLanded, stunAttempts));
        }
        // The majority is taken over all recent games, including those without strafe data, e.g. 5
        // games need 3 heavy ones.
        if (leftHeavy >= recent.size() / 2 + 1) sb.append(", tends to strafe left heavily across games");
        else if (rightHeavy >= recent.size() / 2 + 1) sb.append(", tends to strafe right heavily across games");
        sb.append(".\n");
        return sb.toString();
    }

    // ------------------------------------------------------------------
    //  Sample match
    // ------------------------------------------------------------------

    public synchronized FightRecord createSampleMatch() {
        // Builds a fixed SpearMace win marked as a sample, starting 54 s ago and lasting 48.4 s,
        // then saves it like a real match. Its id uses the current time, so each call stores a new
        // record.
        long now = System.currentTimeMillis();
        FightRecord r = new FightRecord();
        r.id = "sample_" + now;
        r.startedAtEpochMs = now - 54_000L;
        r.durationMs = 48_400L;
        r.opponentName = "SampleDuelist";
        r.opponentUuid = "00000000-0000-0000-0000-000000000001";
        r.serverAddress = "local.sample";
        r.mode = PvPMode.SPEARMACE;
        r.result = FightResult.WIN;
        // The sample flag keeps this record out of the memory context built for real fights.
        r.sample = true;
        r.finalSelfHp = 13.5;
        r.finalOppHp = 0.0;

        FightMetrics m = r.metrics;
        m.totalSwings = 34;
        m.entityAttacks = 29;
        m.confirmedHits = 21;
        m.confirmedMisses = 8;
        m.unresolvedAttempts = 5;
        m.hitConfirmRatePct = 72.4;
        m.avgConfirmLatencyMs = 46.0;
        m.avgAttackCooldownPct = 91.5;
        m.fullChargeSwingPct = 82.8;
        m.critHits = 7;
        m.critRatePct = 33.3;
        m.sprintResetHits = 11;
        m.sprintResetRatePct = 52.4;
        m.totalExchanges = 5;
        m.exchangesWon = 3;
        m.exchangesLost = 1;
        m.exchangesEven = 1;
        m.firstHitAdvantagePct = 60.0;
        m.longestComboDealt = 4;
        m.longestComboTaken = 2;
        m.avgComboLength = 2.1;
        m.totalDamageDealt = 58.5;
        m.totalDamageTaken = 34.0;
        m.dpsDealt = 1.21;
        m.avgAttackDistance = 3.18;
        m.minHitDistance = 1.92;
        m.maxHitDistance = 4.38;
        m.idealRangePct = 71.0;
        m.overextensions = 3;
        m.outOfReachSwings = 4;
        m.sprintRatioPct = 68.5;
        m.jumpRatioPct = 24.0;
        m.leftStrafePct = 64.0;
        m.rightStrafePct = 18.0;
        m.strafeSwitches = 7;
        m.maxRepeatedStrafeExchanges = 3;
        m.repeatedStrafeSide = "LEFT";
        m.knockbacksTaken = 6;
        m.avgKbRecoveryMs = 640.0;
        m.avgKbSpacingDelta = 1.85;
        m.crosshairOnTargetPct = 76.2;
        m.avgAimOffsetDeg = 6.4;
        m.hitsTaken = 13;
        m.shieldBlocks = 2;
        m.selfTotemsPopped = 0;
        m.oppTotemsPopped = 1;
        m.lowestSelfHp = 6.5;
        m.timesBelowFourHearts = 1;
        m.lowestArmorDurabilityPct = 86.0;
        m.potionsThrown = 2;
        m.avgPotSelfHp = 7.5;
        m.avgPotOppDistance = 4.6;
        m.riskyClosePots = 0;
        m.gapplesEaten = 1;
        m.pearlsThrown = 1;
        m.maceSmashes = 4;
        m.maceSmashConfirmed = 3;
        m.maceSmashesBlocked = 0;
        m.stunSlamAttempts = 2;
        m.stunSlamsLanded = 1;
        m.stunSlamsMissed = 1;
        m.avgMaceFallHeight = 5.8;
        m.maxMaceFallHeight = 8.4;
        m.windChargesUsed = 5;
        m.spearThrusts = 11;
        m.spearCharges = 3;
        m.spearToMaceSwaps = 3;
        m.opponentHpVerified = true;
        m.totalTelemetryTicks = 968;

        // Timeline with stamps
        addSampleEvent(r, CombatEventType.FIGHT_START, 0L, "Engaged SampleDuelist [SpearMace]", 4.2, 20.0, 20.0, null);
        addSampleEvent(r, CombatEventType.SPEAR_THRUST, 3_420L, "Spear thrust (100% cd, sprint)", 3.84, null, null, null);
        addSampleEvent(r, CombatEventType.HIT_CONFIRMED, 3_465L, "Confirmed spear poke (-4.0 HP)", 3.8, 20.0, 16.0, 45);
        addSampleEvent(r, CombatEventType.KNOCKBACK, 3_610L, "Spacing opened +1.9b", 5.2, null, null, null);
        addSampleEvent(r, CombatEventType.WIND_CHARGE, 8_150L, "Wind charge vertical boost (+6.2b)", 4.4, null, null, null);
        addSampleEvent(r, CombatEventType.MACE_SMASH, 9_020L, "Mace smash from 6.1b fall", 2.95, 16.0, 4.5, 42);
        addSampleEvent(r, CombatEventType.TOTEM_POP, 9_080L, "Opponent popped Totem of Undying", 3.1, null, null, null);
        addSampleEvent(r, CombatEventType.DAMAGE_TAKEN, 16_400L, "Took hit (-4.5 HP)", 2.72, 18.0, 13.5, null);
        addSampleEvent(r, CombatEventType.MISS, 22_300L, "Whiffed swing out of reach (4.8b)", 4.8, null, null, null);
        addSampleEvent(r, CombatEventType.POTION, 28_100L, "Splash Potion @ 6.5 HP (opp 4.9b)", 4.9, 6.5, 14.5, null);
        addSampleEvent(r, CombatEventType.SPEAR_CHARGE, 39_500L, "Charged spear hit -> mace swap", 3.65, 11.0, 5.5, 48);
        addSampleEvent(r, CombatEventType.MACE_SMASH, 47_950L, "Finishing mace smash (8.4b fall)", 2.88, 9.5, 0.0, 40);
        addSampleEvent(r, CombatEventType.FIGHT_END, 48_400L, "Match ended: WIN", 2.9, 13.5, 0.0, null);

        // Exchanges (manually seeded for sample)
        for (int i = 0; i < 5; i++) {
            ExchangeRecord ex = new ExchangeRecord();
            ex.index = i + 1;
            // Exchanges start 9,500 ms apart from 1,500 and last 5,200 ms. For i = 2 that gives
            // 20,500 to 25,700, with 2 hits dealt and 4 taken, so the winner is "OPP" and the
            // opening hit is not ours.
            ex.startMs = i * 9_500L + 1_500L;
            ex.endMs = ex.startMs + 5_200L;
            ex.openingHitByUs = i != 2 && i != 3;
            ex.hitsDealt = (i == 2) ? 2 : 4 + (i % 2);
            ex.hitsTaken = (i == 2) ? 4 : 2;
            // Damage is a flat 2.8 per hit dealt and 2.5 per hit taken, e.g. 4 hits dealt give
            // 11.2.
            ex.damageDealt = ex.hitsDealt * 2.8;
            ex.damageTaken = ex.hitsTaken * 2.5;
            ex.dominantStrafe = i < 3 ? "LEFT" : "RIGHT";
            ex.avgDistance = 2.9 + i * 0.15;
            ex.winner = ex.hitsDealt > ex.hitsTaken ? "YOU" : (ex.hitsTaken > ex.hitsDealt ? "OPP" : "EVEN");
            r.exchanges.add(ex);
        }

        // HP samples
        double[] self = {20, 20, 18, 16, 13.5, 10, 6.5, 14.5, 16, 14, 13.5};
        double[] opp = {20, 16, 14, 4.5, 14, 11, 13, 11, 5.5, 9.5, 0};
        for (int i = 0; i < self.length; i++) {
            // Eleven samples 4,840 ms apart put the last one at 48,400 ms, the fight's end; the
            // distance cycles through 2.8, 3.4 and 4.0.
            r.hpSamples.add(new HpSample(i * 4_840L, self[i], opp[i], 2.8 + (i % 3) * 0.6));
        }

        // Notes are computed before save, so save's fallback analysis is not used for the sample.
        r.localCoachNotes = LocalCoachEngine.analyze(r);
        save(r);
        return r;
    }

    private void addSampleEvent(FightRecord r, CombatEventType type, long ms, String detail,
                                Double dist, Double hpBefore, Double hpAfter, Integer lat) {
        // Null arguments leave the matching event fields null.
        CombatEvent e = new CombatEvent(type, ms, detail);
        e.distance = dist;
        e.hpBefore = hpBefore;
        e.hpAfter = hpAfter;
        e.confirmLatencyMs = lat;
        r.events.add(e);
    }

    // ------------------------------------------------------------------
    //  Internals
    // ------------------------------------------------------------------

    private void writeFile(FightRecord record) {
        try {
            // The directory is created again in case it was removed after loading; an existing
            // file for the same id is overwritten.
            Files.createDirectories(matchesDir);
            Path file = matchesDir.resolve(sanitizeFileName(record.id) + ".json");
            Files.writeString(file, GSON.toJson(record), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // A failed write is only logged, so the caller is never told the file is missing.
            LOGGER.warn("Failed to persist match {}: {}", record.id, e.getMessage());
        }
    }

    private void pruneExcess() {
        // Each pass removes the oldest unpinned record, scanning from the tail of the newest-first
        // list. If every record is pinned, it stops and the list stays above the cap. It runs only
        // inside save, so the lock is already held; delete is synchronized on the same instance
        // and can be re-entered.
        while (matches.size() > maxMatches) {
            // remove oldest non-pinned
            FightRecord oldest = null;
            for (int i = matches.size() - 1; i >= 0; i--) {
                if (!matches.get(i).pinned) { oldest = matches.get(i); break; }
            }
            if (oldest == null) return;
            delete(oldest.id);
        }
    }

    private void sortMatches() {
        // Sorts by start time descending; List.sort is stable, so records with the same start time
        // keep their previous relative order.
        matches.sort(Comparator.comparingLong((FightRecord r) -> r.startedAtEpochMs).reversed());
    }

    private static String sanitizeFileName(String id) {
        // Lowercases the id and turns every character outside a-z, 0-9, dot, underscore and dash
        // into an underscore, e.g. "Sample_42" becomes "sample_42" and "a b/c" becomes "a_b_c".
        return id.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9._-]", "_");
    }
}
