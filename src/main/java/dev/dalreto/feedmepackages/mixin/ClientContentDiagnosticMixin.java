/*
 * Logs, after the client handles a container content packet, the packet's container id and carried
 * count beside the local player's carried count. It logs only when the fmp.cursorDiagnostics
 * system property is true and the logistics panel is on screen.
 */
package dev.dalreto.feedmepackages.mixin;

import dev.dalreto.feedmepackages.FeedMePackages;
import dev.dalreto.feedmepackages.client.LogisticsPanel;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.game.ClientboundContainerSetContentPacket;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Logs carried-item counts from container content packets while cursor diagnostics are enabled. */
@Mixin(ClientPacketListener.class)
public abstract class ClientContentDiagnosticMixin {
	@Inject(method = "handleContainerContent", at = @At("RETURN"))
	private void fmp$content(ClientboundContainerSetContentPacket packet, CallbackInfo ci) {
		// Boolean.getBoolean reads a JVM system property, so this is false unless the game was
		// launched with it set to true.
		if (!Boolean.getBoolean("fmp.cursorDiagnostics") || !LogisticsPanel.panelOnScreen()) return;
		LocalPlayer local = Minecraft.getInstance().player;
		// A missing local player is logged with a carried count of 0 instead of failing.
		FeedMePackages.LOGGER.info("FMP_CONTENT container={} carriedCount={} playerCarriedCount={}",
				packet.getContainerId(), packet.getCarriedItem().getCount(),
				local == null ? 0 : local.containerMenu.getCarried().getCount());
	}
}
