/*
 * Holds summary values for one exchange. openingHitByUs, the damage totals and avgDistance are
 * boxed and may be null, while the int counters default to 0.
 */
package com.solvovan.model;

/** Summary of one exchange — a burst of contact followed by a disengage. */
public class ExchangeRecord {
    public int index;
    public long startMs;
    public long endMs;
    public Boolean openingHitByUs;
    public int hitsDealt;
    public int hitsTaken;
    public Double damageDealt;
    public Double damageTaken;
    public String dominantStrafe;
    public Double avgDistance;
    public String winner;
}
