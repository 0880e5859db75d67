/*
 * Every fourth server tick, the player's active-cache fluid cells are reduced to unreserved
 * amounts and sent only when the result differs from the last stock sent to that player. The list
 * is split into pages before sending. On the client, pages gather in the shared PAGES buffer, and
 * each rebuilt stock goes to the installed receiver. A stock is still sent when access is inactive
 * or the pallet is not held, and its lists are then empty.
 */
package dev.dalreto.feedmepackages.network;

import dev.dalreto.feedmepackages.consumption.PalletService;
import dev.dalreto.feedmepackages.fluid.FluidVariantKey;
import dev.dalreto.feedmepackages.interaction.FluidActions;
import dev.dalreto.feedmepackages.service.AccessGate;
import dev.dalreto.feedmepackages.storage.CacheLedger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.Consumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** Sends the fluid candidates of the player's active cache to the client. */
public final class PalletFluids {
	private static final StockPages<Stock> PAGES = new StockPages<>();
	private static Consumer<Stock> receiver = stock -> {};
	/**
	 * Holds the last stock sent to each player so unchanged stock is not resent; weak keys let
	 * entries go once a player object is no longer referenced.
	 */
	private static final Map<ServerPlayer, Stock> LAST = new WeakHashMap<>();
	private PalletFluids() {}

	public static void clearClientPages() { PAGES.clear(); }

	/** Installs the client receiver for completed stock. */
	public static void receive(Consumer<Stock> value) { receiver = value; }
	/** Registers the fluid stock payload; pages are reassembled before reaching the receiver. */
	public static void register(PayloadRegistrar registrar) {
		registrar.playToClient(Stock.TYPE, Stock.CODEC, (stock, context) -> {
			Stock complete = stock.receivePage();
			// receivePage yields null while a stock is still partial, so the receiver only ever
			// sees assembled stock.
			if (complete != null) receiver.accept(complete);
		});
	}

	/** Every fourth tick, sends the unreserved fluid candidates if they changed since the last send. */
	public static void tick(ServerPlayer player) {
		if (player.tickCount % 4 != 0) return;
		AccessGate.Result access = AccessGate.resolve(player);
		var templates = new ArrayList<String>();
		var amounts = new ArrayList<Integer>();
		UUID cache = access.active() ? access.handle().cacheId() : new UUID(0, 0);
		if (access.active() && PalletService.holding(player)) {
			var cells = CacheLedger.get(player.getServer()).find(cache).fluids().state().cells();
			for (int i = 0; i < cells.size(); i++) {
				var cell = cells.get(i);
				// Reserved amounts are subtracted, floored at zero and capped to fit an int; for
				// example 500 stored with 700 reserved gives 0, and the cell is skipped.
				int unreserved = (int) Math.min(Integer.MAX_VALUE,
					Math.max(0, cell.amount() - FluidActions.reserved(cache, i)));
				// Only filtered cells with a positive amount are listed, which keeps the
				// constructor's positive-amount check from throwing.
				if (cell.filter() != null && unreserved > 0) {
					templates.add(cell.filter().encoded());
					amounts.add(unreserved);
				}
			}
		}
		Stock stock = new Stock(cache, templates, amounts);
		// put returns the previous stock, which is null on the first tick and never equal, so the
		// first stock is always sent; record equality compares the list contents.
		if (!stock.equals(LAST.put(player, stock))) {
			for (Stock page : stock.pages()) PacketDistributor.sendToPlayer(player, page);
		}
	}

	/** Fluid candidates of a cache, split into pages of at most 128 entries for transfer. */
	public record Stock(UUID cache, List<String> templates, List<Integer> amounts,
		int offset, boolean last) implements CustomPacketPayload {
		public static final Type<Stock> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath(
			"create_feed_me_packages", "pallet_fluids"));
		public static final StreamCodec<RegistryFriendlyByteBuf, Stock> CODEC = StreamCodec.of((b, s) -> {
			// The encoder refuses oversized stock, so callers must send pages() rather than the
			// whole stock.
			if (s.amounts.size() > StockPages.PAGE) throw new IllegalArgumentException("Fluid stock requires paging");
			b.writeVarInt(s.offset);
			b.writeBoolean(s.last);
			b.writeUUID(s.cache);
			b.writeVarInt(s.templates.size());
			for (int i = 0; i < s.templates.size(); i++) {
				PanelPackets.text(b, s.templates.get(i), FluidVariantKey.MAX_BYTES);
				b.writeVarInt(s.amounts.get(i));
			}
		}, b -> {
			PanelPackets.bound(b, 147456);
			int offset = b.readVarInt();
			boolean last = b.readBoolean();
			UUID cache = b.readUUID();
			int count = PanelPackets.size(b, StockPages.PAGE);
			var templates = new ArrayList<String>();
			var amounts = new ArrayList<Integer>();
			for (int i = 0; i < count; i++) {
				templates.add(PanelPackets.text(b, FluidVariantKey.MAX_BYTES));
				amounts.add(b.readVarInt());
			}
			PanelPackets.end(b);
			return new Stock(cache, templates, amounts, offset, last);
		});

		/**
		 * Builds a whole, unpaged stock: offset 0, marked last.
		 */
		public Stock(UUID cache, List<String> templates, List<Integer> amounts) {
			this(cache, templates, amounts, 0, true);
		}

		public Stock {
			// Copying detaches the subList views made by pages() and makes the record immutable.
			templates = List.copyOf(templates);
			amounts = List.copyOf(amounts);
			// A decoded packet with mismatched lengths, a negative offset or a non-positive amount
			// throws here.
			if (templates.size() != amounts.size() || offset < 0
				|| amounts.stream().anyMatch(n -> n <= 0))
				throw new IllegalArgumentException("Invalid fluid candidates");
		}

		public List<Stock> pages() {
			// Otherwise each page's offset is its start index, and only the slice ending at the
			// list's size is marked last.
			if (amounts.size() <= StockPages.PAGE) return List.of(this);
			return StockPages.split(amounts.size(), (from, to) -> new Stock(cache,
				templates.subList(from, to), amounts.subList(from, to),
				from, to == amounts.size()));
		}

		public Stock receivePage() {
			return PAGES.accept(this, offset, last, amounts.size(),
				(before, part) -> before.cache.equals(part.cache),
				parts -> new Stock(cache,
					StockPages.collect(parts, Stock::templates),
					StockPages.collect(parts, Stock::amounts)));
		}

		@Override
		public Type<Stock> type() { return TYPE; }
	}
}
