/*
 * Records one client-side combat session at a time against a single opponent, and turns swing,
 * packet, item-use, block-place, chat and per-tick callbacks into a FightRecord of events, HP
 * samples, exchanges and metrics. A fight opens through ensureFightStarted when a swing, damage
 * packet, hit taken or PvP item use points at a valid opponent. It closes through finalizeFight on
 * death, an end-of-match chat line, a level change, spectator mode, a large teleport, a manual
 * split or an idle timeout. Swings wait in a queue as PendingAttack entries until a later signal
 * confirms them or the next tick expires them. Running sums and counts live in plain fields:
 * resetAccumulators clears them and recomputeMetrics turns them into averages, so every callback
 * must arrive on one thread in game order.
 */
package com.solvovan.tracker;

import com.solvovan.config.ModConfig;
import com.solvovan.model.CombatEvent;
import com.solvovan.model.CombatEventType;
import com.solvovan.model.ExchangeRecord;
import com.solvovan.model.FightMetrics;
import com.solvovan.model.FightRecord;
import com.solvovan.model.FightResult;
import com.solvovan.model.HpSample;
import com.solvovan.model.PvPMode;
import com.solvovan.storage.FightStorage;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_10185;
import net.minecraft.class_1291;
import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1297;
import net.minecraft.class_1304;
import net.minecraft.class_1309;
import net.minecraft.class_1511;
import net.minecraft.class_1657;
import net.minecraft.class_1661;
import net.minecraft.class_1701;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1844;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_3966;
import net.minecraft.class_638;
import net.minecraft.class_642;
import net.minecraft.class_6880;
import net.minecraft.class_746;
import net.minecraft.class_9334;

/**
 * Keeps all of its state in unsynchronized instance fields and tracks at most one fight, which is
 * running exactly while activeFight is non-null. Every public callback first checks for a null
 * player or level, then for a running fight, so it can be called safely between fights.
 */
public class CombatTracker {
    /**
     * A swing can be confirmed only by a signal that arrives within this many milliseconds of the
     * swing. On the next tick after that, resolveExpiredPendingAttacks removes it and logs it as
     * unresolved.
     */
    private static final long HIT_CONFIRM_WINDOW_MS = 350L;
    /**
     * An exchange closes once this much fight time passes with no hit dealt or taken added through
     * touchExchange. The gap is measured in relMs against lastExchangeEventMs.
     */
    private static final long EXCHANGE_GAP_MS = 2000L;
    /**
     * Per-tick position jump, in blocks, above which onClientTick ends the fight as a lobby return
     * or arena reset. A pearl thrown in the last 5 s, or a live opponent still within 64 blocks,
     * excuses the jump.
     */
    private static final double ARENA_TELEPORT_THRESHOLD = 85.0;
    /**
     * Each tick that a living opponent stays within this many blocks refreshes
     * lastCombatActivityMs, so simply standing near each other holds off the idle timeout.
     */
    private static final double ACTIVE_ENGAGEMENT_RADIUS = 48.0;

    private final ModConfig config;
    private final FightStorage storage;

    /**
     * Set only by ensureFightStarted and cleared only by finalizeFight. getLiveSnapshot hands out
     * this same object, so readers see later updates.
     */
    private FightRecord activeFight;
    /**
     * Entity id of the tracked opponent, or -1 when there is none. It is compared with packet
     * entity ids and turned back into an entity each tick by resolveOpponent.
     */
    private int opponentEntityId = -1;
    /**
     * Wall-clock start of the fight. Every relMs stored in events, samples and exchanges is now
     * minus this value.
     */
    private long fightStartMs;
    /**
     * Base of the idle timeout. Confirmed hits, hits taken, item uses, placements, detonations and
     * close engagement all move it forward.
     */
    private long lastCombatActivityMs;
    private long lastPearlThrowMs;

    /**
     * Level reference captured at fight start. A different reference on a later tick ends the
     * fight as a dimension change.
     */
    private class_638 trackedLevel;
    /**
     * Player position from the previous tick. It is kept up to date even between fights so that
     * the first tick of a fight does not see a huge jump.
     */
    private class_243 lastPlayerPos;

    /**
     * FIFO of swings that hit an entity, oldest first. confirmPendingAttack therefore matches the
     * earliest unresolved swing at the same target.
     */
    private final Deque<PendingAttack> pendingAttacks = new ArrayDeque<>();
    /**
     * -1 means no sample yet. Every comparison requires a previous value above 0, so the first
     * tick never registers as damage.
     */
    private double prevSelfTotalHp = -1;
    private int prevSelfHurtTime = 0;
    private double prevOppTotalHp = -1;
    private int prevOppHurtTime = 0;
    private boolean prevSprinting = false;
    private long lastSprintReleaseMs = 0;
    private long lastSpearActionMs = 0;
    /**
     * Time an axe hit on a blocking target, or an opponent shield disable, armed a stun slam. 0
     * means nothing is armed, and a mace swing within 1600 ms consumes it.
     */
    private long pendingStunSlamAxeMs = 0;
    private boolean prevShieldOnCooldown = false;
    private boolean wasChargingSpear = false;
    /**
     * Last non-NONE strafe direction. It survives NONE ticks, so LEFT, pause, RIGHT still counts
     * as one switch.
     */
    private String prevStrafeDir = "NONE";

    /**
     * Knockback recovery state, armed by a hit taken with enough velocity and a known opponent
     * distance. kbPreDist is that distance at the moment of the hit.
     */
    private boolean awaitingKbRecovery = false;
    private long kbStartMs = 0;
    private double kbPreDist = 0;

    /**
     * Hit streaks. A confirmed hit ends the opponent's streak and a hit taken ends ours; ended
     * streaks of our own hits are stored in completedCombos for averaging.
     */
    private int currentComboDealt = 0;
    private int currentComboTaken = 0;
    private final List<Integer> completedCombos = new ArrayList<>();

    /**
     * Paired sums and counts for averages. recomputeMetrics divides each sum by its count and
     * leaves the metric null while the count is 0.
     */
    private double confirmLatencySum = 0;
    private int confirmLatencyCount = 0;
    private double cooldownSum = 0;
    private int cooldownCount = 0;
    private int fullChargeCount = 0;
    private double attackDistSum = 0;
    private int attackDistCount = 0;
    private int idealRangeCount = 0;
    private double kbRecoverySum = 0;
    private int kbRecoveryCount = 0;
    private double kbDeltaSum = 0;
    private int kbDeltaCount = 0;
    private double aimOffsetSum = 0;
    private int aimOffsetCount = 0;
    private int crosshairOnTargetCount = 0;
    private double potHpSum = 0;
    private int potHpCount = 0;
    private double potDistSum = 0;
    private int potDistCount = 0;
    private double maceFallSum = 0;
    private int maceFallCount = 0;
    /**
     * Becomes true the first time the opponent's total HP is seen to fall. Until then, opponent HP
     * is left out of HP samples and of the final result.
     */
    private boolean anyOppHpChangeObserved = false;

    /**
     * Damage totals are reported only after their flag is set, so a fight with no measured HP
     * change reports null rather than 0.
     */
    private double damageDealtSum = 0;
    private boolean hasVerifiedDmgDealt = false;
    private double damageTakenSum = 0;
    private boolean hasVerifiedDmgTaken = false;

    /**
     * Tick counters that recomputeMetrics turns into percentages of totalTicks. totalTicks also
     * spaces mode detection (every 20) and HP sampling (every 10).
     */
    private int totalTicks = 0;
    private int sprintTicks = 0;
    private int jumpTicks = 0;
    private int leftStrafeTicks = 0;
    private int rightStrafeTicks = 0;
    /**
     * Effect uptime counters. "No effect" ticks are counted only after the effect was seen once,
     * or in the NETHPOT and DIAPOT modes.
     */
    private boolean hadStrengthEffect = false;
    private boolean hadSpeedEffect = false;
    private int strengthTicks = 0;
    private int speedTicks = 0;
    private int noStrengthTicks = 0;
    private int noSpeedTicks = 0;
    private int consecutiveNoStrengthTicks = 0;
    private boolean loggedStrengthDrop = false;

    /**
     * Timing chains: each pending or last timestamp is 0 when idle, and a completed chain adds its
     * delay to the matching Sum and Count pair.
     */
    private long lastPotThrowMs = 0;
    private double axeToMaceSwapSum = 0; private int axeToMaceSwapCount = 0;
    private long lastRailPlaceMs = 0;
    private double railToCartSum = 0; private int railToCartCount = 0;
    private long pendingCartIgniteMs = 0;
    private double cartToBowSum = 0; private int cartToBowCount = 0;
    private boolean wasUsingBow = false;
    private long bowDrawStartMs = 0;
    private double bowDrawSum = 0; private int bowDrawCount = 0;
    private long lastObbyPlaceMs = 0;
    private double obbyToCrystalSum = 0; private int obbyToCrystalCount = 0;
    private long lastCrystalPlaceMs = 0;
    private double crystalToPopSum = 0; private int crystalToPopCount = 0;
    private long pendingTotemRestockMs = 0;
    private double totemRestockSum = 0; private int totemRestockCount = 0;
    private long pendingShieldFollowupMs = 0;
    private double shieldFollowupSum = 0; private int shieldFollowupCount = 0;

    /**
     * Exchange currently open, or null. The ex* fields collect its strafe ticks and distances
     * until closeCurrentExchange folds them into the record.
     */
    private ExchangeRecord currentExchange;
    private long lastExchangeEventMs = 0;
    private int exLeftTicks = 0, exRightTicks = 0;
    private double exDistSum = 0; private int exDistCount = 0;

    /**
     * Entity ids seen within 14 blocks by the last scan. trackNearbyExplosives counts an id
     * missing from a later scan as a detonation.
     */
    private final Map<Integer, class_243> trackedCrystals = new HashMap<>();
    private final Map<Integer, class_243> trackedCarts = new HashMap<>();

    public CombatTracker(ModConfig config, FightStorage storage) {
        this.config = config;
        this.storage = storage;
    }

    public boolean isFightActive() {
        return activeFight != null;
    }

    /**
     * Refreshes the derived metrics, duration (floored at 1000 ms) and coach notes on the running
     * record and returns that same object, not a copy. It returns null between fights.
     */
    public FightRecord getLiveSnapshot() {
        if (activeFight == null) {
            return null;
        }
        recomputeMetrics(activeFight);
        activeFight.durationMs = Math.max(1000, System.currentTimeMillis() - fightStartMs);
        activeFight.localCoachNotes = LocalCoachEngine.analyze(activeFight);
        return activeFight;
    }

    /**
     * Closes the running fight as ENDED and saves it through the usual finalizeFight path. The
     * next valid trigger then opens a new fight.
     */
    public boolean manualSplitFight(class_310 mc) {
        if (activeFight == null) {
            return false;
        }
        finalizeFight(mc, FightResult.ENDED, "Manually split & saved");
        return true;
    }

