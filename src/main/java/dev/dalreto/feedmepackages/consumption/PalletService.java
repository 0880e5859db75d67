/*
 * Keeps each server player's pallet selection (a cache plus one item or fluid) in weak maps and
 * mirrors it in the player's persistent data so it can be restored. tick compares the player's
 * current access with the cache the selection was made for; when they differ it drops the
 * selection and tries to restore a saved one for the new cache. choose validates a selection
 * against the cache's contents and reservations before remembering it. use routes a main-hand use
 * to client code, to PalletFluidUse, or to WorldPlacement for block items.
 */
package dev.dalreto.feedmepackages.consumption;

import dev.dalreto.feedmepackages.FmpAdvancement;
import dev.dalreto.feedmepackages.domain.Cell;
import dev.dalreto.feedmepackages.fluid.FluidVariantKey;
import dev.dalreto.feedmepackages.interaction.FluidActions;
import dev.dalreto.feedmepackages.item.ItemVariantKey;
import dev.dalreto.feedmepackages.item.PocketPalletItem;
import dev.dalreto.feedmepackages.network.PalletFluids;
import dev.dalreto.feedmepackages.network.PalletNetwork;
import dev.dalreto.feedmepackages.service.AccessGate;
import dev.dalreto.feedmepackages.storage.CacheLedger;
import dev.dalreto.feedmepackages.storage.CacheRecord;

import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.Function;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;

public final class PalletService {
	private PalletService() {
	}

	/**
	 * A null fluid means an item selection; the "fluid:" prefix in encoded keeps fluid strings
	 * apart from item strings when saved and compared.
	 */
	public record Choice(UUID cache, ItemVariantKey key, FluidVariantKey fluid) {
		public Choice(UUID cache, ItemVariantKey key) {
			this(cache, key, null);
		}
		public String encoded() {
			return fluid == null ? key.encoded() : "fluid:" + fluid.encoded();
		}
	}

	/**
	 * Keyed weakly by player object; CONTEXTS holds the cache id the current selection belongs to.
	 */
	private static final Map<ServerPlayer, Choice> CHOICES = new WeakHashMap<>();
	private static final Map<ServerPlayer, UUID> CONTEXTS = new WeakHashMap<>();
	private static final String SAVED_CHOICE = "create_feed_me_packages:pallet_choice";
	/**
	 * Fails every client-side use until a handler is registered through clientUse; a null handler
	 * is rejected.
	 */
	private static Function<UseOnContext, InteractionResult> clientUse = context -> InteractionResult.FAIL;

	public static void clientUse(Function<UseOnContext, InteractionResult> function) {
		clientUse = Objects.requireNonNull(function);
	}

	public static boolean holding(Player player) {
		return player.isAlive() && !player.isSpectator() && player.getMainHandItem().getItem() instanceof PocketPalletItem;
	}

	/**
	 * Also ticks PalletUse and PalletFluids on every call.
	 */
	public static void tick(ServerPlayer player) {
		PalletUse.tick(player);
		PalletFluids.tick(player);
		AccessGate.Result access = AccessGate.resolve(player);
		UUID cache = access.active() ? access.handle().cacheId() : null;
		// Nothing to do while the player's accessible cache (or lack of one) is unchanged.
		if (Objects.equals(CONTEXTS.get(player), cache)) return;
		UUID oldCache = CONTEXTS.remove(player);
		CHOICES.remove(player);
		// The saved choice is only erased when a previous context existed; right after login there
		// is none, so the saved tag survives to be restored.
		if (oldCache != null) player.getPersistentData().remove(SAVED_CHOICE);
		if (cache == null) return;
		CONTEXTS.put(player, cache);
		restore(player, cache);
	}

	/**
	 * Leaves persistent data alone so the saved choice can be restored later.
	 */
	public static void forget(ServerPlayer player) {
		PalletUse.forget(player);
		CHOICES.remove(player);
		CONTEXTS.remove(player);
	}

	/**
	 * Ticks first so a selection belonging to a cache the player no longer reaches is never
	 * returned.
	 */
	public static Choice choice(ServerPlayer player) {
		tick(player);
		return CHOICES.get(player);
	}

	public static void cancelChoice(ServerPlayer player, UUID cache) {
		Choice selected = choice(player);
		if (selected != null && selected.cache().equals(cache)) {
			CHOICES.remove(player);
			player.getPersistentData().remove(SAVED_CHOICE);
		}
	}

	/**
	 * Writes the choice both to memory and to persistent data so it can be restored later.
	 */
	private static void remember(ServerPlayer player, Choice choice) {
		CHOICES.put(player, choice);
		CompoundTag saved = new CompoundTag();
		saved.putUUID("cache", choice.cache());
		saved.putString("material", choice.encoded());
		player.getPersistentData().put(SAVED_CHOICE, saved);
	}

	/**
	 * Restores only when the saved tag names this same cache; item cells are searched before fluid
	 * cells, and a saved material with no matching filter is dropped.
	 */
	private static void restore(ServerPlayer player, UUID cache) {
		CompoundTag saved = player.getPersistentData().getCompound(SAVED_CHOICE);
		if (!saved.hasUUID("cache") || !cache.equals(saved.getUUID("cache"))) {
			player.getPersistentData().remove(SAVED_CHOICE);
			return;
		}
		String encoded = saved.getString("material");
		CacheRecord record = CacheLedger.get(player.getServer()).find(cache);
		for (Cell<ItemVariantKey> cell : record.state().cells()) {
			// Unlike choose, amounts are not checked here, so a restored choice may point at an
			// empty cell.
			if (cell.filter() != null && cell.filter().encoded().equals(encoded) && PalletUse.supported(cell.filter().stack(player.registryAccess(), 1))) {
				CHOICES.put(player, new Choice(cache, cell.filter()));
				return;
			}
		}
		for (Cell<FluidVariantKey> cell : record.fluids().state().cells()) {
			if (cell.filter() != null && ("fluid:" + cell.filter().encoded()).equals(encoded)) {
				CHOICES.put(player, new Choice(cache, null, cell.filter()));
				return;
			}
		}
		player.getPersistentData().remove(SAVED_CHOICE);
	}

