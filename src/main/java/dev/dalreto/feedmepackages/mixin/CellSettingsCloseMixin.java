/*
 * Calls LogisticsPanel.beforeContainerClose at the head of onClose on every container screen,
 * before any of the screen's own close logic runs.
 */
package dev.dalreto.feedmepackages.mixin;

import dev.dalreto.feedmepackages.client.LogisticsPanel;

import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Lets the logistics panel save its settings before a container screen closes. */
@Mixin(AbstractContainerScreen.class)
public abstract class CellSettingsCloseMixin {
	@Inject(method = "onClose", at = @At("HEAD"))
	private void fmp$saveSettingsBeforeClose(CallbackInfo ci) {
		// The cast goes through Object because the mixin class is not declared as an
		// AbstractContainerScreen.
		LogisticsPanel.beforeContainerClose((AbstractContainerScreen<?>) (Object) this);
	}
}