    /**
     * Runs on each local attack swing. It may open a fight from the crosshair target, then records
     * cooldown, distance, aim, the stun-slam chain and weapon events. A swing that touched an
     * entity is queued for later confirmation; a near swing that touched nothing is counted as a
     * miss.
     */
    public void onClientAttackSwing(class_310 mc) {
        class_746 player = mc.field_1724;
        class_638 level = mc.field_1687;
        if (player == null || level == null) {
            return;
        }
        long now = System.currentTimeMillis();

        // hitEntity stays null unless the crosshair result is an entity hit on a valid living
        // opponent. Every later check uses it to tell a landed swing from a swing at nothing.
        class_1309 hitEntity = null;
        if (mc.field_1765 instanceof class_3966 entityHit
                && entityHit.method_17782() instanceof class_1309 living
                && isValidOpponent(player, living)) {
            hitEntity = living;
        }
        if (hitEntity != null) {
            ensureFightStarted(mc, hitEntity, now);
        }

        // A swing at air before any fight has started records nothing.
        if (activeFight == null) {
            return;
        }
        class_1309 opp = resolveOpponent(level);

        class_1799 main = player.method_6047();
        String weaponId = ModeDetector.itemId(main);
        // method_7261(0.5f) is scaled by 100, so a returned 0.93 gives 93; the 90, 95 and 90
        // thresholds below are all percentages of this value.
        double cooldownPct = player.method_7261(0.5f) * 100.0;
        boolean isMace = main.method_31574(class_1802.field_49814);
        boolean isSpear = weaponId.contains("spear");
        boolean isAxe = weaponId.endsWith("_axe");
        double fallHeight = player.field_6017;
        // A crit candidate needs a positive fall height, all five method checks false and at least
        // 90% cooldown. It is only a prediction, stored on the PendingAttack and counted only if
        // the hit is confirmed.
        boolean critCond = fallHeight > 0
                && !player.method_24828()
                && !player.method_6101()
                && !player.method_5799()
                && !player.method_5765()
                && !player.method_5624()
                && cooldownPct >= 90;

        // Distance prefers the entity actually hit and falls back to the tracked opponent. It
        // stays null when neither is known, which skips the range buckets below.
        Double dist = null;
        if (hitEntity != null) {
            dist = (double) player.method_5739(hitEntity);
        } else if (opp != null) {
            dist = (double) player.method_5739(opp);
        }

        // Aim is sampled on every swing while an opponent is known. A swing counts as on target if
        // it touched an entity or was within 12 degrees of the opponent's upper body.
        if (opp != null) {
            double angle = computeAimAngleDeg(player, opp);
            aimOffsetSum += angle;
            aimOffsetCount++;
            if (hitEntity != null || angle <= 12) {
                crosshairOnTargetCount++;
            }
        }

        long relMs = now - fightStartMs;
        FightMetrics m = activeFight.metrics;
        m.totalSwings++;
        cooldownSum += cooldownPct;
        cooldownCount++;
        if (cooldownPct >= 95) {
            fullChargeCount++;
        }

        // A fight whose mode has not been set uses DUEL's ideal range.
        PvPMode currentMode = activeFight.mode != null ? activeFight.mode : PvPMode.DUEL;
        if (dist != null) {
            attackDistSum += dist;
            attackDistCount++;
            // The else-if chain puts one swing in at most one bucket: inside the ideal range,
            // closer than 1.65 blocks, or more than 0.35 beyond the ideal maximum without touching
            // anything. For example, with an ideal maximum of 3.0, a miss at 3.2 lands in no
            // bucket and a miss at 3.5 counts as out of reach.
            if (dist >= currentMode.getIdealMinRange() && dist <= currentMode.getIdealMaxRange()) {
                idealRangeCount++;
            } else if (dist < 1.65) {
                m.overextensions++;
            } else if (dist > currentMode.getIdealMaxRange() + 0.35 && hitEntity == null) {
                m.outOfReachSwings++;
            }
        }

        // True when sprinting at swing time after a sprint release within the last 450 ms;
        // onClientTick stamps that release on the falling edge.
        boolean sprintResetRecent = player.method_5624() && now - lastSprintReleaseMs <= 450;
        boolean targetBlocking = hitEntity != null && hitEntity.method_6039();
        // Being airborne only needs to be off the ground or to have fallen 0.6 blocks, so a swing
        // just after touching down still arms a stun slam.
        boolean airborne = !player.method_24828() || fallHeight >= 0.6;
        if (!player.method_24828() && player.method_18798().field_1351 > 0.05 && hitEntity != null && !isMace) {
            m.risingJumpSwings++;
        }

        // Arms the stun slam: an axe hit on a blocking target while airborne, with a mace anywhere
        // in the inventory. A mace swing within 1600 ms resolves it; otherwise onClientTick
        // expires it as grounded or too slow.
        if (isAxe && hitEntity != null && targetBlocking && airborne && hasMaceInInventory(player)) {
            pendingStunSlamAxeMs = now;
        }

        boolean isStunSlamFollowup = false;
        // Any mace swing inside the window consumes the armed state and records the swap time,
        // whatever the outcome. A touching swing with 1.2+ blocks of fall, or while airborne,
        // becomes a follow-up, flagged as low when under 2.5. A swing that touched nothing fails
        // as grounded or as a whiff. For example, a swap after 400 ms that touches at a 1.8 fall
        // is a follow-up with a low-height event.
        if (isMace && pendingStunSlamAxeMs > 0 && now - pendingStunSlamAxeMs <= 1600) {
            long swapMs = now - pendingStunSlamAxeMs;
            pendingStunSlamAxeMs = 0;
            axeToMaceSwapSum += swapMs;
            axeToMaceSwapCount++;
            if (hitEntity != null && (fallHeight >= 1.2 || !player.method_24828())) {
                isStunSlamFollowup = true;
                m.stunSlamAttempts++;
                if (fallHeight < 2.5) {
                    m.stunSlamFailLowFall++;
                    CombatEvent lowEv = new CombatEvent(CombatEventType.MACE_SMASH, relMs,
                            String.format(Locale.ROOT, "Low-height stun slam (only %.1fb fall, swap %dms)", fallHeight, swapMs));
                    lowEv.distance = dist;
                    lowEv.fallHeight = fallHeight;
                    addEvent(lowEv);
                }
            } else if (player.method_24828()) {
                m.stunSlamAttempts++;
                m.stunSlamsMissed++;
                m.stunSlamFailGrounded++;
                CombatEvent missEv = new CombatEvent(CombatEventType.STUN_SLAM_MISS, relMs,
                        String.format(Locale.ROOT, "Stun slam failed: touched ground before mace swing (swap %dms)", swapMs));
                missEv.distance = dist;
                missEv.fallHeight = fallHeight;
                addEvent(missEv);
            } else {
                m.stunSlamAttempts++;
                m.stunSlamsMissed++;
                m.stunSlamFailWhiffed++;
                CombatEvent missEv = new CombatEvent(CombatEventType.STUN_SLAM_MISS, relMs,
                        String.format(Locale.ROOT, "Stun slam failed: whiffed mace hitbox mid-air (swap %dms, %.1fb fall)", swapMs, fallHeight));
                missEv.distance = dist;
                missEv.fallHeight = fallHeight;
                addEvent(missEv);
            }
        }

        // Every spear swing is logged as a thrust, touching or not, and stamps lastSpearActionMs
        // so a mace swing soon after counts as a spear-to-mace swap.
        if (isSpear) {
            m.spearThrusts++;
            lastSpearActionMs = now;
            CombatEvent ev = new CombatEvent(CombatEventType.SPEAR_THRUST, relMs,
                    String.format(Locale.ROOT, "Spear thrust (%.0f%% cd%s)", cooldownPct, player.method_5624() ? ", sprint" : ""));
            ev.distance = dist;
            ev.weaponId = weaponId;
            ev.cooldownPct = cooldownPct;
            addEvent(ev);
        }

        // A mace swing with at least 1.5 blocks of fall counts as a smash attempt even if it
        // touched nothing. A spear action in the previous 2000 ms adds one swap and is then
        // consumed, so one spear action pairs with one mace swing only.
        if (isMace && fallHeight >= 1.5) {
            m.maceSmashes++;
            maceFallSum += fallHeight;
            maceFallCount++;
            if (m.maxMaceFallHeight == null || fallHeight > m.maxMaceFallHeight) {
                m.maxMaceFallHeight = fallHeight;
            }
            if (now - lastSpearActionMs <= 2000 && lastSpearActionMs > 0) {
                m.spearToMaceSwaps++;
                lastSpearActionMs = 0;
            }
            // A smash into a blocking target is logged as blocked only when it was not the
            // axe-stun follow-up, since the follow-up is expected to land on a stunned shield.
            if (targetBlocking && !isStunSlamFollowup) {
                m.maceSmashesBlocked++;
                CombatEvent blk = new CombatEvent(CombatEventType.STUN_SLAM_MISS, relMs,
                        String.format(Locale.ROOT, "Mace smash blocked by shield (%.1fb fall, no axe stun)", fallHeight));
                blk.distance = dist;
                blk.fallHeight = fallHeight;
                addEvent(blk);
            } else {
                CombatEvent ev = new CombatEvent(CombatEventType.MACE_SMASH, relMs,
                        String.format(Locale.ROOT, "%s (fall %.1fb)", isStunSlamFollowup ? "Stun slam mace follow-up" : "Mace smash attempt", fallHeight));
                ev.distance = dist;
                ev.weaponId = weaponId;
                ev.fallHeight = fallHeight;
                addEvent(ev);
            }
        } else if (isMace && now - lastSpearActionMs <= 1800 && lastSpearActionMs > 0 && hitEntity != null) {
            m.spearToMaceSwaps++;
            lastSpearActionMs = 0;
        }

        // Only swings that touched an entity refresh activity and get queued. Spear and smash
        // swings already logged their own event, so ATTACK is written only for plain swings.
        if (hitEntity != null) {
            m.entityAttacks++;
            lastCombatActivityMs = now;

            if (!isSpear && !(isMace && fallHeight >= 1.5)) {
                CombatEvent ev = new CombatEvent(CombatEventType.ATTACK, relMs,
                        String.format(Locale.ROOT, "%s swing (%.0f%% cd%s)", shortItemName(weaponId), cooldownPct, player.method_5624() ? ", sprint" : ""));
                ev.distance = dist;
                ev.weaponId = weaponId;
                ev.cooldownPct = cooldownPct;
                addEvent(ev);
            }

            // Target HP and hurt time at swing time are kept on the PendingAttack.
            // confirmPendingAttack computes damage from the HP difference, and a hurt time above 0
            // labels an expired swing as hitting i-frames.
            Double targetHp = observeTotalHp(hitEntity);
            pendingAttacks.addLast(new PendingAttack(
                    now, relMs, hitEntity.method_5628(), weaponId, cooldownPct, dist,
                    player.method_5624(), critCond, fallHeight,
                    isMace, isSpear, isAxe, hitEntity.field_6235, targetHp, sprintResetRecent,
                    isStunSlamFollowup, targetBlocking));
        } else if (dist != null && dist <= 6.5) {
            m.confirmedMisses++;
            CombatEvent ev = new CombatEvent(CombatEventType.MISS, relMs,
                    String.format(Locale.ROOT, "Whiffed %s swing (%.2fb)", shortItemName(weaponId), dist));
            ev.distance = dist;
            ev.weaponId = weaponId;
            ev.cooldownPct = cooldownPct;
            addEvent(ev);
        }
    }

    /**
     * Handles a damage packet in two roles. When the local player caused the damage directly or
     * indirectly, it opens the fight if needed and confirms a pending swing. When the local player
     * was damaged, it only opens a fight against the attacker.
     */
    public void onDamageEventPacket(class_310 mc, int entityId, int causeId, int directId) {
        class_746 player = mc.field_1724;
        class_638 level = mc.field_1687;
        if (player == null || level == null) {
            return;
        }
        long now = System.currentTimeMillis();

        if (causeId == player.method_5628() || directId == player.method_5628()) {
            class_1297 target = level.method_8469(entityId);
            if (target instanceof class_1309 living && isValidOpponent(player, living)) {
                ensureFightStarted(mc, living, now);
                confirmPendingAttack(living, now, "packet");
            }
        }

        if (entityId == player.method_5628()) {
            // The cause id is tried first; the direct id is the fallback when the cause is not a
            // living entity.
            class_1297 attacker = level.method_8469(causeId);
            if (!(attacker instanceof class_1309)) {
                attacker = level.method_8469(directId);
            }
            if (attacker instanceof class_1309 living && isValidOpponent(player, living)) {
                ensureFightStarted(mc, living, now);
            }
        }
    }

