/*
 * Holds a snapshot of one melee swing taken at the moment of attack: timing, target, weapon,
 * charge, distance, movement and crit state, and the target's condition at that moment. Every
 * field except resolved is final and set only by the constructor. distance and targetHpAtSwing are
 * boxed and may be null, while fallHeight is a primitive and always holds a value.
 */
package com.solvovan.tracker;

public class PendingAttack {
    public final long attackEpochMs;
    public final long relMs;
    public final int targetEntityId;
    public final String weaponId;
    public final double cooldownPct;
    public final Double distance;
    public final boolean sprinting;
    public final boolean critCondition;
    public final double fallHeight;
    public final boolean isMace;
    public final boolean isSpear;
    public final boolean isAxe;
    public final int targetHurtTimeAtSwing;
    public final Double targetHpAtSwing;
    public final boolean sprintResetRecent;
    public final boolean stunSlamFollowup;
    public final boolean targetBlockingAtSwing;
    /**
     * The only mutable field; it starts false and nothing in this class changes it, so it flips
     * only when code holding the instance assigns it.
     */
    public boolean resolved;

    public PendingAttack(long attackEpochMs, long relMs, int targetEntityId, String weaponId, double cooldownPct,
                         Double distance, boolean sprinting, boolean critCondition, double fallHeight, boolean isMace,
                         boolean isSpear, boolean isAxe, int targetHurtTimeAtSwing, Double targetHpAtSwing,
                         boolean sprintResetRecent, boolean stunSlamFollowup, boolean targetBlockingAtSwing) {
        this.attackEpochMs = attackEpochMs;
        this.relMs = relMs;
        this.targetEntityId = targetEntityId;
        this.weaponId = weaponId;
        this.cooldownPct = cooldownPct;
        this.distance = distance;
        this.sprinting = sprinting;
        this.critCondition = critCondition;
        this.fallHeight = fallHeight;
        this.isMace = isMace;
        this.isSpear = isSpear;
        this.isAxe = isAxe;
        this.targetHurtTimeAtSwing = targetHurtTimeAtSwing;
        this.targetHpAtSwing = targetHpAtSwing;
        this.sprintResetRecent = sprintResetRecent;
        this.stunSlamFollowup = stunSlamFollowup;
        this.targetBlockingAtSwing = targetBlockingAtSwing;
    }
}
