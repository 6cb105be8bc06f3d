/*
 * One point on the fight's HP graph: a millisecond offset plus self HP, opponent HP and distance,
 * each boxed so it may be absent.
 */
package com.solvovan.model;

/** A single HP/distance sample along the fight for the HP graph. */
public class HpSample {
    public long relMs;
    public Double selfHp;
    public Double oppHp;
    public Double distance;

    public HpSample() {}

    public HpSample(long relMs, Double selfHp, Double oppHp, Double distance) {
        this.relMs = relMs;
        this.selfHp = selfHp;
        this.oppHp = oppHp;
        this.distance = distance;
    }
}