    /**
     * Only the tracked opponent's hurt animation confirms a swing; hurt animations on other
     * entities are ignored.
     */
    public void onHurtAnimationPacket(class_310 mc, int entityId) {
        if (activeFight == null || mc.field_1687 == null) {
            return;
        }
        if (entityId == opponentEntityId) {
            class_1297 target = mc.field_1687.method_8469(entityId);
            if (target instanceof class_1309 living) {
                confirmPendingAttack(living, System.currentTimeMillis(), "hurtAnim");
            }
        }
    }

    /**
     * Reacts to entity status events for the local player or the tracked opponent only. Each
     * numeric eventId is mapped below to the outcome this class records for it.
     */
    public void onEntityEventPacket(class_310 mc, class_1297 entity, byte eventId) {
        if (entity == null || mc.field_1724 == null) {
            return;
        }
        long now = System.currentTimeMillis();
        if (activeFight == null) {
            return;
        }
        long relMs = now - fightStartMs;
        boolean isSelf = entity.method_5628() == mc.field_1724.method_5628();
        boolean isOpp = entity.method_5628() == opponentEntityId;

        if (!isSelf && !isOpp) {
            return;
        }

        FightMetrics m = activeFight.metrics;
        // eventId 35 is recorded as a totem pop. A pop on the local player arms the restock timer
        // that onClientTick resolves when a totem is back in hand.
        if (eventId == 35) {
            if (isSelf) {
                m.selfTotemsPopped++;
                pendingTotemRestockMs = now;
            } else {
                m.oppTotemsPopped++;
            }
            lastCombatActivityMs = now;
            CombatEvent ev = new CombatEvent(CombatEventType.TOTEM_POP, relMs,
                    isSelf ? "You popped Totem of Undying" : activeFight.opponentName + " popped Totem of Undying");
            ev.byOpponent = isOpp;
            addEvent(ev);
        } else if (eventId == 29) {
            if (isSelf) {
                m.shieldBlocks++;
                CombatEvent ev = new CombatEvent(CombatEventType.SHIELD_BLOCK, relMs, "Blocked attack with Shield");
                addEvent(ev);
            }
        } else if (eventId == 30) {
            if (isSelf) {
                m.shieldDisablesTaken++;
                CombatEvent ev = new CombatEvent(CombatEventType.SHIELD_DISABLE, relMs, "Your Shield was disabled");
                ev.byOpponent = true;
                addEvent(ev);
            } else {
                m.shieldDisablesDealt++;
                pendingShieldFollowupMs = now;
                if (mc.field_1724 != null
                        && hasMaceInInventory(mc.field_1724)
                        && (!mc.field_1724.method_24828() || mc.field_1724.field_6017 >= 0.6)) {
                    pendingStunSlamAxeMs = now;
                }
                CombatEvent ev = new CombatEvent(CombatEventType.SHIELD_DISABLE, relMs, "Disabled opponent Shield");
                addEvent(ev);
            }
        } else if (eventId == 2 && isOpp && entity instanceof class_1309 living) {
            confirmPendingAttack(living, now, "entityHurt");
        } else if (eventId == 3 && isOpp) {
            activeFight.finalSelfHp = observeTotalHp(mc.field_1724);
            activeFight.finalOppHp = 0.0;
            finalizeFight(mc, FightResult.WIN, "Opponent eliminated");
        } else if (eventId == 3 && isSelf) {
            activeFight.finalSelfHp = 0.0;
            finalizeFight(mc, FightResult.LOSS, "You were eliminated");
        }
    }

    /**
     * Ends the fight on chat lines that look like a match result or a death of either fighter. It
     * ignores the first 2 s of a fight so that leftover lines from a previous match cannot close
     * the new one.
     */
    public void onGameMessage(class_310 mc, String rawMessage) {
        if (activeFight == null || rawMessage == null || rawMessage.isBlank() || mc.field_1724 == null) {
            return;
        }
        if (System.currentTimeMillis() - fightStartMs < 2000) {
            return;
        }

        // Drops each section sign together with the character after it, so formatting codes never
        // split the phrases matched below.
        String msg = rawMessage.replaceAll("§.", "").trim();
        String lower = msg.toLowerCase(Locale.ROOT);
        String selfName = mc.field_1724.method_5820().toLowerCase(Locale.ROOT);
        String oppName = activeFight.opponentName != null ? activeFight.opponentName.toLowerCase(Locale.ROOT) : "";

        // Lines carrying this mod's own bracketed tags are skipped, so the save notice sent by
        // finalizeFight can never be read as a match result.
        if (lower.startsWith("[pvp tempo]") || lower.startsWith("[pvp review]")) {
            return;
        }

        // Phrases that mark a match end regardless of who is named. Matching is case-insensitive
        // because it runs on the lowercased line.
        boolean mentionsDuelEnd = lower.contains("won the duel")
                || lower.contains("won the match")
                || lower.contains("won the game")
                || lower.contains("has defeated")
                || lower.contains("match ended")
                || lower.contains("duel ended")
                || lower.equals("victory!")
                || lower.equals("defeat!")
                || lower.startsWith("victory")
                || lower.startsWith("defeat")
                || lower.contains("you won")
                || lower.contains("you lost");

        // A death line needs a fighter's lowercased name and a death phrase. The opponent test is
        // skipped when no opponent name is known, so an empty name never matches every line.
        boolean mentionsDeath = (!oppName.isEmpty() && lower.contains(oppName) && (lower.contains("was slain") || lower.contains("was killed") || lower.contains("died") || lower.contains("blown up")))
                || (lower.contains(selfName) && (lower.contains("was slain") || lower.contains("was killed") || lower.contains("died") || lower.contains("blown up")));

        if (!mentionsDuelEnd && !mentionsDeath) {
            return;
        }

        if (mentionsDeath && !(lower.contains(selfName) || (!oppName.isEmpty() && lower.contains(oppName)))) {
            return;
        }

        // The first matching rule wins, and ENDED is the fallback. For example, with opponent
        // "opp", the line "opp won the duel" has no "you won" and no "victory" prefix, contains
        // "opp won", and gives LOSS.
        FightResult result = FightResult.ENDED;
        if (lower.contains("you won") || lower.startsWith("victory")) {
            result = FightResult.WIN;
        } else if (lower.contains("you lost") || lower.startsWith("defeat")) {
            result = FightResult.LOSS;
        } else if (!oppName.isEmpty() && lower.contains(oppName + " won")) {
            result = FightResult.LOSS;
        } else if (lower.contains(selfName + " won") || lower.contains(selfName + " has defeated")) {
            result = FightResult.WIN;
        } else if (!oppName.isEmpty() && lower.contains(oppName + " has defeated")) {
            result = FightResult.LOSS;
        } else if (!oppName.isEmpty() && lower.startsWith(oppName + " ") && mentionsDeath) {
            result = FightResult.WIN;
        } else if (lower.startsWith(selfName + " ") && mentionsDeath) {
            result = FightResult.LOSS;
        }

        finalizeFight(mc, result, "Match finished");
    }

    /**
     * Handles using an item in hand. It may open a fight, then logs potions, golden apples, XP
     * bottles, pearls, wind charges, ranged shots, spear use and buckets with the local player's
     * HP and the opponent's distance at that moment.
     */
    public void onItemUse(class_310 mc, class_1799 stack) {
        class_746 player = mc.field_1724;
        class_638 level = mc.field_1687;
        if (player == null || level == null || stack == null || stack.method_7960()) {
            return;
        }
        long now = System.currentTimeMillis();

        // With no fight running, using one of these three items opens a fight against the nearest
        // valid opponent within 12 blocks; with no one nearby, nothing is recorded.
        if (activeFight == null && (stack.method_31574(class_1802.field_8301)
                || stack.method_31574(class_1802.field_8069)
                || stack.method_31574(class_1802.field_49098))) {
            class_1309 near = findNearestOpponent(player, level, 12.0);
            if (near != null) {
                ensureFightStarted(mc, near, now);
            }
        }
        if (activeFight == null) {
            return;
        }

        long relMs = now - fightStartMs;
        class_1309 opp = resolveOpponent(level);
        Double oppDist = opp != null ? (double) player.method_5739(opp) : null;
        double selfHp = observeTotalHp(player);
        FightMetrics m = activeFight.metrics;

        String id = ModeDetector.itemId(stack);
        // Splash potions are classified by their effects. Any healing effect makes a heal pot, and
        // buffs and debuffs set their flags. The effect order shapes the label: Strength then
        // Speed gives "Strength+Speed", while Speed then Strength gives "Strength", since Strength
        // overwrites buffLabel.
        if (stack.method_31574(class_1802.field_8436)) {
            m.potionsThrown++;
            class_1844 contents = stack.method_58694(class_9334.field_49651);
            boolean isHeal = false;
            boolean isBuff = false;
            boolean isDebuff = false;
            String buffLabel = null;
            if (contents != null) {
                for (class_1293 eff : contents.method_57397()) {
                    class_6880<class_1291> type = eff.method_5579();
                    if (type.method_55838(class_1294.field_5915)
                            || type.method_55838(class_1294.field_5924)) {
                        isHeal = true;
                    } else if (type.method_55838(class_1294.field_5910)) {
                        isBuff = true;
                        buffLabel = "Strength";
                    } else if (type.method_55838(class_1294.field_5904)) {
                        isBuff = true;
                        buffLabel = buffLabel == null ? "Speed" : buffLabel + "+Speed";
                    } else if (type.method_55838(class_1294.field_5918)
                            || type.method_55838(class_1294.field_5907)
                            || type.method_55838(class_1294.field_5913)
                            || type.method_55838(class_1294.field_5898)) {
                        isBuff = true;
                        if (buffLabel == null) {
                            buffLabel = "Buff";
                        }
                    } else if (type.method_55838(class_1294.field_5921)
                            || type.method_55838(class_1294.field_5899)
                            || type.method_55838(class_1294.field_5911)
                            || type.method_55838(class_1294.field_5909)) {
                        isDebuff = true;
                    }
                }
            }

            // A potion with no recognised effect is treated as a heal in NETHPOT and DIAPOT modes,
            // and as a generic splash otherwise.
            if (!isHeal && !isBuff && !isDebuff) {
                isHeal = activeFight.mode == PvPMode.NETHPOT || activeFight.mode == PvPMode.DIAPOT;
            }

            String potName = isHeal ? "Splash Heal"
                    : (isBuff ? "Splash " + (buffLabel != null ? buffLabel : "Buff")
                    : (isDebuff ? "Splash Debuff" : "Splash Potion"));

            String potNote = "";
            // Heal pots record self HP (health plus absorption) and opponent distance. Under 6.0
            // HP is a panic pot, over 15.5 is an overheal, and throwing within 3.5 blocks of the
            // opponent counts as risky; lastPotThrowMs lets onClientTick count hits taken in the
            // next 700 ms.
            if (isHeal) {
                m.healPotsThrown++;
                lastPotThrowMs = now;
                potHpSum += selfHp;
                potHpCount++;
                if (selfHp < 6.0) {
                    m.panicPots++;
                    potNote = " [panic pot <3 hearts]";
                } else if (selfHp > 15.5) {
                    m.overhealPots++;
                    potNote = " [overheal >7.5 hearts]";
                }
                if (oppDist != null) {
                    potDistSum += oppDist;
                    potDistCount++;
                    if (oppDist < 3.5) { m.riskyClosePots++; }
                }
            } else if (isBuff) {
                m.buffPotsThrown++;
            }

            CombatEvent ev = new CombatEvent(CombatEventType.POTION, relMs,
                    String.format(Locale.ROOT, "%s @ %.1f HP%s%s", potName, selfHp, oppDist != null ? String.format(Locale.ROOT, " (opp %.1fb)", oppDist) : "", potNote));
            ev.distance = oppDist;
            ev.hpBefore = selfHp;
            addEvent(ev);
            lastCombatActivityMs = now;
        } else if (stack.method_31574(class_1802.field_8463) || stack.method_31574(class_1802.field_8367)) {
            m.gapplesEaten++;
            lastCombatActivityMs = now;
            CombatEvent ev = new CombatEvent(CombatEventType.GAPPLE, relMs,
                    String.format(Locale.ROOT, "%s @ %.1f HP", stack.method_31574(class_1802.field_8367) ? "Enchanted Gapple" : "Golden Apple", selfHp));
            ev.distance = oppDist;
            ev.hpBefore = selfHp;
            addEvent(ev);
        } else if (stack.method_31574(class_1802.field_8287)) {
            m.xpBottlesThrown++;
            lastCombatActivityMs = now;
            CombatEvent ev = new CombatEvent(CombatEventType.XP_BOTTLE, relMs, "XP Bottle thrown (armor repair)");
            ev.distance = oppDist;
            addEvent(ev);
        } else if (stack.method_31574(class_1802.field_8634)) {
            m.pearlsThrown++;
            lastPearlThrowMs = now;
            CombatEvent ev = new CombatEvent(CombatEventType.PEARL, relMs,
                    String.format(Locale.ROOT, "Ender Pearl thrown%s", oppDist != null ? String.format(Locale.ROOT, " (opp %.1fb)", oppDist) : ""));
            ev.distance = oppDist;
            addEvent(ev);
            lastCombatActivityMs = now;
        } else if (stack.method_31574(class_1802.field_49098)) {
            m.windChargesUsed++;
            CombatEvent ev = new CombatEvent(CombatEventType.WIND_CHARGE, relMs, "Wind Charge boost");
            ev.distance = oppDist;
            addEvent(ev);
            lastCombatActivityMs = now;
        } else if (stack.method_31574(class_1802.field_8399)) {
            m.projectilesFired++;
            if (pendingCartIgniteMs > 0 && now - pendingCartIgniteMs <= 2500) {
                long cartToBowMs = now - pendingCartIgniteMs;
                cartToBowSum += cartToBowMs;
                cartToBowCount++;
                if (cartToBowMs > 450) {
                    m.slowCartBowShots++;
                    addEvent(new CombatEvent(CombatEventType.CART_DETONATE, relMs,
                            String.format(Locale.ROOT, "Slow cart shot: fired crossbow %dms after cart place", cartToBowMs)));
                }
                pendingCartIgniteMs = 0;
            }
            lastCombatActivityMs = now;
        } else if (stack.method_31574(class_1802.field_8102)) {
            lastCombatActivityMs = now;
        } else if (id.contains("spear")) {
            lastSpearActionMs = now;
            lastCombatActivityMs = now;
        } else if (stack.method_31574(class_1802.field_8187) || stack.method_31574(class_1802.field_8705)) {
            m.bucketsUsed++;
            lastCombatActivityMs = now;
            CombatEvent ev = new CombatEvent(CombatEventType.BUCKET, relMs, shortItemName(id) + " used");
            ev.distance = oppDist;
            addEvent(ev);
        }
    }

