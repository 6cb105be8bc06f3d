/*
 * Reports each call of class_310.method_1536 to the tracker before that method's own code runs, so
 * a call is seen even if the method later returns early.
 */
package com.solvovan.mixin;

import com.solvovan.SolvoVanClient;

import net.minecraft.class_310;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Hooks Minecraft.startAttack to capture swing timing.
 */
@Mixin(class_310.class)
public abstract class MinecraftAttackMixin {

    @Inject(method = "method_1536", at = @At("HEAD"))
    private void solvovan$onStartAttack(CallbackInfoReturnable<Boolean> cir) {
        if (SolvoVanClient.getTracker() != null) {
            // The double cast through Object lets the mixin pass itself as the class_310 instance
            // it is applied to.
            SolvoVanClient.getTracker().onClientAttackSwing((class_310)(Object) this);
        }
    }
}
