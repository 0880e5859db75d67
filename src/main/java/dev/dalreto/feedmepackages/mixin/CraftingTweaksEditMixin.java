/*
 * Wraps the whole handle method of each listed grid-edit message class. A server-side edit then
 * runs inside a cursor reservation scope and a crafting reservation scope for the sending player's
 * open menu.
 */
package dev.dalreto.feedmepackages.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.dalreto.feedmepackages.consumption.CraftingReservations;
import dev.dalreto.feedmepackages.interaction.CursorReservations;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.Coerce;

/** Wraps Crafting Tweaks' server-side grid edits in cursor and crafting reservation scopes. */
@Pseudo
@Mixin(targets = {
		"net.blay09.mods.craftingtweaks.network.RotateMessage",
		"net.blay09.mods.craftingtweaks.network.BalanceMessage",
		"net.blay09.mods.craftingtweaks.network.ClearMessage",
		"net.blay09.mods.craftingtweaks.network.TransferStackMessage",
		"net.blay09.mods.craftingtweaks.network.RefillLastCraftedMessage",
		"net.blay09.mods.craftingtweaks.network.CompressMessage",
		"net.blay09.mods.craftingtweaks.network.CraftStackMessage"}, remap = false)
public abstract class CraftingTweaksEditMixin {
	@WrapMethod(method = "handle", remap = false)
	private static void fmp$nativeEdit(ServerPlayer player, @Coerce Object message, Operation<Void> original) {
		// Without a player there is no menu to scope, so the edit runs unwrapped.
		if (player == null) {
			original.call(null, message);
			return;
		}
		// The cursor scope opens before the crafting grid edit begins. Try-with-resources closes
		// them in reverse order, crafting then cursor, even when the original handler throws.
		try (CursorReservations.Scope cursor = CursorReservations.beforeClick(player, player.containerMenu);
			 CraftingReservations.Scope crafting = CraftingReservations.beginGridEdit(player, player.containerMenu)) {
			original.call(player, message);
		}
	}
}