    /**
     * Handles placing blocks and entities from the held stack. Crystals, obsidian, anchors, TNT
     * carts, rails, cobwebs and buckets are counted, and the obsidian-to-crystal and rail-to-cart
     * delays are timed.
     */
    public void onBlockPlaceUse(class_310 mc, class_1799 stack) {
        class_746 player = mc.field_1724;
        class_638 level = mc.field_1687;
        if (player == null || level == null || stack == null || stack.method_7960()) {
            return;
        }
        long now = System.currentTimeMillis();

        String id = ModeDetector.itemId(stack);
        // These placements can open a fight, against the nearest valid opponent within 14 blocks;
        // any item id containing "rail" qualifies.
        boolean isPvpPlace = stack.method_31574(class_1802.field_8301)
                || stack.method_31574(class_1802.field_8069)
                || stack.method_31574(class_1802.field_23141)
                || stack.method_31574(class_1802.field_8786)
                || id.contains("rail");

        if (activeFight == null && isPvpPlace) {
            class_1309 near = findNearestOpponent(player, level, 14.0);
            if (near != null) {
                ensureFightStarted(mc, near, now);
            }
        }
        if (activeFight == null) {
            return;
        }

        long relMs = now - fightStartMs;
        class_1309 opp = resolveOpponent(level);
        Double oppDist = opp != null ? (double) player.method_5739(opp) : null;
        FightMetrics m = activeFight.metrics;

        if (stack.method_31574(class_1802.field_8301)) {
            m.crystalsPlaced++;
            // An obsidian placement within 2000 ms pairs with this crystal and is then consumed,
            // so one obsidian block times at most one crystal. lastCrystalPlaceMs starts the
            // crystal-to-detonation timer read by trackNearbyExplosives.
            if (lastObbyPlaceMs > 0 && now - lastObbyPlaceMs <= 2000) {
                obbyToCrystalSum += now - lastObbyPlaceMs;
                obbyToCrystalCount++;
                lastObbyPlaceMs = 0;
            }
            lastCrystalPlaceMs = now;
            CombatEvent ev = new CombatEvent(CombatEventType.CRYSTAL_PLACE, relMs, "End Crystal placed");
            ev.distance = oppDist;
            addEvent(ev);
            lastCombatActivityMs = now;
        } else if (stack.method_31574(class_1802.field_8281)) {
            m.obsidianPlaced++;
            lastObbyPlaceMs = now;
        } else if (stack.method_31574(class_1802.field_23141)) {
            // Anchors are counted as detonated when placed or charged, because no separate
            // detonation is observed.
            m.anchorsDetonated++;
            CombatEvent ev = new CombatEvent(CombatEventType.ANCHOR_DETONATE, relMs, "Respawn Anchor placed/charged");
            ev.distance = oppDist;
            addEvent(ev);
            lastCombatActivityMs = now;
        } else if (stack.method_31574(class_1802.field_8069)) {
            m.tntCartsPlaced++;
            // A rail placed within 2500 ms is paired with this cart and consumed. The cart then
            // arms pendingCartIgniteMs for the shot that should set it off.
            if (lastRailPlaceMs > 0 && now - lastRailPlaceMs <= 2500) {
                railToCartSum += now - lastRailPlaceMs;
                railToCartCount++;
                lastRailPlaceMs = 0;
            }
            pendingCartIgniteMs = now;
            CombatEvent ev = new CombatEvent(CombatEventType.CART_PLACE, relMs, "TNT Minecart placed");
            ev.distance = oppDist;
            addEvent(ev);
            lastCombatActivityMs = now;
        } else if (id.contains("rail")) {
            m.railsPlaced++;
            lastRailPlaceMs = now;
            CombatEvent ev = new CombatEvent(CombatEventType.RAIL_PLACE, relMs, "Rail placed");
            ev.distance = oppDist;
            addEvent(ev);
            lastCombatActivityMs = now;
        } else if (stack.method_31574(class_1802.field_8786)) {
            m.cobwebsPlaced++;
            CombatEvent ev = new CombatEvent(CombatEventType.COBWEB, relMs, "Cobweb placed");
            ev.distance = oppDist;
            addEvent(ev);
        } else if (stack.method_31574(class_1802.field_8187) || stack.method_31574(class_1802.field_8705)) {
            m.bucketsUsed++;
            CombatEvent ev = new CombatEvent(CombatEventType.BUCKET, relMs, shortItemName(id) + " placed");
            ev.distance = oppDist;
            addEvent(ev);
        }
    }