	/**
	 * Rejects selection unless the player holds a pallet and currently has access to exactly this
	 * cache.
	 */
	public static boolean choose(ServerPlayer player, UUID cache, String encoded) {
		tick(player);
		AccessGate.Result access = AccessGate.resolve(player);
		if (!holding(player) || !access.active() || !access.handle().cacheId().equals(cache)) return false;
		CacheRecord record = CacheLedger.get(player.getServer()).find(cache);
		if (encoded.startsWith("fluid:")) {
			FluidVariantKey fluid;
			try {
				// Six characters strip the "fluid:" prefix; an undecodable key simply fails the
				// selection.
				fluid = FluidVariantKey.decode(encoded.substring(6), player.registryAccess());
			} catch (IllegalArgumentException invalid) {
				return false;
			}
			int slot = record.fluids().state().find(fluid);
			// The fluid must have some unreserved amount left in its cell.
			if (slot >= 0 && record.fluids().state().cells().get(slot).amount() > FluidActions.reserved(cache, slot)) {
				remember(player, new Choice(cache, null, fluid));
				return true;
			}
			return false;
		}
		for (int i = 0; i < record.state().cells().size(); i++) {
			Cell<ItemVariantKey> cell = record.state().cells().get(i);
			// Takes the first cell whose filter matches, has unreserved items and is supported by
			// PalletUse.
			if (cell.filter() != null && cell.filter().encoded().equals(encoded) && cell.amount() > CraftingReservations.reservedCache(cache, i, null) && PalletUse.supported(cell.filter().stack(player.registryAccess(), 1))) {
				remember(player, new Choice(cache, cell.filter()));
				return true;
			}
		}
		return false;
	}

	public static InteractionResult use(UseOnContext context) {
		Player player = context.getPlayer();
		// Only a main-hand use with a pallet is handled, on either side.
		if (player == null || context.getHand() != InteractionHand.MAIN_HAND || !holding(player)) return InteractionResult.FAIL;
		if (context.getLevel().isClientSide) return clientUse.apply(context);
		if (!(player instanceof ServerPlayer server)) return InteractionResult.FAIL;
		Choice choice = choice(server);
		AccessGate.Result access = AccessGate.resolve(server);
		if (!access.active()) return failed(server, "no_access");
		if (choice == null) return failed(server, "no_selection");
		// Any of these conditions, including a held stack that is not the main-hand stack itself,
		// makes the use fail quietly as "denied".
		if (server.containerMenu != server.inventoryMenu || server.level() != context.getLevel()
				|| !server.canInteractWithBlock(context.getClickedPos(), 1.0)
				|| !server.level().mayInteract(server, context.getClickedPos())
				|| !server.level().getWorldBorder().isWithinBounds(context.getClickedPos())
				|| context.getItemInHand() != server.getMainHandItem()) return failed(server, "denied");
		if (choice.fluid() != null) return PalletFluidUse.use(server, context, choice.fluid());
		CacheLedger ledger = CacheLedger.get(server.getServer());
		CacheRecord record = ledger.find(choice.cache());
		for (int i = 0; i < record.state().cells().size(); i++) {
			Cell<ItemVariantKey> cell = record.state().cells().get(i);
			if (!choice.key().equals(cell.filter())) continue;
			long available = cell.amount() - CraftingReservations.reservedCache(choice.cache(), i, null);
			ItemStack probe = choice.key().stack(server.registryAccess(), 1);
			if (available <= 0L) return failed(server, "missing");
			if (!(probe.getItem() instanceof BlockItem) || !probe.isItemEnabled(server.level().enabledFeatures())) return failed(server, "denied");
			// Places at most one stack: 100 available with a stack size of 64 gives 64, and 5
			// available gives 5.
			int amount = (int)Math.min(available, probe.getMaxStackSize());
			InteractionResult result = WorldPlacement.use(server, access.handle(), i, choice.key(), probe.copyWithCount(amount), context);
			if (result.consumesAction()) {
				FmpAdvancement.POCKET_PALLET.award(server);
				// Reads the record again after placement to tell the client whether another
				// placement from this cell can still succeed.
				CacheRecord afterPlacement = ledger.find(choice.cache());
				Cell<ItemVariantKey> remaining = afterPlacement != null && i < afterPlacement.state().cells().size() ? afterPlacement.state().cells().get(i) : null;
				boolean stillPossible = remaining != null && choice.key().equals(remaining.filter()) && remaining.amount() > CraftingReservations.reservedCache(choice.cache(), i, null);
				PalletNetwork.placed(server, choice.cache(), choice.key().encoded(), stillPossible);
			}
			return result;
		}
		// No cell filters the chosen item any more.
		return failed(server, "missing");
	}

	/**
	 * Only "missing" and "no_access" show the player a message; every other reason fails silently.
	 */
	static InteractionResult failed(ServerPlayer player, String reason) {
		if ("missing".equals(reason) || "no_access".equals(reason)) player.displayClientMessage(Component.translatable("message.create_feed_me_packages.pallet." + reason), true);
		return InteractionResult.FAIL;
	}
}
