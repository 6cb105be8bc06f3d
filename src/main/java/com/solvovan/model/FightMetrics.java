/*
 * Holds the computed statistics for one fight as public fields with no logic of their own, so
 * every non-default value is set from outside. Boxed Double fields start as null and primitive
 * counters start at 0. Readers must null-check averages and percentages but can use counts
 * directly.
 */
package com.solvovan.model;

/** All computed metrics for a fight. */
public class FightMetrics {

    // Attack
    public int totalSwings;
    public int entityAttacks;
    public int confirmedHits;
    public int confirmedMisses;
    public int unresolvedAttempts;
    /**
     * Rates and averages are boxed, so they can stay null when nothing was set, unlike the int
     * counts around them.
     */
    public Double hitConfirmRatePct;
    public Double avgConfirmLatencyMs;
    public Double avgAttackCooldownPct;
    public Double fullChargeSwingPct;
    public int critHits;
    public Double critRatePct;
    public int sprintResetHits;
    public Double sprintResetRatePct;
    public int shieldDisablesDealt;
    public int shieldDisablesTaken;

    // Exchanges
    public int totalExchanges;
    /**
     * Nothing here ties these three counts to totalExchanges, and the class never checks that they
     * add up.
     */
    public int exchangesWon;
    public int exchangesLost;
    public int exchangesEven;
    public Double firstHitAdvantagePct;
    public int longestComboDealt;
    public int longestComboTaken;
    public Double avgComboLength;

    // Damage
    public Double totalDamageDealt;
    public Double totalDamageTaken;
    public Double dpsDealt;

    // Spacing
    public Double avgAttackDistance;
    /**
     * These default to null, not 0, so an unset minimum is never mistaken for a zero-distance hit.
     */
    public Double minHitDistance;
    public Double maxHitDistance;
    public Double idealRangePct;
    public int overextensions;
    public int outOfReachSwings;

    // Movement
    public Double sprintRatioPct;
    public Double jumpRatioPct;
    public Double leftStrafePct;
    public Double rightStrafePct;
    public int strafeSwitches;
    public int maxRepeatedStrafeExchanges;
    /**
     * A free-form String that is null by default.
     */
    public String repeatedStrafeSide;
    public int knockbacksTaken;
    public Double avgKbRecoveryMs;
    public Double avgKbSpacingDelta;

    // Aim
    public Double crosshairOnTargetPct;
    public Double avgAimOffsetDeg;

    // Defense
    public int hitsTaken;
    public int shieldBlocks;
    public int selfTotemsPopped;
    public int oppTotemsPopped;
    /**
     * Starts as null rather than 0, so an unset value does not read as a fight that reached zero
     * HP.
     */
    public Double lowestSelfHp;
    public int timesBelowFourHearts;
    public Double lowestArmorDurabilityPct;

    // Potions
    public int potionsThrown;
    public int healPotsThrown;
    public int buffPotsThrown;
    public Double avgPotSelfHp;
    public Double avgPotOppDistance;
    public int riskyClosePots;
    public int panicPots;
    public int overhealPots;
    public int hitsTakenDuringPot;

    public Double strengthUptimePct;
    public Double speedUptimePct;
    /**
     * These two are primitive doubles, unlike the uptime percentages, so they read 0.0 rather than
     * null when never set.
     */
    public double secondsWithoutStrength;
    public double secondsWithoutSpeed;
    public int hitsTakenWithoutStrength;

    // Items
    public int gapplesEaten;
    public int xpBottlesThrown;
    public int pearlsThrown;
    public int cobwebsPlaced;
    public int bucketsUsed;

    // Mode-specific
    public int maceSmashes;
    public int maceSmashConfirmed;
    public int maceSmashesBlocked;
    public int stunSlamAttempts;
    public int stunSlamsLanded;
    public int stunSlamsMissed;
    public int stunSlamFailGrounded;
    public int stunSlamFailTooSlow;
    public int stunSlamFailWhiffed;
    public int stunSlamFailNoReg;
    public int stunSlamFailLowFall;
    /**
     * The averages and maxima among the mode counters stay null until set, while each count starts
     * at 0.
     */
    public Double avgAxeToMaceSwapMs;
    public Double avgMaceFallHeight;
    public Double maxMaceFallHeight;
    public int windChargesUsed;
    public int spearThrusts;
    public int spearCharges;
    public int spearToMaceSwaps;

    public int crystalsPlaced;
    public int crystalsDetonated;
    public int obsidianPlaced;
    public int anchorsDetonated;
    public Double avgObbyToCrystalMs;
    public Double avgCrystalToPopMs;

    public Double avgTotemRestockMs;
    public int slowTotemRestocks;

    public int railsPlaced;
    public int tntCartsPlaced;
    public int tntCartsDetonated;
    public Double avgRailToCartMs;
    public Double avgCartToBowMs;
    public int slowCartBowShots;
    public int unignitedCarts;

    public Double avgBowDrawMs;
    public Double avgShieldDisableFollowupMs;
    public int wastedShieldDisables;
    public int risingJumpSwings;
    public int projectilesFired;

    /**
     * Both default to false and 0 in a new instance.
     */
    public boolean opponentHpVerified;
    public int totalTelemetryTicks;
}