    /**
     * Main per-tick loop. Edge trackers run first, then, outside a fight, hit-taken detection may
     * open one. Inside a fight it runs the end checks (level, spectator, teleport, deaths), then
     * opponent hit detection, expiry of timers and pending swings, effect and totem tracking, self
     * damage and knockback, the shield, strafe, exchange and explosive bookkeeping, HP sampling,
     * and finally the idle timeout.
     */
    public void onClientTick(class_310 mc) {
        class_746 player = mc.field_1724;
        class_638 level = mc.field_1687;
        // Losing the player or level while fighting ends the fight as a disconnect; finalizeFight
        // still runs with mc, which it guards for null.
        if (player == null || level == null) {
            if (activeFight != null) {
                finalizeFight(mc, FightResult.ENDED, "Disconnected / left world");
            }
            return;
        }
        long now = System.currentTimeMillis();
        double selfHp = observeTotalHp(player);

        boolean sprintingNow = player.method_5624();
        // Sprint releases are stamped even between fights, so the first swing of a new fight can
        // already count as a sprint reset.
        if (prevSprinting && !sprintingNow) {
            lastSprintReleaseMs = now;
        }
        prevSprinting = sprintingNow;

        // Counts a spear charge once, on the tick the charge starts, not on every held tick.
        boolean chargingSpearNow = player.method_6115()
                && ModeDetector.itemId(player.method_6030()).contains("spear");
        if (chargingSpearNow && !wasChargingSpear && activeFight != null) {
            activeFight.metrics.spearCharges++;
            lastSpearActionMs = now;
            CombatEvent ev = new CombatEvent(CombatEventType.SPEAR_CHARGE, now - fightStartMs, "Spear charge attack");
            class_1309 opp = resolveOpponent(level);
            if (opp != null) {
                ev.distance = (double) player.method_5739(opp);
            }
            addEvent(ev);
        }
        wasChargingSpear = chargingSpearNow;

        // Outside a fight, a hit taken is either a hurt time rising to 8 or more, or a total HP
        // drop above 0.5. It opens a fight against the nearest valid opponent within 14 blocks,
        // and the previous values are refreshed every tick so the next comparison is one tick
        // apart.
        if (activeFight == null) {
            boolean tookHit = (player.field_6235 > prevSelfHurtTime && player.field_6235 >= 8)
                    || (prevSelfTotalHp > 0 && selfHp < prevSelfTotalHp - 0.5);
            if (tookHit) {
                class_1309 near = findNearestOpponent(player, level, 14.0);
                if (near != null) {
                    ensureFightStarted(mc, near, now);
                }
            }
            prevSelfTotalHp = selfHp;
            prevSelfHurtTime = player.field_6235;
            lastPlayerPos = player.method_73189();
            return;
        }
        class_1309 opp = resolveOpponent(level);
        Double dist = opp != null ? (double) player.method_5739(opp) : null;

        // Compares references, so any change of level object, not just a portal, ends the fight.
        if (trackedLevel != level) {
            finalizeFight(mc, FightResult.ENDED, "Dimension changed");
            return;
        }
        if (player.method_7325()) {
            FightResult inferred = inferResultOnReset(player, opp);
            finalizeFight(mc, inferred, "Switched to spectator");
            return;
        }
        // Example: a 100-block jump with no pearl in the last 5 s and no live opponent within 64
        // blocks ends the fight, and inferResultOnReset decides the result from who is dead.
        if (lastPlayerPos != null) {
            double jumpDist = player.method_73189().method_1022(lastPlayerPos);
            boolean recentPearl = now - lastPearlThrowMs <= 5000;
            boolean oppStillInArena = opp != null && opp.method_5805() && dist != null && dist <= 64.0;
            if (jumpDist > ARENA_TELEPORT_THRESHOLD && !recentPearl && !oppStillInArena) {
                FightResult inferred = inferResultOnReset(player, opp);
                finalizeFight(mc, inferred, "Returned to lobby / arena reset");
                return;
            }
        }
        lastPlayerPos = player.method_73189();

        long relMs = now - fightStartMs;
        FightMetrics m = activeFight.metrics;

        if (opp != null && opp.method_5805() && dist != null && dist <= ACTIVE_ENGAGEMENT_RADIUS) {
            lastCombatActivityMs = now;
        }

        // The local player's death is checked before the opponent's, so if both are dead on the
        // same tick the fight is a LOSS.
        if (!player.method_5805() || player.method_6032() <= 0) {
            activeFight.finalSelfHp = 0.0;
            if (opp != null) {
                activeFight.finalOppHp = observeTotalHp(opp);
            }
            finalizeFight(mc, FightResult.LOSS, "You were eliminated");
            return;
        }
        if (opp != null && (!opp.method_5805() || opp.method_6032() <= 0)) {
            activeFight.finalSelfHp = selfHp;
            activeFight.finalOppHp = 0.0;
            finalizeFight(mc, FightResult.WIN, "Opponent eliminated");
            return;
        }

        // totalTicks is 0 on the first tick of a fight, so mode is refreshed on ticks 0, 20, 40
        // and so on, about once a second.
        if (totalTicks % 20 == 0) {
            activeFight.mode = ModeDetector.detect(player, m);
        }

        // The opponent counts as hit when its hurt time rises to 7 or more, or its total HP falls
        // by more than 0.05. Either way one pending swing is confirmed, with the source naming
        // which signal fired.
        if (opp != null) {
            double oppHp = observeTotalHp(opp);
            boolean oppHurtSpike = opp.field_6235 > prevOppHurtTime && opp.field_6235 >= 7;
            boolean oppHpDropped = prevOppTotalHp > 0 && oppHp < prevOppTotalHp - 0.05;
            if (oppHpDropped) { anyOppHpChangeObserved = true; }
            if (oppHurtSpike || oppHpDropped) {
                confirmPendingAttack(opp, now, oppHpDropped ? "hpDrop" : "hurtTime");
            }
            prevOppTotalHp = oppHp;
            prevOppHurtTime = opp.field_6235;
        }

        // Runs after this tick's confirmation so that a swing confirmed on the same tick it would
        // have expired is kept as a hit.
        resolveExpiredPendingAttacks(now);

        // An armed stun slam fails once we are grounded more than 120 ms after the axe hit, or
        // after 1600 ms in the air. The 120 ms grace avoids failing on the tick of the axe hit
        // itself.
        if (pendingStunSlamAxeMs > 0) {
            long sinceAxe = now - pendingStunSlamAxeMs;
            if ((player.method_24828() && sinceAxe > 120) || sinceAxe > 1600) {
                pendingStunSlamAxeMs = 0;
                m.stunSlamAttempts++;
                m.stunSlamsMissed++;
                boolean grounded = player.method_24828();
                if (grounded) { m.stunSlamFailGrounded++; } else { m.stunSlamFailTooSlow++; }
                CombatEvent missEv = new CombatEvent(CombatEventType.STUN_SLAM_MISS, relMs,
                        grounded
                                ? String.format(Locale.ROOT, "Stun slam failed: touched ground %dms after axe stun before mace hit", sinceAxe)
                                : "Stun slam failed: swap to mace took too long (>1.6s)");
                missEv.distance = dist;
                addEvent(missEv);
            }
        }

        // Bow draw is timed from the rising edge to the release. Only draws from 80 to 5000 ms
        // count as shots, which filters taps and long holds, and a shot within 2500 ms of a cart
        // placement closes the cart chain with the draw time in the log line.
        boolean usingBowNow = player.method_6115() && player.method_6030().method_31574(class_1802.field_8102);
        if (usingBowNow && !wasUsingBow) {
            bowDrawStartMs = now;
        } else if (!usingBowNow && wasUsingBow) {
            long drawMs = now - bowDrawStartMs;
            if (drawMs >= 80 && drawMs <= 5000) {
                m.projectilesFired++;
                bowDrawSum += drawMs;
                bowDrawCount++;
                if (pendingCartIgniteMs > 0 && now - pendingCartIgniteMs <= 2500) {
                    long cartToBowMs = now - pendingCartIgniteMs;
                    cartToBowSum += cartToBowMs;
                    cartToBowCount++;
                    if (cartToBowMs > 450) {
                        m.slowCartBowShots++;
                        CombatEvent slowEv = new CombatEvent(CombatEventType.CART_DETONATE, relMs,
                                String.format(Locale.ROOT, "Slow cart ignition: fired bow %dms after cart place (draw %dms)", cartToBowMs, drawMs));
                        slowEv.distance = dist;
                        addEvent(slowEv);
                    }
                    pendingCartIgniteMs = 0;
                }
            }
        }
        wasUsingBow = usingBowNow;

        // Runs every tick, so a cart pending longer than 1800 ms is cleared here as unignited
        // before the 2500 ms windows elsewhere can pair it with a shot.
        if (pendingCartIgniteMs > 0 && now - pendingCartIgniteMs > 1800) {
            m.unignitedCarts++;
            CombatEvent unig = new CombatEvent(CombatEventType.CART_PLACE, relMs, "Placed TNT cart without firing bow within 1.8s");
            unig.distance = dist;
            addEvent(unig);
            pendingCartIgniteMs = 0;
        }

        boolean hasStrength = player.method_6059(class_1294.field_5910);
        boolean hasSpeed = player.method_6059(class_1294.field_5904);

        // Ticks without Strength count only after Strength was seen, or in the pot modes. After 60
        // ticks in a row without it (3 s at the 20 ticks per second assumed in recomputeMetrics),
        // one event is logged, and regaining Strength allows another.
        if (hasStrength) {
            hadStrengthEffect = true;
            strengthTicks++;
            consecutiveNoStrengthTicks = 0;
            loggedStrengthDrop = false;
        } else if (hadStrengthEffect || activeFight.mode == PvPMode.NETHPOT || activeFight.mode == PvPMode.DIAPOT) {
            noStrengthTicks++;
            consecutiveNoStrengthTicks++;
            if (hadStrengthEffect && consecutiveNoStrengthTicks == 60 && !loggedStrengthDrop) {
                loggedStrengthDrop = true;
                addEvent(new CombatEvent(CombatEventType.POTION, relMs, "Strength ran out — kept fighting 3s+ without re-potting Strength"));
            }
        }
        if (hasSpeed) {
            hadSpeedEffect = true;
            speedTicks++;
        } else if (hadSpeedEffect || activeFight.mode == PvPMode.NETHPOT || activeFight.mode == PvPMode.DIAPOT) {
            noSpeedTicks++;
        }

        // After our totem pops, restock time is measured once a totem is back in either hand,
        // after at least 60 ms so the popped stack is not counted. Over 600 ms is slow, and after
        // 4000 ms the wait is dropped and counted as slow without timing.
        if (pendingTotemRestockMs > 0) {
            long sincePop = now - pendingTotemRestockMs;
            if (sincePop >= 60
                    && (player.method_6079().method_31574(class_1802.field_8288)
                    || player.method_6047().method_31574(class_1802.field_8288))) {
                totemRestockSum += sincePop;
                totemRestockCount++;
                if (sincePop > 600) {
                    m.slowTotemRestocks++;
                    addEvent(new CombatEvent(CombatEventType.TOTEM_POP, relMs,
                            String.format(Locale.ROOT, "Slow totem restock: exposed %dms without a totem", sincePop)));
                }
                pendingTotemRestockMs = 0;
            } else if (sincePop > 4000) {
                m.slowTotemRestocks++;
                pendingTotemRestockMs = 0;
            }
        }

        // confirmPendingAttack clears this timer on the first confirmed hit, so it expiring after
        // 2.2 s means no hit landed after breaking the shield.
        if (pendingShieldFollowupMs > 0 && now - pendingShieldFollowupMs > 2200) {
            m.wastedShieldDisables++;
            addEvent(new CombatEvent(CombatEventType.SHIELD_DISABLE, relMs, "Wasted shield stun: landed 0 hits in 2.2s after breaking shield"));
            pendingShieldFollowupMs = 0;
        }

        // Self hit detection: hurt time rising to 8 or more, or a total HP drop above 0.1. For
        // example, HP from 20.0 to 14.5 gives 5.5 damage; a hurt spike without an HP drop is
        // logged as absorbed with no damage.
        boolean selfHurtSpike = (player.field_6235 > prevSelfHurtTime && player.field_6235 >= 8);
        boolean selfHpDropped = prevSelfTotalHp > 0 && selfHp < prevSelfTotalHp - 0.1;
        if (selfHurtSpike || selfHpDropped) {
            lastCombatActivityMs = now;
            m.hitsTaken++;
            if (lastPotThrowMs > 0 && now - lastPotThrowMs <= 700) {
                m.hitsTakenDuringPot++;
                addEvent(new CombatEvent(CombatEventType.POTION, relMs,
                        String.format(Locale.ROOT, "Punished during splash pot (%dms after throw)", now - lastPotThrowMs)));
            }
            if (!hasStrength && (hadStrengthEffect || activeFight.mode == PvPMode.NETHPOT || activeFight.mode == PvPMode.DIAPOT)) {
                m.hitsTakenWithoutStrength++;
            }

            double dmg = selfHpDropped ? (prevSelfTotalHp - selfHp) : 0.0;
            if (dmg > 0) {
                damageTakenSum += dmg;
                hasVerifiedDmgTaken = true;
            }

            CombatEvent ev = new CombatEvent(CombatEventType.DAMAGE_TAKEN, relMs,
                    dmg > 0
                            ? String.format(Locale.ROOT, "Took -%.1f HP (%.1f -> %.1f)", dmg, prevSelfTotalHp, selfHp)
                            : "Took hit (HP unchanged/absorbed)");
            ev.distance = dist;
            ev.hpBefore = prevSelfTotalHp > 0 ? prevSelfTotalHp : null;
            ev.hpAfter = selfHp;
            ev.byOpponent = true;
            addEvent(ev);

            // A hit taken closes our current streak into completedCombos and extends the
            // opponent's streak.
            if (currentComboDealt > 0) {
                completedCombos.add(currentComboDealt);
                currentComboDealt = 0;
            }
            currentComboTaken++;
            if (currentComboTaken > m.longestComboTaken) {
                m.longestComboTaken = currentComboTaken;
            }
            touchExchange(relMs, false, dmg > 0 ? dmg : null, dist);

            // Horizontal speed above 0.22 or upward speed above 0.25 on the hit tick counts as
            // knockback. Recovery is timed only when the opponent distance is known.
            class_243 vel = player.method_18798();
            double horizSpeed = Math.hypot(vel.field_1352, vel.field_1350);
            if (horizSpeed > 0.22 || vel.field_1351 > 0.25) {
                m.knockbacksTaken++;
                if (dist != null) {
                    awaitingKbRecovery = true;
                    kbStartMs = now;
                    kbPreDist = dist;
                }
                CombatEvent kb = new CombatEvent(CombatEventType.KNOCKBACK, relMs,
                        String.format(Locale.ROOT, "Knockback impulse (v=%.2f)", horizSpeed));
                kb.distance = dist;
                kb.byOpponent = true;
                addEvent(kb);
            }
        }

        // Example: knocked back at 2.8 blocks, at 300 ms the distance is 3.6, so a spacing delta
        // of 0.8 is sampled (only between 250 and 450 ms). At 700 ms it is back to 3.0, within
        // 3.15, so 700 ms of recovery is recorded; after 2500 ms recovery is abandoned without a
        // sample.
        if (awaitingKbRecovery && dist != null) {
            long elapsed = now - kbStartMs;
            if (elapsed > 250 && dist > kbPreDist + 0.35 && elapsed < 450) {
                kbDeltaSum += (dist - kbPreDist);
                kbDeltaCount++;
            }
            if ((elapsed >= 200 && dist <= 3.15) || elapsed >= 2500) {
                if (elapsed < 2500) {
                    kbRecoverySum += elapsed;
                    kbRecoveryCount++;
                }
                awaitingKbRecovery = false;
            }
        }

        // A shield entering cooldown counts as disabled unless the last event is already a
        // SHIELD_DISABLE within 300 ms, which keeps eventId 30 and this check from counting the
        // same disable twice.
        boolean shieldCdNow = player.method_7357().method_7904(new class_1799(class_1802.field_8255));
        if (shieldCdNow && !prevShieldOnCooldown && (activeFight.events.isEmpty()
                || activeFight.events.get(activeFight.events.size() - 1).type != CombatEventType.SHIELD_DISABLE
                || relMs - activeFight.events.get(activeFight.events.size() - 1).relMs > 300)) {
            m.shieldDisablesTaken++;
            CombatEvent ev = new CombatEvent(CombatEventType.SHIELD_DISABLE, relMs, "Shield put on cooldown (disabled)");
            ev.byOpponent = true;
            addEvent(ev);
        }
        prevShieldOnCooldown = shieldCdNow;

        if (m.lowestSelfHp == null || selfHp < m.lowestSelfHp) {
            m.lowestSelfHp = selfHp;
        }
        // Counted only on the downward crossing of 8.0, so staying low adds one, not one per tick.
        if (prevSelfTotalHp >= 8.0 && selfHp < 8.0) {
            m.timesBelowFourHearts++;
        }

        updateArmorPressure(player, m);

        totalTicks++;
        m.totalTelemetryTicks = totalTicks;
        if (sprintingNow) { sprintTicks++; }
        if (!player.method_24828()) { jumpTicks++; }

        class_10185 input = player.field_3913 != null
                ? player.field_3913.field_54155
                : class_10185.field_54098;
        // Pressing both strafe keys, or neither, is NONE. Switches count only between two
        // different non-NONE directions.
        boolean left = input.comp_3161() && !input.comp_3162();
        boolean right = input.comp_3162() && !input.comp_3161();
        String curStrafe = left ? "LEFT" : (right ? "RIGHT" : "NONE");
        if (left) { leftStrafeTicks++; exLeftTicks++; }
        else if (right) { rightStrafeTicks++; exRightTicks++; }
        if (!"NONE".equals(curStrafe) && !"NONE".equals(prevStrafeDir) && !curStrafe.equals(prevStrafeDir)) {
            m.strafeSwitches++;
        }
        if (!"NONE".equals(curStrafe)) { prevStrafeDir = curStrafe; }

        // Distance is added every tick of an open exchange, and once more per hit inside
        // touchExchange.
        if (currentExchange != null && dist != null) {
            exDistSum += dist;
            exDistCount++;
        }

        trackNearbyExplosives(player, level, relMs, dist, now);

        if (currentExchange != null && relMs - lastExchangeEventMs >= EXCHANGE_GAP_MS) {
            closeCurrentExchange();
        }

        // Samples every 10 ticks. Opponent HP stays null until a drop has been observed, so an
        // opponent whose HP the client never sees change is not charted at a constant value.
        if (totalTicks % 10 == 0) {
            Double oppHpSample = (opp != null && anyOppHpChangeObserved) ? observeTotalHp(opp) : null;
            activeFight.hpSamples.add(new HpSample(relMs, selfHp, oppHpSample, dist));
        }
        // Updated last so that every check in this tick compared against the previous tick's
        // values.
        prevSelfTotalHp = selfHp;
        prevSelfHurtTime = player.field_6235;

        // The idle limit is never below 4 s; for example autoEndSeconds of 2 still waits 4000 ms,
        // while the reason text shows the configured value.
        long idleLimitMs = Math.max(4, config.autoEndSeconds) * 1000L;
        if (now - lastCombatActivityMs >= idleLimitMs) {
            FightResult inferred = inferResultOnTimeout(selfHp, opp);
            finalizeFight(mc, inferred, "Combat idle timeout (" + config.autoEndSeconds + "s)");
        }
    }

