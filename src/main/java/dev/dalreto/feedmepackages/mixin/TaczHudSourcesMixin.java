/*
 * Wraps every DecimalFormat.format(long) call in the gun HUD's render method and passes the native
 * text through TaczClientSources.format. The formatter instance tells which number is being drawn.
 * A call on the shadowed CURRENT_AMMO_FORMAT passes true, and every other long format passes
 * false.
 */
package dev.dalreto.feedmepackages.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.dalreto.feedmepackages.compat.tacz.TaczClientSources;

import java.text.DecimalFormat;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

/** Marks the HUD's ammo numbers with "≥" when the cache behind them is only known as a lower bound. */
@Pseudo
@Mixin(targets = "com.tacz.guns.client.gui.overlay.GunHudOverlay", remap = false)
public abstract class TaczHudSourcesMixin {
    /**
     * Tells the loaded-count text apart from the inventory-count text. The shape check requires
     * this field.
     */
    @Shadow
    @Final
    private static DecimalFormat CURRENT_AMMO_FORMAT;

    /**
     * Only the two whole-number formats are ammo counts; the single double format is left alone.
     * The current count is marked only for guns that fire from the inventory, which format decides
     * from the flag.
     */
    @WrapOperation(method = "render(Lnet/minecraft/client/gui/GuiGraphics;Lnet/minecraft/client/DeltaTracker;)V",
            at = @At(value = "INVOKE", target = "Ljava/text/DecimalFormat;format(J)Ljava/lang/String;"),
            remap = false)
    private String fmp$count(DecimalFormat format, long count, Operation<String> original) {
        // The == compares instances, so only calls on that exact static field count as the current
        // count. The native text is built first, and format decides from it whether to change it.
        return TaczClientSources.format(original.call(format, count), format == CURRENT_AMMO_FORMAT);
    }
}
