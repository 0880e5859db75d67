/*
 * Handles a pocket pallet used on a block with a fluid selected. It checks access, build rights
 * and reach, then sizes a temporary tank from the cache cell's unreserved amount, capped at one
 * bucket. It passes that tank to FluidActions.worldUse with a callback that either fills a fluid
 * handler on the clicked face or places the fluid into the world. The tank rechecks the player's
 * authorization on every drain, and the pallet advancement is awarded once the action is consumed.
 */
package dev.dalreto.feedmepackages.consumption;

import dev.dalreto.feedmepackages.FmpAdvancement;
import dev.dalreto.feedmepackages.domain.Cell;
import dev.dalreto.feedmepackages.fluid.FluidVariantKey;
import dev.dalreto.feedmepackages.interaction.FluidActions;
import dev.dalreto.feedmepackages.service.AccessGate;
import dev.dalreto.feedmepackages.storage.CacheLedger;
import dev.dalreto.feedmepackages.storage.CacheRecord;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.LiquidBlockContainer;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.EventHooks;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.FluidUtil;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.fluids.capability.templates.FluidTank;

public final class PalletFluidUse {
	private PalletFluidUse() {
	}

	public static InteractionResult use(ServerPlayer player, UseOnContext context, FluidVariantKey key) {
		AccessGate.Result access = AccessGate.resolve(player);
		if (!access.active() || !player.mayBuild()) return InteractionResult.FAIL;
		CacheLedger ledger = CacheLedger.get(player.getServer());
		CacheRecord record = ledger.find(access.handle().cacheId());
		int index = record.fluids().state().find(key);
		if (index < 0) return InteractionResult.FAIL;
		BlockPos clicked = context.getClickedPos();
		BlockPos adjacent = clicked.relative(context.getClickedFace());
		if (!allowed(player, clicked) || !allowed(player, adjacent)) return InteractionResult.FAIL;
		// Refuses while another fluid operation is already running on the same cache.
		if (FluidActions.operating(access.handle().cacheId())) return InteractionResult.FAIL;
		// Subtracts the amount already reserved on this cell, so the result can be zero or
		// negative.
		long extractable = record.fluids().state().cells().get(index).amount() - FluidActions.reserved(access.handle().cacheId(), index);
		// Clamps to the range from zero to one bucket: 250 stays 250, anything above a bucket
		// becomes a bucket, and a negative value becomes 0.
		int capacity = (int)Math.min(FluidVariantKey.MILLIBUCKETS_PER_BUCKET, Math.max(0L, extractable));
		if (capacity == 0) return PalletService.failed(player, "missing");
		ItemStack pallet = player.getMainHandItem();
		// Only lets fluid out while the player still holds the same pallet with the same access.
		FluidTank source = new FluidTank(capacity) {
			// Resolved again on each drain, so a drain after the player loses or changes access,
			// swaps the held stack (checked by identity), dies, turns spectator or opens a menu
			// yields nothing.
			private boolean authorized() {
				AccessGate.Result now = AccessGate.resolve(player);
				return now.active() && access.handle().equals(now.handle()) && player.getMainHandItem() == pallet && player.isAlive() && !player.isSpectator() && player.containerMenu == player.inventoryMenu;
			}
			@Override
			public FluidStack drain(FluidStack resource, FluidAction action) {
				return authorized() ? super.drain(resource, action) : FluidStack.EMPTY;
			}
			@Override
			public FluidStack drain(int maxDrain, FluidAction action) {
				return authorized() ? super.drain(maxDrain, action) : FluidStack.EMPTY;
			}
		};
		// Fills the tank to capacity so that whatever leaves it can be measured as capacity minus
		// what remains.
		source.setFluid(key.stack(player.registryAccess(), capacity));
		InteractionResult result = FluidActions.worldUse(player, access.handle(), index, key, source, () -> {
			IFluidHandler target = player.level().getCapability(Capabilities.FluidHandler.BLOCK, clicked, context.getClickedFace());
			if (target != null) {
				FluidStack placed = FluidUtil.tryFluidTransfer(target, source, capacity, true);
				// Measures what actually left the tank rather than trusting the target's reported
				// amount.
				int removed = capacity - source.getFluidAmount();
				if (placed.getAmount() > removed) throw new IllegalStateException("Native target reported more liquid than drawn");
				// Puts back anything drained but not accepted: with 500 removed and 300 placed,
				// 200 returns to the tank.
				int returned = removed - placed.getAmount();
				if (returned > 0) source.fill(key.stack(player.registryAccess(), returned), IFluidHandler.FluidAction.EXECUTE);
				return !placed.isEmpty();
			}
			// World placement needs a full bucket, so a partial amount can only go into a fluid
			// handler.
			if (capacity < FluidVariantKey.MILLIBUCKETS_PER_BUCKET) return false;
			BlockState state = player.level().getBlockState(clicked);
			FluidStack carried = source.getFluid();
			boolean waterloggable = state.getBlock() instanceof LiquidBlockContainer container && container.canPlaceLiquid(player, player.level(), clicked, state, carried.getFluid());
			// Uses the clicked block when it can be waterlogged or replaced by the fluid,
			// otherwise the block next to the clicked face, which is why both positions were
			// checked earlier.
			BlockPos destination = waterloggable || state.canBeReplaced(carried.getFluid()) ? clicked : adjacent;
			if (!carried.getFluidType().canBePlacedInLevel(player.level(), destination, carried)) return false;
			// A true result means the place event was cancelled, so nothing is placed.
			if (EventHooks.onBlockPlace(player, BlockSnapshot.create(player.level().dimension(), player.level(), destination), context.getClickedFace())) return false;
			return FluidUtil.tryPlaceFluid(player, player.level(), context.getHand(), destination, source, carried.copy());
		});
		if (result.consumesAction()) FmpAdvancement.POCKET_PALLET.award(player);
		return result;
	}

	/**
	 * Requires a loaded chunk, interaction permission, reach with a 1.0 margin and a position
	 * inside the world border.
	 */
	private static boolean allowed(ServerPlayer player, BlockPos pos) {
		return player.level().hasChunkAt(pos) && player.level().mayInteract(player, pos) && player.canInteractWithBlock(pos, 1.0D) && player.level().getWorldBorder().isWithinBounds(pos);
	}
}