    /**
     * Confirms the oldest unresolved swing at this entity made within HIT_CONFIRM_WINDOW_MS, then
     * records latency, distance range, damage, smash, stun slam, crit and sprint-reset results,
     * combos and the exchange. The first matching signal wins; later signals for the same hit find
     * nothing, because the match is marked resolved.
     */
    private void confirmPendingAttack(class_1309 opp, long now, String source) {
        if (activeFight == null || pendingAttacks.isEmpty()) {
            return;
        }
        PendingAttack match = null;
        for (PendingAttack pa : pendingAttacks) {
            if (!pa.resolved && pa.targetEntityId == opp.method_5628() && (now - pa.attackEpochMs) <= HIT_CONFIRM_WINDOW_MS) {
                match = pa;
                break;
            }
        }
        if (match == null) {
            return;
        }
        match.resolved = true;
        // Latency is time from swing to the first confirming signal, clamped at 0.
        int latency = (int) Math.max(0, now - match.attackEpochMs);
        long relMs = now - fightStartMs;
        FightMetrics m = activeFight.metrics;
        m.confirmedHits++;
        lastCombatActivityMs = now;

        confirmLatencySum += latency;
        confirmLatencyCount++;

        // The first confirmed hit within 3000 ms of disabling the opponent's shield times the
        // follow-up and disarms the wasted-disable check in onClientTick.
        if (pendingShieldFollowupMs > 0 && now - pendingShieldFollowupMs <= 3000) {
            shieldFollowupSum += now - pendingShieldFollowupMs;
            shieldFollowupCount++;
            pendingShieldFollowupMs = 0;
        }

        if (match.distance != null) {
            if (m.minHitDistance == null || match.distance < m.minHitDistance) m.minHitDistance = match.distance;
            if (m.maxHitDistance == null || match.distance > m.maxHitDistance) m.maxHitDistance = match.distance;
        }

        Double curOppHp = observeTotalHp(opp);
        Double dmg = null;
        // Damage is the drop from the HP captured at swing time, counted only when it exceeds
        // 0.05; for example 20.0 at swing and 13.5 now gives 6.5.
        if (match.targetHpAtSwing != null && curOppHp != null && curOppHp < match.targetHpAtSwing - 0.05) {
            dmg = match.targetHpAtSwing - curOppHp;
            damageDealtSum += dmg;
            hasVerifiedDmgDealt = true;
            anyOppHpChangeObserved = true;
        }

        if (match.isMace && match.fallHeight >= 1.5) {
            m.maceSmashConfirmed++;
        }

        if (match.stunSlamFollowup) {
            m.stunSlamsLanded++;
            CombatEvent ss = new CombatEvent(CombatEventType.STUN_SLAM, relMs,
                    String.format(Locale.ROOT, "Landed stun slam (%.1fb fall)", match.fallHeight));
            ss.distance = match.distance;
            ss.fallHeight = match.fallHeight;
            ss.confirmLatencyMs = latency;
            addEvent(ss);
        }

        if (match.critCondition) {
            m.critHits++;
        }

        if (match.sprintResetRecent) {
            m.sprintResetHits++;
            CombatEvent sr = new CombatEvent(CombatEventType.SPRINT_RESET, relMs, "Sprint-reset hit confirmed");
            sr.distance = match.distance;
            addEvent(sr);
        }

        // Landing a hit ends the opponent's streak and extends ours.
        if (currentComboTaken > 0) {
            currentComboTaken = 0;
        }
        currentComboDealt++;
        if (currentComboDealt > m.longestComboDealt) {
            m.longestComboDealt = currentComboDealt;
        }
        touchExchange(relMs, true, dmg, match.distance);

        // Crit status comes from the swing-time prediction, not from anything the server reports.
        CombatEventType evType = match.critCondition ? CombatEventType.CRIT_HIT : CombatEventType.HIT_CONFIRMED;
        String detail;
        if (dmg != null) {
            detail = String.format(Locale.ROOT, "%s -%.1f HP (%.1f -> %.1f) [+%dms]",
                    match.critCondition ? "CRIT" : "Confirmed", dmg, match.targetHpAtSwing, curOppHp, latency);
        } else {
            detail = String.format(Locale.ROOT, "%s via %s [+%dms]", match.critCondition ? "CRIT" : "Confirmed", source, latency);
        }
        CombatEvent ev = new CombatEvent(evType, relMs, detail);
        ev.distance = match.distance;
        ev.hpBefore = dmg != null ? match.targetHpAtSwing : null;
        ev.hpAfter = dmg != null ? curOppHp : null;
        ev.confirmLatencyMs = latency;
        ev.weaponId = match.weaponId;
        addEvent(ev);
    }

    /**
     * Removes resolved swings and expires unresolved ones older than HIT_CONFIRM_WINDOW_MS.
     * Expired events keep the swing's own relMs, so they sit at swing time in the timeline. Stun
     * slam attempts were counted at swing time, so only the miss counters rise here.
     */
    private void resolveExpiredPendingAttacks(long now) {
        Iterator<PendingAttack> it = pendingAttacks.iterator();
        while (it.hasNext()) {
            PendingAttack pa = it.next();
            if (pa.resolved) {
                it.remove();
                continue;
            }
            if (now - pa.attackEpochMs > HIT_CONFIRM_WINDOW_MS) {
                it.remove();
                FightMetrics m = activeFight.metrics;

                if (pa.stunSlamFollowup) {
                    m.stunSlamsMissed++;
                    m.stunSlamFailNoReg++;
                    CombatEvent missEv = new CombatEvent(CombatEventType.STUN_SLAM_MISS, pa.relMs,
                            "Stun slam failed: mace follow-up didn't register (target in i-frames or late swing)");
                    missEv.distance = pa.distance;
                    missEv.fallHeight = pa.fallHeight;
                    addEvent(missEv);
                }

                // Both branches count an unresolved attempt; the target's hurt time at swing only
                // chooses the wording, i-frames or no confirmation.
                if (pa.targetHurtTimeAtSwing > 0) {
                    m.unresolvedAttempts++;
                    CombatEvent ev = new CombatEvent(CombatEventType.UNRESOLVED, pa.relMs, "Unresolved swing (target in i-frames)");
                    ev.distance = pa.distance;
                    addEvent(ev);
                } else {
                    m.unresolvedAttempts++;
                    CombatEvent ev = new CombatEvent(CombatEventType.UNRESOLVED, pa.relMs, "Unresolved swing (no server hurt confirmation)");
                    ev.distance = pa.distance;
                    addEvent(ev);
                }
            }
        }
    }

    /**
     * Opens an exchange on the first hit either way. Its index is 1-based from the exchanges
     * already closed, and it remembers who opened. Each call extends the end time and adds the
     * hit, damage and distance to the right side.
     */
    private void touchExchange(long relMs, boolean weHit, Double dmg, Double dist) {
        if (currentExchange == null) {
            currentExchange = new ExchangeRecord();
            currentExchange.index = activeFight.exchanges.size() + 1;
            currentExchange.startMs = relMs;
            currentExchange.openingHitByUs = weHit;
            exLeftTicks = 0;
            exRightTicks = 0;
            exDistSum = 0;
            exDistCount = 0;
            addEvent(new CombatEvent(CombatEventType.EXCHANGE_START, relMs,
                    "Exchange #" + currentExchange.index + " (" + (weHit ? "You opened" : "Opp opened") + ")"));
        }
        lastExchangeEventMs = relMs;
        currentExchange.endMs = relMs;
        if (weHit) {
            currentExchange.hitsDealt++;
            if (dmg != null) currentExchange.damageDealt = (currentExchange.damageDealt == null ? 0.0 : currentExchange.damageDealt.doubleValue()) + dmg;
        } else {
            currentExchange.hitsTaken++;
            if (dmg != null) currentExchange.damageTaken = (currentExchange.damageTaken == null ? 0.0 : currentExchange.damageTaken.doubleValue()) + dmg;
        }
        if (dist != null) {
            exDistSum += dist;
            exDistCount++;
        }
    }

    /**
     * Finishes the open exchange: average distance, dominant strafe and winner by hit count. It is
     * also called by finalizeFight so the last exchange is kept.
     */
    private void closeCurrentExchange() {
        if (currentExchange == null || activeFight == null) return;
        if (exDistCount > 0) {
            currentExchange.avgDistance = exDistSum / exDistCount;
        }
        // Fewer than 4 strafe ticks is STATIONARY. Otherwise one side must exceed 1.45 times the
        // other; for example 20 left against 12 right (17.4) is LEFT, while 15 against 12 is
        // BALANCED.
        int totalStrafe = exLeftTicks + exRightTicks;
        if (totalStrafe < 4) {
            currentExchange.dominantStrafe = "STATIONARY";
        } else if (exLeftTicks > exRightTicks * 1.45) {
            currentExchange.dominantStrafe = "LEFT";
        } else if (exRightTicks > exLeftTicks * 1.45) {
            currentExchange.dominantStrafe = "RIGHT";
        } else {
            currentExchange.dominantStrafe = "BALANCED";
        }
        if (currentExchange.hitsDealt > currentExchange.hitsTaken) {
            currentExchange.winner = "YOU";
        } else if (currentExchange.hitsTaken > currentExchange.hitsDealt) {
            currentExchange.winner = "OPP";
        } else {
            currentExchange.winner = "EVEN";
        }
        activeFight.exchanges.add(currentExchange);
        currentExchange = null;
    }

