/*
 * Bundles everything stored for one fight: identity and opponent fields, mode and result, the
 * metrics object, timeline lists and coach output. A new record always has every collection and
 * the metrics object created non-null. Its mode and result start as DUEL and ENDED.
 */
package com.solvovan.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A complete PvP fight — the unit the whole mod revolves around.
 */
public class FightRecord {

    public String id;
    public long startedAtEpochMs;
    public long durationMs;

    public String opponentName;
    public String opponentUuid;
    public String serverAddress;

    public PvPMode mode = PvPMode.DUEL;
    public FightResult result = FightResult.ENDED;

    /** Pinned by the user. */
    public boolean pinned;
    /** True for built-in example fights. */
    public boolean sample;

    /**
     * Boxed, so both stay null until set.
     */
    public Double finalSelfHp;
    public Double finalOppHp;

    public FightMetrics metrics = new FightMetrics();

    public List<CombatEvent> events = new ArrayList<>();
    public List<ExchangeRecord> exchanges = new ArrayList<>();
    public List<HpSample> hpSamples = new ArrayList<>();

    /** Local heuristic coach notes. */
    public List<String> localCoachNotes = new ArrayList<>();

    /** AI coach analysis — what went well. */
    public List<String> coachWell = new ArrayList<>();
    /** AI coach analysis — what to fix for next time. */
    public List<String> coachBetter = new ArrayList<>();
    /** True once the AI coach has reviewed this fight. */
    public boolean aiReviewed;

    /** Persistent AI coach chat for this fight. */
    public List<CoachMessage> coachMessages = new ArrayList<>();

    public String formattedDuration() {
        // Sub-second parts are dropped and minutes are not padded: 125,900 ms gives 125 seconds,
        // shown as "2:05", and a negative duration shows "0:00".
        long totalSec = Math.max(0, durationMs) / 1000;
        long mins = totalSec / 60;
        long secs = totalSec % 60;
        return String.format("%d:%02d", mins, secs);
    }
}
