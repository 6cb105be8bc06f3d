/*
 * One timeline entry holds a type, a millisecond offset and a detail string, plus optional
 * measurements. The boxed fields default to null, so an event carries only the values that were
 * set for it.
 */
package com.solvovan.model;

/** A single timestamped combat event in the fight timeline. */
public class CombatEvent {
    public CombatEventType type;
    public long relMs;
    public String detail;
    public Double distance;
    public Double hpBefore;
    public Double hpAfter;
    public Integer confirmLatencyMs;
    public String weaponId;
    public Double cooldownPct;
    public Double fallHeight;
    /** True for events that originate from the opponent (e.g. their totem pop). */
    public boolean byOpponent;

    public CombatEvent() {}

    public CombatEvent(CombatEventType type, long relMs, String detail) {
        this.type = type;
        this.relMs = relMs;
        this.detail = detail;
    }

    /** Format timestamp as mm:ss.ms. */
    public String formattedTimestamp() {
        // Negative offsets print as zero. Example: 83,456 ms gives 1 minute, 23 seconds and 456
        // ms, formatted "01:23.456"; past 99 minutes the minutes field just grows wider.
        long clamped = Math.max(0, relMs);
        long minutes = clamped / 60000;
        long seconds = (clamped % 60000) / 1000;
        long millis = clamped % 1000;
        return String.format("%02d:%02d.%03d", minutes, seconds, millis);
    }
}