    /**
     * Scans a box 14 blocks around the player for crystals and TNT carts. Any tracked id absent
     * from the current scan is counted as a detonation, whatever made it vanish, which also
     * refreshes activity and closes the crystal-to-detonation timer within 2000 ms of a placement.
     */
    private void trackNearbyExplosives(class_746 player, class_638 level, long relMs, Double oppDist, long now) {
        class_238 box = player.method_5829().method_1014(14.0);

        Set<Integer> currentCrystalIds = new HashSet<>();
        for (class_1511 crystal : level.method_18467(class_1511.class, box)) {
            currentCrystalIds.add(crystal.method_5628());
            trackedCrystals.put(crystal.method_5628(), crystal.method_73189());
        }
        Iterator<Map.Entry<Integer, class_243>> cit = trackedCrystals.entrySet().iterator();
        while (cit.hasNext()) {
            Map.Entry<Integer, class_243> e = cit.next();
            if (!currentCrystalIds.contains(e.getKey())) {
                cit.remove();
                activeFight.metrics.crystalsDetonated++;
                if (lastCrystalPlaceMs > 0 && now - lastCrystalPlaceMs <= 2000) {
                    crystalToPopSum += now - lastCrystalPlaceMs;
                    crystalToPopCount++;
                    lastCrystalPlaceMs = 0;
                }
                lastCombatActivityMs = now;
                CombatEvent ev = new CombatEvent(CombatEventType.CRYSTAL_DETONATE, relMs, "End Crystal detonated");
                ev.distance = oppDist;
                addEvent(ev);
            }
        }

        Set<Integer> currentCartIds = new HashSet<>();
        for (class_1701 cart : level.method_18467(class_1701.class, box)) {
            currentCartIds.add(cart.method_5628());
            trackedCarts.put(cart.method_5628(), cart.method_73189());
        }
        Iterator<Map.Entry<Integer, class_243>> mit = trackedCarts.entrySet().iterator();
        while (mit.hasNext()) {
            Map.Entry<Integer, class_243> e = mit.next();
            if (!currentCartIds.contains(e.getKey())) {
                mit.remove();
                activeFight.metrics.tntCartsDetonated++;
                lastCombatActivityMs = now;
                CombatEvent ev = new CombatEvent(CombatEventType.CART_DETONATE, relMs, "TNT Minecart detonated");
                ev.distance = oppDist;
                addEvent(ev);
            }
        }
    }

    /**
     * With a fight running, it switches to the new opponent only when the tracked one has no id or
     * can no longer be found in the level. Otherwise it starts a new fight: accumulators reset,
     * start time and level recorded, and HP baselines seeded so that the first tick sees no
     * change.
     */
    private void ensureFightStarted(class_310 mc, class_1309 opponent, long now) {
        if (activeFight != null) {
            if (opponentEntityId == -1
                    || mc.field_1687 == null
                    || mc.field_1687.method_8469(opponentEntityId) == null) {
                opponentEntityId = opponent.method_5628();
                activeFight.opponentName = opponent.method_5820();
                activeFight.opponentUuid = opponent.method_5667().toString();
            }
            return;
        }

        resetAccumulators();
        fightStartMs = now;
        lastCombatActivityMs = now;
        trackedLevel = mc.field_1687;
        opponentEntityId = opponent.method_5628();
        lastPlayerPos = mc.field_1724 != null ? mc.field_1724.method_73189() : null;

        activeFight = new FightRecord();
        // Fight id is the start time joined to the first 6 characters of a random UUID, so two
        // fights started in the same millisecond still differ.
        activeFight.id = now + "_" + UUID.randomUUID().toString().substring(0, 6);
        activeFight.startedAtEpochMs = now;
        activeFight.opponentName = opponent.method_5820();
        activeFight.opponentUuid = opponent.method_5667().toString();
        class_642 server = mc.method_1558();
        activeFight.serverAddress = server != null ? server.field_3761 : "singleplayer";
        activeFight.result = FightResult.LIVE;
        // The opponent's starting HP is stored in the first sample even before any HP change is
        // seen; later samples wait for anyOppHpChangeObserved.
        activeFight.mode = ModeDetector.detect(mc.field_1724, activeFight.metrics);

        double selfHp = mc.field_1724 != null ? observeTotalHp(mc.field_1724) : 20.0;
        double oppHp = observeTotalHp(opponent);
        prevSelfTotalHp = selfHp;
        prevSelfHurtTime = mc.field_1724 != null ? mc.field_1724.field_6235 : 0;
        prevOppTotalHp = oppHp;
        prevOppHurtTime = opponent.field_6235;

        CombatEvent start = new CombatEvent(CombatEventType.FIGHT_START, 0L,
                "Engaged " + activeFight.opponentName + " [" + activeFight.mode.getDisplayName() + "]");
        if (mc.field_1724 != null) {
            start.distance = (double) mc.field_1724.method_5739(opponent);
        }
        start.hpBefore = selfHp;
        addEvent(start);
        activeFight.hpSamples.add(new HpSample(0L, selfHp, oppHp, start.distance));
    }

    /**
     * Closes the fight in a fixed order: close the exchange, flush the streak, set duration (at
     * least 500 ms) and result, fill any still-null final HP, add FIGHT_END, then compute metrics
     * and notes before the state is cleared.
     */
    private void finalizeFight(class_310 mc, FightResult result, String reason) {
        if (activeFight == null) {
            return;
        }
        closeCurrentExchange();
        if (currentComboDealt > 0) {
            completedCombos.add(currentComboDealt);
            currentComboDealt = 0;
        }

        long now = System.currentTimeMillis();
        activeFight.durationMs = Math.max(500, now - fightStartMs);
        activeFight.result = result;

        if (mc.field_1724 != null && activeFight.finalSelfHp == null) {
            activeFight.finalSelfHp = observeTotalHp(mc.field_1724);
        }
        // Opponent final HP is taken only if its HP was seen to change, so unseen HP stays null. A
        // dead or zero-HP opponent is recorded as 0.
        class_1309 opp = mc.field_1687 != null ? resolveOpponent(mc.field_1687) : null;
        if (opp != null && activeFight.finalOppHp == null) {
            if (opp.method_5805() && opp.method_6032() > 0) {
                if (anyOppHpChangeObserved) {
                    activeFight.finalOppHp = observeTotalHp(opp);
                }
            } else {
                activeFight.finalOppHp = 0.0;
            }
        }

        addEvent(new CombatEvent(CombatEventType.FIGHT_END, activeFight.durationMs,
                "Match ended: " + result.getLabel() + " (" + reason + ")"));

        recomputeMetrics(activeFight);
        activeFight.localCoachNotes = LocalCoachEngine.analyze(activeFight);

        FightMetrics m = activeFight.metrics;
        // Fights with no swing, hit taken, crystal, cart, potion or wind charge are dropped
        // without saving.
        boolean meaningful = m.totalSwings > 0 || m.hitsTaken > 0 || m.crystalsPlaced > 0
                || m.tntCartsPlaced > 0 || m.potionsThrown > 0 || m.windChargesUsed > 0;

        // The tracker is cleared before saving, so a new fight can start on the next callback
        // whatever storage.save does.
        FightRecord finished = activeFight;
        activeFight = null;
        opponentEntityId = -1;
        pendingAttacks.clear();
        trackedCrystals.clear();
        trackedCarts.clear();

        if (meaningful) {
            storage.save(finished);
            if (config.showSaveNotice && mc.field_1724 != null) {
                String rate = finished.metrics.hitConfirmRatePct != null
                        ? String.format(Locale.ROOT, "%.0f%% hit confirm", finished.metrics.hitConfirmRatePct)
                        : finished.metrics.confirmedHits + " hits";
                mc.field_1724.method_7353(class_2561.method_43470("§8[§bPvP Tempo§8] §7Saved §f" + finished.mode.getDisplayName()
                        + " §7vs §f" + finished.opponentName + " §8(§a" + finished.result.getLabel()
                        + "§8, " + rate + ") §7— press §e; §7to review"), false);
            }
        }
    }

