/*
 * Injects into three packet-handling methods of class_634 and forwards selected packet values to
 * the tracker from SolvoVanClient.getTracker(). Every hook sits at TAIL, so it runs after the
 * handler's own code. Each hook does nothing while no tracker exists. The client instance from
 * class_310.method_1551() is passed along with the values.
 */
package com.solvovan.mixin;

import com.solvovan.SolvoVanClient;

import net.minecraft.class_1297;
import net.minecraft.class_2663;
import net.minecraft.class_310;
import net.minecraft.class_634;
import net.minecraft.class_8043;
import net.minecraft.class_8143;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hooks entity event packets to capture exact damage, shielding, knockback, and totems.
 */
@Mixin(class_634.class)
public abstract class ClientPacketListenerMixin {

    /**
     * Passes comp_1267, comp_1269 and comp_1270 in that order. The tracker is fetched again for
     * the call rather than kept in a variable.
     */
    @Inject(method = "method_49034", at = @At("TAIL"))
    private void solvovan$onDamageEvent(class_8143 packet, CallbackInfo ci) {
        if (SolvoVanClient.getTracker() != null) {
            class_310 mc = class_310.method_1551();
            SolvoVanClient.getTracker().onDamageEventPacket(
                    mc,
                    packet.comp_1267(),
                    packet.comp_1269(),
                    packet.comp_1270()
            );
        }
    }

    @Inject(method = "method_48295", at = @At("TAIL"))
    private void solvovan$onHurtAnimation(class_8043 packet, CallbackInfo ci) {
        if (SolvoVanClient.getTracker() != null) {
            SolvoVanClient.getTracker().onHurtAnimationPacket(
                    class_310.method_1551(),
                    packet.comp_1202()
            );
        }
    }

    @Inject(method = "method_11148", at = @At("TAIL"))
    private void solvovan$onEntityEvent(class_2663 packet, CallbackInfo ci) {
        if (SolvoVanClient.getTracker() != null) {
            class_310 mc = class_310.method_1551();
            // method_11469 needs mc.field_1687 to resolve the entity, so the event is skipped
            // entirely while that field is null.
            if (mc.field_1687 != null) {
                class_1297 entity = packet.method_11469(mc.field_1687);
                SolvoVanClient.getTracker().onEntityEventPacket(
                        mc,
                        entity,
                        packet.method_11470()
                );
            }
        }
    }
}