    /**
     * Derives every ratio and average from the running accumulators and the exchange list. It is
     * safe to call repeatedly, as getLiveSnapshot does, because exchange counts are zeroed before
     * the loop. Hit-confirm rate counts only confirmed hits and misses, so 12 hits and 4 misses
     * give 75% and unresolved swings are left out.
     */
    private void recomputeMetrics(FightRecord fight) {
        FightMetrics m = fight.metrics;

        int verifiedOutcomes = m.confirmedHits + m.confirmedMisses;
        m.hitConfirmRatePct = verifiedOutcomes > 0 ? (m.confirmedHits * 100.0 / verifiedOutcomes) : null;
        m.avgConfirmLatencyMs = confirmLatencyCount > 0 ? (confirmLatencySum / confirmLatencyCount) : null;
        m.avgAttackCooldownPct = cooldownCount > 0 ? (cooldownSum / cooldownCount) : null;
        m.fullChargeSwingPct = cooldownCount > 0 ? (fullChargeCount * 100.0 / cooldownCount) : null;
        m.critRatePct = m.confirmedHits > 0 ? (m.critHits * 100.0 / m.confirmedHits) : null;
        m.sprintResetRatePct = m.confirmedHits > 0 ? (m.sprintResetHits * 100.0 / m.confirmedHits) : null;
        m.avgAttackDistance = attackDistCount > 0 ? (attackDistSum / attackDistCount) : null;
        m.idealRangePct = attackDistCount > 0 ? (idealRangeCount * 100.0 / attackDistCount) : null;
        m.sprintRatioPct = totalTicks > 0 ? (sprintTicks * 100.0 / totalTicks) : null;
        m.jumpRatioPct = totalTicks > 0 ? (jumpTicks * 100.0 / totalTicks) : null;
        m.leftStrafePct = totalTicks > 0 ? (leftStrafeTicks * 100.0 / totalTicks) : null;
        m.rightStrafePct = totalTicks > 0 ? (rightStrafeTicks * 100.0 / totalTicks) : null;
        m.avgKbRecoveryMs = kbRecoveryCount > 0 ? (kbRecoverySum / kbRecoveryCount) : null;
        m.avgKbSpacingDelta = kbDeltaCount > 0 ? (kbDeltaSum / kbDeltaCount) : null;
        m.crosshairOnTargetPct = aimOffsetCount > 0 ? (crosshairOnTargetCount * 100.0 / aimOffsetCount) : null;
        m.avgAimOffsetDeg = aimOffsetCount > 0 ? (aimOffsetSum / aimOffsetCount) : null;
        m.avgPotSelfHp = potHpCount > 0 ? (potHpSum / potHpCount) : null;
        m.avgPotOppDistance = potDistCount > 0 ? (potDistSum / potDistCount) : null;
        m.avgMaceFallHeight = maceFallCount > 0 ? (maceFallSum / maceFallCount) : null;

        m.avgAxeToMaceSwapMs = axeToMaceSwapCount > 0 ? (axeToMaceSwapSum / axeToMaceSwapCount) : null;
        m.avgRailToCartMs = railToCartCount > 0 ? (railToCartSum / railToCartCount) : null;
        m.avgCartToBowMs = cartToBowCount > 0 ? (cartToBowSum / cartToBowCount) : null;
        m.avgBowDrawMs = bowDrawCount > 0 ? (bowDrawSum / bowDrawCount) : null;
        m.avgObbyToCrystalMs = obbyToCrystalCount > 0 ? (obbyToCrystalSum / obbyToCrystalCount) : null;
        m.avgCrystalToPopMs = crystalToPopCount > 0 ? (crystalToPopSum / crystalToPopCount) : null;
        m.avgTotemRestockMs = totemRestockCount > 0 ? (totemRestockSum / totemRestockCount) : null;
        m.avgShieldDisableFollowupMs = shieldFollowupCount > 0 ? (shieldFollowupSum / shieldFollowupCount) : null;

        // Uptime needs at least 20 counted ticks. For example 300 ticks with Strength and 100
        // without give 75% uptime and 5.0 s without.
        int strTotal = strengthTicks + noStrengthTicks;
        if (strTotal >= 20 && (hadStrengthEffect || fight.mode == PvPMode.NETHPOT || fight.mode == PvPMode.DIAPOT)) {
            m.strengthUptimePct = strengthTicks * 100.0 / strTotal;
            m.secondsWithoutStrength = noStrengthTicks / 20.0;
        }
        int spdTotal = speedTicks + noSpeedTicks;
        if (spdTotal >= 20 && (hadSpeedEffect || fight.mode == PvPMode.NETHPOT || fight.mode == PvPMode.DIAPOT)) {
            m.speedUptimePct = speedTicks * 100.0 / spdTotal;
            m.secondsWithoutSpeed = noSpeedTicks / 20.0;
        }

        m.opponentHpVerified = anyOppHpChangeObserved;
        m.totalDamageDealt = hasVerifiedDmgDealt ? damageDealtSum : null;
        m.totalDamageTaken = hasVerifiedDmgTaken ? damageTakenSum : null;
        // Damage per second divides by wall time since the start, floored at 1 s.
        double sec = Math.max(1.0, (System.currentTimeMillis() - fightStartMs) / 1000.0);
        m.dpsDealt = hasVerifiedDmgDealt ? (damageDealtSum / sec) : null;

        // When no streak has ended yet, the average falls back to the current streak.
        if (!completedCombos.isEmpty()) {
            double sum = 0;
            for (int c : completedCombos) sum += c;
            m.avgComboLength = sum / completedCombos.size();
        } else if (currentComboDealt > 0) {
            m.avgComboLength = (double) currentComboDealt;
        }

        List<ExchangeRecord> exs = fight.exchanges;
        m.totalExchanges = exs.size();
        m.exchangesWon = 0; m.exchangesLost = 0; m.exchangesEven = 0;
        int firstHitsUs = 0, firstHitsKnown = 0;
        int curStreak = 0; String curSide = null;
        int maxStreak = 0; String maxSide = null;
        // Counts the longest run of consecutive exchanges with the same LEFT or RIGHT strafe;
        // STATIONARY or BALANCED breaks it. For example L, L, R, L, L, L gives 3 on LEFT.
        for (ExchangeRecord ex : exs) {
            if ("YOU".equals(ex.winner)) m.exchangesWon++;
            else if ("OPP".equals(ex.winner)) m.exchangesLost++;
            else m.exchangesEven++;
            if (ex.openingHitByUs != null) {
                firstHitsKnown++;
                if (ex.openingHitByUs) firstHitsUs++;
            }
            if ("LEFT".equals(ex.dominantStrafe) || "RIGHT".equals(ex.dominantStrafe)) {
                if (ex.dominantStrafe.equals(curSide)) {
                    curStreak++;
                } else {
                    curSide = ex.dominantStrafe;
                    curStreak = 1;
                }
                if (curStreak > maxStreak) {
                    maxStreak = curStreak;
                    maxSide = curSide;
                }
            } else {
                curSide = null;
                curStreak = 0;
            }
        }
        m.firstHitAdvantagePct = firstHitsKnown > 0 ? (firstHitsUs * 100.0 / firstHitsKnown) : null;
        m.maxRepeatedStrafeExchanges = maxStreak;
        m.repeatedStrafeSide = maxSide;
    }

    /**
     * Called only when a fight starts. Edge trackers such as prevSprinting, wasChargingSpear,
     * prevShieldOnCooldown and lastSprintReleaseMs are not reset here and carry across fights.
     */
    private void resetAccumulators() {
        pendingAttacks.clear();
        trackedCrystals.clear();
        trackedCarts.clear();
        currentExchange = null;
        completedCombos.clear();
        currentComboDealt = 0;
        currentComboTaken = 0;
        confirmLatencySum = 0; confirmLatencyCount = 0;
        cooldownSum = 0; cooldownCount = 0; fullChargeCount = 0;
        attackDistSum = 0; attackDistCount = 0; idealRangeCount = 0;
        kbRecoverySum = 0; kbRecoveryCount = 0; kbDeltaSum = 0; kbDeltaCount = 0;
        aimOffsetSum = 0; aimOffsetCount = 0; crosshairOnTargetCount = 0;
        potHpSum = 0; potHpCount = 0; potDistSum = 0; potDistCount = 0;
        maceFallSum = 0; maceFallCount = 0;
        anyOppHpChangeObserved = false;
        damageDealtSum = 0; hasVerifiedDmgDealt = false;
        damageTakenSum = 0; hasVerifiedDmgTaken = false;
        totalTicks = 0; sprintTicks = 0; jumpTicks = 0;
        leftStrafeTicks = 0; rightStrafeTicks = 0;
        awaitingKbRecovery = false; prevStrafeDir = "NONE";
        pendingStunSlamAxeMs = 0; lastPearlThrowMs = 0;
        hadStrengthEffect = false; hadSpeedEffect = false;
        strengthTicks = 0; speedTicks = 0;
        noStrengthTicks = 0; noSpeedTicks = 0;
        consecutiveNoStrengthTicks = 0; loggedStrengthDrop = false;

        lastPotThrowMs = 0;
        axeToMaceSwapSum = 0; axeToMaceSwapCount = 0; lastRailPlaceMs = 0;
        railToCartSum = 0; railToCartCount = 0; pendingCartIgniteMs = 0;
        cartToBowSum = 0; cartToBowCount = 0; wasUsingBow = false; bowDrawStartMs = 0;
        bowDrawSum = 0; bowDrawCount = 0; lastObbyPlaceMs = 0; obbyToCrystalSum = 0;
        obbyToCrystalCount = 0; lastCrystalPlaceMs = 0; crystalToPopSum = 0; crystalToPopCount = 0;
        pendingTotemRestockMs = 0; totemRestockSum = 0; totemRestockCount = 0;
        pendingShieldFollowupMs = 0; shieldFollowupSum = 0; shieldFollowupCount = 0;
    }

    /**
     * Tracks the lowest durability percentage seen on the four slots listed. For example a max of
     * 363 with 90 damage gives about 75.2%; empty or non-damageable stacks are skipped.
     */
    private void updateArmorPressure(class_746 player, FightMetrics m) {
        for (class_1304 slot : new class_1304[]{
                class_1304.field_6169, class_1304.field_6174,
                class_1304.field_6172, class_1304.field_6166}) {
            class_1799 stack = player.method_6118(slot);
            if (stack.method_7960() || !stack.method_7963() || stack.method_7936() <= 0) {
                continue;
            }
            double pct = (stack.method_7936() - stack.method_7919()) * 100.0 / stack.method_7936();
            if (m.lowestArmorDurabilityPct == null || pct < m.lowestArmorDurabilityPct) {
                m.lowestArmorDurabilityPct = pct;
            }
        }
    }

    /**
     * Any living player other than self is valid. Other living entities are valid only when
     * trackMobsForTesting is on.
     */
    private boolean isValidOpponent(class_746 self, class_1309 target) {
        if (target == null || target.method_5628() == self.method_5628() || !target.method_5805()) {
            return false;
        }
        if (target instanceof class_1657) {
            return true;
        }
        return config.trackMobsForTesting;
    }

    /**
     * Compares squared distances, which keeps the order without a square root; ties keep the first
     * entity found.
     */
    private class_1309 findNearestOpponent(class_746 self, class_638 level, double radius) {
        class_238 box = self.method_5829().method_1014(radius);
        class_1309 best = null;
        double bestDist = Double.MAX_VALUE;
        for (class_1309 living : level.method_18467(class_1309.class, box)) {
            if (!isValidOpponent(self, living)) continue;
            double d = self.method_5858(living);
            if (d < bestDist) {
                bestDist = d;
                best = living;
            }
        }
        return best;
    }

    /**
     * Returns null while the opponent id is unset or the entity is not loaded, so callers treat an
     * out-of-range opponent as unknown.
     */
    private class_1309 resolveOpponent(class_638 level) {
        if (opponentEntityId == -1 || level == null) return null;
        class_1297 e = level.method_8469(opponentEntityId);
        return (e instanceof class_1309 living) ? living : null;
    }

    /**
     * Used for spectator switches and teleports. Our own death wins over the opponent's, and with
     * both alive the result is ENDED.
     */
    private FightResult inferResultOnReset(class_746 self, class_1309 opp) {
        if (!self.method_5805() || self.method_6032() <= 0) return FightResult.LOSS;
        if (opp != null && (!opp.method_5805() || opp.method_6032() <= 0)) return FightResult.WIN;
        return FightResult.ENDED;
    }

    /**
     * A live opponent makes it ENDED. Otherwise more confirmed hits than hits taken gives WIN, and
     * anything else ENDED.
     */
    private FightResult inferResultOnTimeout(double selfHp, class_1309 opp) {
        if (opp != null && opp.method_5805() && opp.method_6032() > 0) {
            return FightResult.ENDED;
        }
        return activeFight.metrics.confirmedHits > activeFight.metrics.hitsTaken ? FightResult.WIN : FightResult.ENDED;
    }

    /**
     * Caps the timeline at 600 events and drops later ones silently, including FIGHT_END when the
     * cap is already reached.
     */
    private void addEvent(CombatEvent ev) {
        if (activeFight != null && activeFight.events.size() < 600) {
            activeFight.events.add(ev);
        }
    }

    /**
     * Adds health and absorption and clamps the sum at 0.
     */
    private static double observeTotalHp(class_1309 entity) {
        return Math.max(0.0, entity.method_6032() + entity.method_6067());
    }

    /**
     * Angle between the look vector and the direction from eye to a point at 65% of the target's
     * height. The dot product is clamped to [-1, 1] so rounding cannot make acos return NaN; a dot
     * of 0.978 gives about 12 degrees, the on-target threshold.
     */
    private static double computeAimAngleDeg(class_746 player, class_1309 target) {
        class_243 eye = player.method_33571();
        class_243 targetCenter = target.method_73189().method_1031(0, target.method_17682() * 0.65, 0);
        class_243 toTarget = targetCenter.method_1020(eye).method_1029();
        class_243 look = player.method_5720().method_1029();
        double dot = Math.max(-1.0, Math.min(1.0, look.method_1026(toTarget)));
        return Math.toDegrees(Math.acos(dot));
    }

    /**
     * Checks both hands first, then inventory slots 0 to 35.
     */
    private static boolean hasMaceInInventory(class_746 player) {
        if (player == null) {
            return false;
        }
        if (player.method_6047().method_31574(class_1802.field_49814)
                || player.method_6079().method_31574(class_1802.field_49814)) {
            return true;
        }
        class_1661 inv = player.method_31548();
        for (int i = 0; i < 36; i++) {
            if (inv.method_5438(i).method_31574(class_1802.field_49814)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Strips any namespace and turns underscores into spaces, so "minecraft:netherite_sword"
     * becomes "netherite sword". A null or blank id gives "Hand".
     */
    private static String shortItemName(String id) {
        if (id == null || id.isBlank()) {
            return "Hand";
        }
        int colon = id.indexOf(':');
        String clean = colon >= 0 ? id.substring(colon + 1) : id;
        return clean.replace('_', ' ');
    }
}
