/*
 * Defines every payload of the panel channel, their codecs and the server handlers, and keeps one
 * View per player whose panel is open. Client messages land in open, close, act, settings,
 * address, release and fill, and most of these end by calling tick. tick rebuilds the player's
 * Materials and the panel Snapshot, and sends each only when it differs from the last one sent.
 * Client-side handling is done by plain consumers that client code installs through the receive
 * methods. Decoders bound the buffer, read fields in the writer's order and require that no bytes
 * are left over.
 */
package dev.dalreto.feedmepackages.network;

import dev.dalreto.feedmepackages.compat.maid.MaidPickup;
import dev.dalreto.feedmepackages.consumption.CraftingReservations;
import dev.dalreto.feedmepackages.consumption.CraftingService;
import dev.dalreto.feedmepackages.domain.CacheViewport;
import dev.dalreto.feedmepackages.domain.CellSettings;
import dev.dalreto.feedmepackages.domain.LogisticsSignal;
import dev.dalreto.feedmepackages.domain.ReturnAddress;
import dev.dalreto.feedmepackages.interaction.CacheActions;
import dev.dalreto.feedmepackages.interaction.FluidActions;
import dev.dalreto.feedmepackages.interaction.PanelAccess;
import dev.dalreto.feedmepackages.logistics.LogisticsSignals;
import dev.dalreto.feedmepackages.service.AccessGate;
import dev.dalreto.feedmepackages.storage.CacheLedger;
import dev.dalreto.feedmepackages.storage.CacheRecord;

import io.netty.buffer.ByteBuf;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.Consumer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * The logistics panel's traffic: the client opens a view on the cache cells of its container
 * screen, the server answers with snapshots whenever they change, and the panel's actions,
 * settings, return address and recipe fills go the other way.
 */
public final class PanelPackets {
	private PanelPackets() {}

	/** A server view of one player's open panel. */
	private static final class View {
		/**
		 * The client's screen id. An Open naming a different window resets the session and the
		 * acknowledgement.
		 */
		UUID window;
		/**
		 * Server-chosen id that actions and settings must quote. It is replaced when the window or
		 * the shown cache changes, so messages aimed at the old cells come back STALE.
		 */
		UUID session;
		/**
		 * Id of the cache last shown. It is null until tick first finds a cache, which lets the
		 * first cache be adopted without a new session.
		 */
		UUID cache;
		/**
		 * The requested start slot and column count, together with columnLimit.
		 * CacheViewport.first turns them into the real start when a snapshot is built.
		 */
		int firstSlot;
		int columnLimit;
		/**
		 * Sequence of the last settings message of this session; accepted below records whether
		 * that message was applied. Both are echoed in every snapshot.
		 */
		int acknowledged;
		boolean accepted;
		/**
		 * Last snapshot sent. open clears it, so the next tick sends a snapshot even when nothing
		 * changed.
		 */
		Snapshot sent;
		Materials materials;
	}

	/**
	 * Weak keys let an entry go once its player object is unreachable, even if forget is never
	 * called. WeakHashMap is not synchronized, so every caller must be on one thread.
	 */
	private static final Map<ServerPlayer, View> VIEWS = new WeakHashMap<>();
	/**
	 * Last Materials sent per player. It is kept apart from VIEWS because materials are tracked
	 * even when no panel is open.
	 */
	private static final Map<ServerPlayer, Materials> MATERIALS = new WeakHashMap<>();

	/**
	 * No-op defaults, so a server message that arrives before the client installs a receiver is
	 * dropped instead of failing.
	 */
	private static Consumer<Snapshot> snapshots = message -> {};
	private static Consumer<ActionResult> results = message -> {};
	private static Consumer<FinalSettingsReceipt> receipts = message -> {};
	private static Consumer<FillResult> fills = message -> {};
	private static Consumer<Cursor> cursors = message -> {};
	private static Consumer<Materials> materials = message -> {};

	/**
	 * Each setter replaces the single receiver of its kind, and requireNonNull refuses null.
	 */
	public static void receiveSnapshots(Consumer<Snapshot> receiver) { snapshots = Objects.requireNonNull(receiver); }
	public static void receiveResults(Consumer<ActionResult> receiver) { results = Objects.requireNonNull(receiver); }
	public static void receiveReceipts(Consumer<FinalSettingsReceipt> receiver) { receipts = Objects.requireNonNull(receiver); }
	public static void receiveFills(Consumer<FillResult> receiver) { fills = Objects.requireNonNull(receiver); }
	public static void receiveCursor(Consumer<Cursor> receiver) { cursors = Objects.requireNonNull(receiver); }
	public static void receiveMaterials(Consumer<Materials> receiver) { materials = Objects.requireNonNull(receiver); }

	// Wire helpers shared by the mod's payloads. Decoders throw IllegalArgumentException.

	/** Writes a string whose limit counts UTF-8 bytes: a VarInt length, then the bytes. */
	public static void text(FriendlyByteBuf b, String value, int maxBytes) {
		// The limit applies to the encoded bytes, not to chars. For example, 400 characters that
		// take 3 bytes each make 1200 bytes, which a 1024 limit refuses.
		byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
		if (bytes.length > maxBytes) throw new IllegalArgumentException("Text exceeds " + maxBytes + " bytes");
		b.writeVarInt(bytes.length);
		b.writeBytes(bytes);
	}

	public static String text(FriendlyByteBuf b, int maxBytes) {
		int length = b.readVarInt();
		// The length is checked against both the limit and the bytes left before the array is
		// allocated, so a huge VarInt cannot force a large allocation.
		if (length < 0 || length > maxBytes || length > b.readableBytes()) throw new IllegalArgumentException("Invalid text length");
		byte[] bytes = new byte[length];
		b.readBytes(bytes);
		try {
			// The strict decoder throws on malformed bytes instead of substituting replacement
			// characters, so a bad payload is refused rather than altered.
			return StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
				.onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(bytes)).toString();
		} catch (CharacterCodingException malformed) {
			throw new IllegalArgumentException("Malformed text", malformed);
		}
	}

	/** Refuses a buffer larger than the payload can be, before any field is decoded. */
	public static void bound(ByteBuf b, int maxBytes) {
		// It measures readable bytes, so it only bounds the whole payload when called before any
		// field is read.
		if (b.readableBytes() > maxBytes) throw new IllegalArgumentException("Oversized payload");
	}

	/** Reads a VarInt count, bounding allocation from untrusted counts. */
	public static int size(FriendlyByteBuf b, int max) {
		int count = b.readVarInt();
		// Negative counts, which a VarInt can carry, are refused as well. For example, a max of 9
		// refuses 10 before any loop allocates.
		if (count < 0 || count > max) throw new IllegalArgumentException("Invalid count");
		return count;
	}

	/** Every byte of a payload must be consumed. */
	public static void end(ByteBuf b) {
		if (b.isReadable()) throw new IllegalArgumentException("Trailing payload bytes");
	}

	private static void uuid(FriendlyByteBuf b, UUID value) {
		// A presence flag is written first, so null survives the trip as null.
		b.writeBoolean(value != null);
		if (value != null) b.writeUUID(value);
	}

	private static UUID uuid(FriendlyByteBuf b) {
		return b.readBoolean() ? b.readUUID() : null;
	}

	private static void settings(FriendlyByteBuf b, CellSettings s) {
		// Five ints in a fixed order. The reader passes them to the constructor in the same order,
		// which Java evaluates left to right, so both sides must change together.
		b.writeInt(s.lower());
		b.writeInt(s.upper());
		b.writeInt(s.batch());
		b.writeInt(s.pendingLimit());
		b.writeInt(s.returnBatch());
	}

	private static CellSettings settings(FriendlyByteBuf b) {
		return new CellSettings(b.readInt(), b.readInt(), b.readInt(), b.readInt(), b.readInt());
	}

	private static void stack(RegistryFriendlyByteBuf b, ItemStack stack) {
		// saveOptional gives an empty tag for an empty stack, and parseOptional maps that back to
		// an empty stack, so an empty cursor survives the trip.
		b.writeNbt((CompoundTag) stack.saveOptional(b.registryAccess()));
	}

	private static ItemStack stack(RegistryFriendlyByteBuf b) {
		return ItemStack.parseOptional(b.registryAccess(), b.readNbt());
	}

	/**
	 * Enum constants travel as ordinals, so both sides must share the constant order. The index is
	 * range-checked before it is used.
	 */
	private static <E extends Enum<E>> E ordinal(FriendlyByteBuf b, E[] values) {
		int index = b.readVarInt();
		if (index < 0 || index >= values.length) throw new IllegalArgumentException("Invalid constant");
		return values[index];
	}

	private static ResourceLocation id(String path) {
		return ResourceLocation.fromNamespaceAndPath("create_feed_me_packages", path);
	}

	// Payloads, client to server.

	/** Opens or scrolls the panel of a container screen; a new window starts a new session. */
	public record Open(UUID window, int firstSlot, int columnLimit) implements CustomPacketPayload {
		public static final Type<Open> TYPE = new Type<>(id("panel_open"));
		public static final StreamCodec<RegistryFriendlyByteBuf, Open> CODEC = StreamCodec.of((b, m) -> {
			b.writeUUID(m.window);
			b.writeVarInt(m.firstSlot);
			b.writeVarInt(m.columnLimit);
		}, b -> {
			// Two UUIDs take 32 bytes and two VarInts take at most 10, which makes 42 at most. A
			// bound of 32 therefore refuses an Open whose VarInts together take more than 16
			// bytes.
			bound(b, 32);
			var message = new Open(b.readUUID(), b.readVarInt(), b.readVarInt());
			end(b);
			return message;
		});

		/**
		 * The compact constructor also runs inside the decoder, so an out-of-range field makes the
		 * packet fail there. columnLimit must be from 1 to CacheViewport.COLUMNS.
		 */
		public Open {
			if (window == null || firstSlot < 0 || columnLimit < 1 || columnLimit > CacheViewport.COLUMNS)
				throw new IllegalArgumentException("Invalid panel view");
		}

		@Override public Type<Open> type() { return TYPE; }
	}

	public record Close(UUID window) implements CustomPacketPayload {
		public static final Type<Close> TYPE = new Type<>(id("panel_close"));
		public static final StreamCodec<RegistryFriendlyByteBuf, Close> CODEC = StreamCodec.of((b, m) -> b.writeUUID(m.window), b -> {
			// Exactly one UUID, which is 16 bytes.
			bound(b, 16);
			var message = new Close(b.readUUID());
			end(b);
			return message;
		});

		@Override public Type<Close> type() { return TYPE; }
	}

	/** A cell action; carried is the cursor as the client sees it. */
	public record Act(UUID window, int sequence, CacheActions.Intent intent, ItemStack carried, boolean creative)
		implements CustomPacketPayload {
		public static final Type<Act> TYPE = new Type<>(id("panel_act"));
		public static final StreamCodec<RegistryFriendlyByteBuf, Act> CODEC = StreamCodec.of((b, m) -> {
			b.writeUUID(m.window);
			b.writeVarInt(m.sequence);
			// The intent is written as action ordinal, slot, template, two ints and session. The
			// decoder reads them back in that order.
			b.writeVarInt(m.intent.action().ordinal());
			b.writeVarInt(m.intent.slot());
			text(b, m.intent.template(), 1024);
			b.writeInt(m.intent.first());
			b.writeInt(m.intent.second());
			b.writeUUID(m.intent.session());
			stack(b, m.carried);
			b.writeBoolean(m.creative);
		}, b -> {
			// 64 KiB leaves room for the NBT of the carried stack, whose size is open.
			bound(b, 1 << 16);
			var window = b.readUUID();
			int sequence = b.readVarInt();
			// The constructor arguments are evaluated left to right, so the reads match the
			// writer's order.
			var intent = new CacheActions.Intent(ordinal(b, CacheActions.Action.values()), b.readVarInt(), text(b, 1024),
				b.readInt(), b.readInt(), b.readUUID());
			var message = new Act(window, sequence, intent, stack(b), b.readBoolean());
			end(b);
			return message;
		});

		public Act {
			if (window == null || sequence < 1 || intent.session() == null) throw new IllegalArgumentException("Invalid panel action");
			// The cursor stack is copied, so later changes to the caller's stack do not reach the
			// message.
			carried = carried.copy();
		}

		@Override public Type<Act> type() { return TYPE; }
	}

	/** The settings of one cell from its control box; the filter and revision name the cell as the box saw it. */
	public record Settings(UUID window, UUID session, int sequence, int slot, String filter, long filterRevision,
		CellSettings settings) implements CustomPacketPayload {
		public static final Type<Settings> TYPE = new Type<>(id("panel_settings"));
		public static final StreamCodec<RegistryFriendlyByteBuf, Settings> CODEC = StreamCodec.of((b, m) -> m.write(b), b -> {
			// The fields add up to at most 32 (two UUIDs) + 10 (two VarInts) + 1026 (filter and
			// its length) + 8 (revision) + 20 (five ints) = 1096 bytes, under 1200.
			bound(b, 1200);
			var message = read(b);
			end(b);
			return message;
		});

		public Settings {
			if (window == null || session == null || sequence < 1 || slot < 0 || filter == null)
				throw new IllegalArgumentException("Invalid cell settings");
		}

		/**
		 * write and read are shared with FinalSettings, so both payloads keep one layout and the
		 * same constructor checks.
		 */
		private void write(RegistryFriendlyByteBuf b) {
			b.writeUUID(window);
			b.writeUUID(session);
			b.writeVarInt(sequence);
			b.writeVarInt(slot);
			text(b, filter, 1024);
			b.writeLong(filterRevision);
			PanelPackets.settings(b, settings);
		}

		private static Settings read(RegistryFriendlyByteBuf b) {
			return new Settings(b.readUUID(), b.readUUID(), b.readVarInt(), b.readVarInt(), text(b, 1024), b.readLong(),
				PanelPackets.settings(b));
		}

		@Override public Type<Settings> type() { return TYPE; }
	}

	/** Unsent settings of a closing screen; the server answers with a receipt. */
	public record FinalSettings(Settings settings) implements CustomPacketPayload {
		public static final Type<FinalSettings> TYPE = new Type<>(id("panel_final_settings"));
		public static final StreamCodec<RegistryFriendlyByteBuf, FinalSettings> CODEC = StreamCodec.of(
			(b, m) -> m.settings.write(b), b -> {
				bound(b, 1200);
				// Same bound and layout as Settings. The inner Settings constructor still refuses
				// a null session or filter.
				var message = new FinalSettings(Settings.read(b));
				end(b);
				return message;
			});

		@Override public Type<FinalSettings> type() { return TYPE; }
	}

	public record Address(UUID window, UUID session, String address) implements CustomPacketPayload {
		public static final Type<Address> TYPE = new Type<>(id("panel_address"));
		public static final StreamCodec<RegistryFriendlyByteBuf, Address> CODEC = StreamCodec.of((b, m) -> {
			b.writeUUID(m.window);
			b.writeUUID(m.session);
			text(b, m.address, ReturnAddress.MAX_BYTES);
		}, b -> {
			// After the two 16-byte UUIDs, 420 leaves 388 bytes for the address and its length, so
			// this bound has to agree with ReturnAddress.MAX_BYTES.
			bound(b, 420);
			var message = new Address(b.readUUID(), b.readUUID(), text(b, ReturnAddress.MAX_BYTES));
			end(b);
			return message;
		});

		@Override public Type<Address> type() { return TYPE; }
	}

	/** Drops the fluid hold of a session when the panel lets go of it. */
	public record Release(UUID session, int sequence) implements CustomPacketPayload {
		public static final Type<Release> TYPE = new Type<>(id("panel_release"));
		public static final StreamCodec<RegistryFriendlyByteBuf, Release> CODEC = StreamCodec.of((b, m) -> {
			b.writeUUID(m.session);
			b.writeVarInt(m.sequence);
		}, b -> {
			// A 16-byte UUID plus a VarInt of at most 5 bytes is 21.
			bound(b, 24);
			var message = new Release(b.readUUID(), b.readVarInt());
			end(b);
			return message;
		});

		@Override public Type<Release> type() { return TYPE; }
	}

	/** A cache-backed fill of the open crafting grid. */
	public record Fill(UUID window, ResourceLocation recipe, boolean maximum) implements CustomPacketPayload {
		public static final Type<Fill> TYPE = new Type<>(id("panel_fill"));
		public static final StreamCodec<RegistryFriendlyByteBuf, Fill> CODEC = StreamCodec.of((b, m) -> {
			b.writeUUID(m.window);
			text(b, m.recipe.toString(), 512);
			b.writeBoolean(m.maximum);
		}, b -> {
			// A 16-byte UUID, an id of up to 512 bytes with its 2-byte length, and one boolean
			// make at most 531.
			bound(b, 540);
			var window = b.readUUID();
			// tryParse returns null for a malformed id, and that null is turned into the same
			// exception the other decoders throw.
			var recipe = ResourceLocation.tryParse(text(b, 512));
			if (recipe == null) throw new IllegalArgumentException("Invalid recipe id");
			var message = new Fill(window, recipe, b.readBoolean());
			end(b);
			return message;
		});

		@Override public Type<Fill> type() { return TYPE; }
	}

	// Payloads, server to client.

	/** One cell as the panel shows it; template is the encoded filter, empty for none. */
	public record CellView(String template, long filterRevision, boolean fluid, int amount, int capacity, int pending,
		CellSettings settings, boolean readOnly, LogisticsSignal signal) {
		/**
		 * Read back by read in the same order. The signal travels as its sequence long followed by
		 * its kind ordinal.
		 */
		private void write(RegistryFriendlyByteBuf b) {
			text(b, template, 1024);
			b.writeLong(filterRevision);
			b.writeBoolean(fluid);
			b.writeVarInt(amount);
			b.writeVarInt(capacity);
			b.writeVarInt(pending);
			PanelPackets.settings(b, settings);
			b.writeBoolean(readOnly);
			b.writeLong(signal.sequence());
			b.writeVarInt(signal.kind().ordinal());
		}

		private static CellView read(RegistryFriendlyByteBuf b) {
			return new CellView(text(b, 1024), b.readLong(), b.readBoolean(), b.readVarInt(), b.readVarInt(), b.readVarInt(),
				PanelPackets.settings(b), b.readBoolean(), new LogisticsSignal(b.readLong(), ordinal(b, LogisticsSignal.Kind.values())));
		}
	}

	/**
	 * The visible window of cells, from firstSlot for at most SIZE cells, with the settings the
	 * server last acknowledged, the fluid hold of the session, and whether a shown maid's pickups
	 * go into her cache (null when the cache is not a maid's).
	 */
	public record Snapshot(UUID window, UUID session, int firstSlot, int columnLimit, int totalSlots, List<CellView> cells,
		String address, int acknowledged, boolean accepted, FluidActions.Preview hold, Boolean maidPickup) implements CustomPacketPayload {
		public static final Type<Snapshot> TYPE = new Type<>(id("panel_snapshot"));
		public static final StreamCodec<RegistryFriendlyByteBuf, Snapshot> CODEC = StreamCodec.of((b, m) -> {
			b.writeUUID(m.window);
			b.writeUUID(m.session);
			b.writeVarInt(m.firstSlot);
			b.writeVarInt(m.columnLimit);
			b.writeVarInt(m.totalSlots);
			b.writeVarInt(m.cells.size());
			m.cells.forEach(cell -> cell.write(b));
			text(b, m.address, ReturnAddress.MAX_BYTES);
			b.writeVarInt(m.acknowledged);
			b.writeBoolean(m.accepted);
			// The slot is sent plus one and the reader subtracts one again. For example, -1
			// travels as 0 in a single byte instead of as a five-byte negative VarInt.
			b.writeVarInt(m.hold.slot() + 1);
			text(b, m.hold.template(), 1024);
			b.writeVarInt(m.hold.amount());
			b.writeVarInt(m.hold.sequence());
			// The Boolean has three states: a presence flag is written first, then the value, and
			// the reader turns an absent value back into null.
			b.writeBoolean(m.maidPickup != null);
			if (m.maidPickup != null) b.writeBoolean(m.maidPickup);
		}, b -> {
			var window = b.readUUID();
			var session = b.readUUID();
			int first = b.readVarInt();
			int columns = b.readVarInt();
			int total = b.readVarInt();
			// The cell count is capped at CacheViewport.SIZE before any cell is read.
			int count = size(b, CacheViewport.SIZE);
			var cells = new ArrayList<CellView>();
			for (int i = 0; i < count; i++) cells.add(CellView.read(b));
			// The arguments are evaluated left to right, so address, acknowledged, accepted, the
			// four hold fields and the maid flag are read in the writer's order.
			var message = new Snapshot(window, session, first, columns, total, cells, text(b, ReturnAddress.MAX_BYTES), b.readVarInt(), b.readBoolean(),
				new FluidActions.Preview(b.readVarInt() - 1, text(b, 1024), b.readVarInt(), b.readVarInt()),
				b.readBoolean() ? b.readBoolean() : null);
			end(b);
			return message;
		});

		public Snapshot {
			// List.copyOf makes the cells immutable and refuses null entries. Record equals
			// compares each component, so tick compares the cells list by content.
			cells = List.copyOf(cells);
		}

		@Override public Type<Snapshot> type() { return TYPE; }
	}

	public record ActionResult(UUID window, int sequence, CacheActions.Result result) implements CustomPacketPayload {
		public static final Type<ActionResult> TYPE = new Type<>(id("panel_action_result"));
		public static final StreamCodec<RegistryFriendlyByteBuf, ActionResult> CODEC = StreamCodec.of((b, m) -> {
			b.writeUUID(m.window);
			b.writeVarInt(m.sequence);
			b.writeVarInt(m.result.ordinal());
		}, b -> {
			// A 16-byte UUID plus two VarInts of at most 5 bytes each is 26.
			bound(b, 32);
			var message = new ActionResult(b.readUUID(), b.readVarInt(), ordinal(b, CacheActions.Result.values()));
			end(b);
			return message;
		});

		@Override public Type<ActionResult> type() { return TYPE; }
	}

	public record FinalSettingsReceipt(UUID window, UUID session, int sequence, CacheActions.Result result)
		implements CustomPacketPayload {
		public static final Type<FinalSettingsReceipt> TYPE = new Type<>(id("panel_final_receipt"));
		public static final StreamCodec<RegistryFriendlyByteBuf, FinalSettingsReceipt> CODEC = StreamCodec.of((b, m) -> {
			b.writeUUID(m.window);
			b.writeUUID(m.session);
			b.writeVarInt(m.sequence);
			b.writeVarInt(m.result.ordinal());
		}, b -> {
			// Two UUIDs (32 bytes) plus two VarInts make at most 42.
			bound(b, 48);
			var message = new FinalSettingsReceipt(b.readUUID(), b.readUUID(), b.readVarInt(), ordinal(b, CacheActions.Result.values()));
			end(b);
			return message;
		});

		@Override public Type<FinalSettingsReceipt> type() { return TYPE; }
	}

	public record FillResult(UUID window, CraftingService.Result result) implements CustomPacketPayload {
		public static final Type<FillResult> TYPE = new Type<>(id("panel_fill_result"));
		public static final StreamCodec<RegistryFriendlyByteBuf, FillResult> CODEC = StreamCodec.of((b, m) -> {
			b.writeUUID(m.window);
			b.writeVarInt(m.result.ordinal());
		}, b -> {
			// A 16-byte UUID plus an ordinal VarInt is at most 21.
			bound(b, 24);
			var message = new FillResult(b.readUUID(), ordinal(b, CraftingService.Result.values()));
			end(b);
			return message;
		});

		@Override public Type<FillResult> type() { return TYPE; }
	}

	/** The cursor a creative player's action left; in creative the client owns its cursor. */
	public record Cursor(UUID session, int sequence, ItemStack stack) implements CustomPacketPayload {
		public static final Type<Cursor> TYPE = new Type<>(id("panel_cursor"));
		public static final StreamCodec<RegistryFriendlyByteBuf, Cursor> CODEC = StreamCodec.of((b, m) -> {
			b.writeUUID(m.session);
			b.writeVarInt(m.sequence);
			PanelPackets.stack(b, m.stack);
		}, b -> {
			// As in Act, the stack's NBT decides the size, so the bound is 64 KiB.
			bound(b, 1 << 16);
			var message = new Cursor(b.readUUID(), b.readVarInt(), PanelPackets.stack(b));
			end(b);
			return message;
		});

		public Cursor {
			// The stack is copied, so the message does not follow later changes to the caller's
			// stack.
			stack = stack.copy();
		}

		@Override public Type<Cursor> type() { return TYPE; }
	}

	/**
	 * The client's view of the player's own cache: whether access is active, its id, whether the
	 * cache may feed crafting, one stack per stored material with its free amount, and the units
	 * of each crafting grid slot that a fill supplied from the cache.
	 */
	public record Materials(boolean active, UUID cache, boolean crafting, List<ItemStack> stacks, int menu,
		List<Integer> supplied) implements CustomPacketPayload {
		public static final Type<Materials> TYPE = new Type<>(id("panel_materials"));
		public static final StreamCodec<RegistryFriendlyByteBuf, Materials> CODEC = StreamCodec.of((b, m) -> {
			b.writeBoolean(m.active);
			uuid(b, m.cache);
			b.writeBoolean(m.crafting);
			b.writeVarInt(m.stacks.size());
			for (var stack : m.stacks) {
				// Each stack goes out with a count of 1, and the real free amount follows as a
				// VarInt. This way a count larger than an encoded stack may hold still travels.
				stack(b, stack.copyWithCount(1));
				b.writeVarInt(stack.getCount());
			}
			b.writeVarInt(m.menu);
			b.writeVarInt(m.supplied.size());
			m.supplied.forEach(b::writeVarInt);
		}, b -> {
			boolean active = b.readBoolean();
			var cache = uuid(b);
			boolean crafting = b.readBoolean();
			// Up to 4096 materials and 9 grid slots are accepted. Larger counts are refused before
			// the lists grow.
			int count = size(b, 4096);
			var stacks = new ArrayList<ItemStack>();
			for (int i = 0; i < count; i++) {
				var stack = stack(b);
				stacks.add(stack.copyWithCount(b.readVarInt()));
			}
			int menu = b.readVarInt();
			int slots = size(b, 9);
			var supplied = new ArrayList<Integer>();
			for (int i = 0; i < slots; i++) supplied.add(b.readVarInt());
			var message = new Materials(active, cache, crafting, stacks, menu, supplied);
			end(b);
			return message;
		});

		public Materials {
			// Each stack is copied and both lists are made immutable, so the message does not
			// follow later changes to the caller's data.
			stacks = stacks.stream().map(ItemStack::copy).toList();
			supplied = List.copyOf(supplied);
		}

		/** Equal content, since stacks compare by identity. */
		boolean same(Materials other) {
			// A null previous message never counts as the same, so the first tick always sends.
			// ItemStack.matches also compares counts, so a change in a free amount alone makes the
			// messages differ.
			if (other == null || active != other.active || crafting != other.crafting || menu != other.menu
				|| !Objects.equals(cache, other.cache) || !supplied.equals(other.supplied) || stacks.size() != other.stacks.size()) return false;
			for (int i = 0; i < stacks.size(); i++) if (!ItemStack.matches(stacks.get(i), other.stacks.get(i))) return false;
			return true;
		}

		@Override public Type<Materials> type() { return TYPE; }
	}

	public static void register(RegisterPayloadHandlersEvent event) {
		// Client and server register this channel under the same version string, "panel-1".
		PayloadRegistrar registrar = event.registrar("panel-1");
		// Each server handler acts only when the sender is a ServerPlayer and otherwise does
		// nothing.
		registrar.playToServer(Open.TYPE, Open.CODEC, (message, context) -> {
			if (context.player() instanceof ServerPlayer player) open(player, message);
		});
		registrar.playToServer(Close.TYPE, Close.CODEC, (message, context) -> {
			if (context.player() instanceof ServerPlayer player) close(player, message.window());
		});
		registrar.playToServer(Act.TYPE, Act.CODEC, (message, context) -> {
			if (context.player() instanceof ServerPlayer player) act(player, message);
		});
		registrar.playToServer(Settings.TYPE, Settings.CODEC, (message, context) -> {
			if (context.player() instanceof ServerPlayer player) settings(player, message);
		});
		registrar.playToServer(FinalSettings.TYPE, FinalSettings.CODEC, (message, context) -> {
			if (!(context.player() instanceof ServerPlayer player)) return;
			var settings = message.settings();
			// settings runs before the receipt is built, so the receipt carries its result. A
			// receipt is sent even when the result is STALE.
			PacketDistributor.sendToPlayer(player, new FinalSettingsReceipt(settings.window(), settings.session(),
				settings.sequence(), settings(player, settings)));
		});
		registrar.playToServer(Address.TYPE, Address.CODEC, (message, context) -> {
			if (context.player() instanceof ServerPlayer player) address(player, message);
		});
		registrar.playToServer(Release.TYPE, Release.CODEC, (message, context) -> {
			// Release is not checked against the View. Judging the session and sequence is left to
			// FluidActions.
			if (context.player() instanceof ServerPlayer player) FluidActions.release(player, message.session(), message.sequence());
		});
		registrar.playToServer(Fill.TYPE, Fill.CODEC, (message, context) -> {
			if (context.player() instanceof ServerPlayer player) {
				// The fill result is sent before tick, so the client gets the outcome before the
				// materials that follow from it.
				PacketDistributor.sendToPlayer(player, new FillResult(message.window(),
					CraftingService.fill(player, message.recipe(), message.maximum())));
				tick(player);
			}
		});
		// Each client handler forwards to whichever receiver is installed when the message
		// arrives.
		registrar.playToClient(Snapshot.TYPE, Snapshot.CODEC, (message, context) -> snapshots.accept(message));
		registrar.playToClient(ActionResult.TYPE, ActionResult.CODEC, (message, context) -> results.accept(message));
		registrar.playToClient(FinalSettingsReceipt.TYPE, FinalSettingsReceipt.CODEC, (message, context) -> receipts.accept(message));
		registrar.playToClient(FillResult.TYPE, FillResult.CODEC, (message, context) -> fills.accept(message));
		registrar.playToClient(Cursor.TYPE, Cursor.CODEC, (message, context) -> cursors.accept(message));
		registrar.playToClient(Materials.TYPE, Materials.CODEC, (message, context) -> materials.accept(message));
	}

	/**
	 * Sends the cursor a creative action left behind. The Cursor constructor copies the stack.
	 */
	public static void cursor(ServerPlayer player, ItemStack stack, UUID session, int sequence) {
		PacketDistributor.sendToPlayer(player, new Cursor(session, sequence, stack));
	}

	private static void open(ServerPlayer player, Open message) {
		// A player's first Open creates the View. A window id that differs from the stored one
		// issues a new session, forgets the cache and clears the acknowledgement, and accepted
		// starts out true.
		var view = VIEWS.computeIfAbsent(player, ignored -> new View());
		if (!message.window().equals(view.window)) {
			view.window = message.window();
			view.session = UUID.randomUUID();
			view.cache = null;
			view.acknowledged = 0;
			view.accepted = true;
		}
		// The scroll position and column count are taken from every Open, even within the same
		// window.
		view.firstSlot = message.firstSlot();
		view.columnLimit = message.columnLimit();
		// Clearing sent makes the tick below send a snapshot even when nothing changed, so every
		// Open gets an answer.
		view.sent = null;
		tick(player);
	}

	private static void close(ServerPlayer player, UUID window) {
		var view = VIEWS.get(player);
		// A Close for any other window is ignored, so a late close of an old screen does not drop
		// the panel of a newer one. A matching Close also cancels the player's fluid action.
		if (view != null && window.equals(view.window)) {
			VIEWS.remove(player);
			FluidActions.cancel(player);
		}
	}

	/** An action of another window or session is stale; every action is answered. */
	private static void act(ServerPlayer player, Act message) {
		var view = VIEWS.get(player);
		// The action is STALE when there is no view, the window differs, or the intent's session
		// is not the current one. A stale action is not executed, but a result is still sent under
		// the message's own window and sequence.
		CacheActions.Result result = view == null || !message.window().equals(view.window)
			|| !message.intent().session().equals(view.session) ? CacheActions.Result.STALE
			: CacheActions.execute(player, message.intent(), message.carried(), message.creative(), message.sequence());
		PacketDistributor.sendToPlayer(player, new ActionResult(message.window(), message.sequence(), result));
		// The tick after the answer pushes whatever the action changed in the cells or in the
		// materials.
		tick(player);
	}

	private static CacheActions.Result settings(ServerPlayer player, Settings message) {
		var view = VIEWS.get(player);
		// Only the session is compared. A session value is issued for one window, so a matching
		// session also means the right window.
		var result = view == null || !message.session().equals(view.session) ? CacheActions.Result.STALE
			: CacheActions.settings(player, message.slot(), message.filter(), message.filterRevision(), message.settings());
		// Every message of the current session, whether applied or refused, updates acknowledged
		// and accepted. The next snapshot then tells the client which sequence the server saw and
		// whether it took.
		if (view != null && message.session().equals(view.session)) {
			view.acknowledged = message.sequence();
			view.accepted = result == CacheActions.Result.OK;
		}
		tick(player);
		return result;
	}

	private static void address(ServerPlayer player, Address message) {
		var view = VIEWS.get(player);
		var access = PanelAccess.resolve(player);
		// Nothing is sent back. An address for another session, or from a player whose access is
		// not active, is dropped without a tick.
		if (view == null || !message.session().equals(view.session) || !access.active()) return;
		try {
			// The address is stored on the cache PanelAccess resolves, which is the same cache
			// that tick shows in the snapshot.
			CacheLedger.get(player.getServer()).setReturnAddress(access.handle().cacheId(), message.address());
		} catch (IllegalArgumentException invalid) {
			// An address the ledger refuses leaves the old one.
		}
		tick(player);
	}

	/** Sends the panel snapshot and the client's materials when they changed. */
	public static void tick(ServerPlayer player) {
		// Materials use AccessGate's cache, while the snapshot below uses PanelAccess's cache, and
		// the two can differ.
		var access = AccessGate.resolve(player);
		var ledger = CacheLedger.get(player.getServer());
		var record = access.active() ? ledger.find(access.handle().cacheId()) : null;
		var menu = player.containerMenu;
		// With no active record the message still carries active false, a null id and empty
		// stacks. A change to that state is sent once, so the client clears its view.
		var current = new Materials(record != null, record == null ? null : record.state().id(),
			record != null && CraftingService.enabled(player), record == null ? List.of() : stock(record, access.handle().cacheId(), player),
			menu.containerId, supplied(player));
		// Sending only on a change makes tick cheap to call after every handler. For example, two
		// ticks with the same stock and grid send one Materials.
		if (!current.same(MATERIALS.get(player))) {
			MATERIALS.put(player, current);
			PacketDistributor.sendToPlayer(player, current);
		}
		var view = VIEWS.get(player);
		if (view == null) return;
		// The panel shows the cache of the open menu: an owned maid's, or the player's own.
		var shown = PanelAccess.resolve(player);
		record = shown.active() ? ledger.find(shown.handle().cacheId()) : null;
		// When no cache is shown, the view is kept but nothing is sent.
		if (record == null) return;
		// While view.cache is still null the first cache is adopted, and the session open issued
		// is kept.
		if (!record.state().id().equals(view.cache)) {
			// Another cache means other cells, so the session starts over.
			if (view.cache != null) view.session = UUID.randomUUID();
			view.cache = record.state().id();
		}
		var snapshot = snapshot(player, view, record, ledger);
		// Record equals compares every field, so a change in any cell, the address, the
		// acknowledgement or the hold sends a new snapshot.
		if (!snapshot.equals(view.sent)) {
			view.sent = snapshot;
			PacketDistributor.sendToPlayer(player, snapshot);
		}
	}

	/**
	 * Drops both per-player entries, so the next tick sends fresh materials and no snapshot goes
	 * out until the client opens the panel again.
	 */
	public static void forget(ServerPlayer player) {
		VIEWS.remove(player);
		MATERIALS.remove(player);
	}

	private static List<ItemStack> stock(CacheRecord record, UUID cache, ServerPlayer player) {
		var stacks = new ArrayList<ItemStack>();
		var cells = record.state().cells();
		for (int slot = 0; slot < cells.size(); slot++) {
			var cell = cells.get(slot);
			// The free amount is the stored amount less what crafting has reserved from that slot.
			// For example, 64 stored with 10 reserved shows 54, and a fully reserved or unfiltered
			// cell is skipped.
			int free = cell.amount() - CraftingReservations.reservedCache(cache, slot, null);
			if (cell.filter() == null || free <= 0) continue;
			try {
				// One stack is added per cell, so two cells with the same filter give two entries.
				stacks.add(cell.filter().stack(player.registryAccess(), 1).copyWithCount(free));
			} catch (IllegalArgumentException unreadable) {
				// A filter that no longer decodes shows nothing.
			}
		}
		return stacks;
	}

	private static List<Integer> supplied(ServerPlayer player) {
		var menu = player.containerMenu;
		// A menu that CraftingService does not support gives an empty list.
		if (!CraftingService.supported(menu)) return List.of();
		var counts = CraftingReservations.supplied(player, menu);
		var grid = CraftingService.grid(menu);
		var result = new ArrayList<Integer>();
		// There is one entry per grid slot, in order, with 0 where the fill supplied nothing. For
		// example, a nine-slot grid with 2 units supplied to slot 4 gives [0,0,0,0,2,0,0,0,0].
		for (int slot = 0; slot < grid.getContainerSize(); slot++) result.add(counts.getOrDefault(slot, 0));
		return result;
	}

	private static Snapshot snapshot(ServerPlayer player, View view, CacheRecord record,
		CacheLedger ledger) {
		int total = record.state().cells().size();
		// first is what CacheViewport.first makes of the requested start for this total and column
		// count. The snapshot reports that value, not the request.
		int first = CacheViewport.first(total, view.firstSlot, view.columnLimit);
		var cells = new ArrayList<CellView>();
		for (int slot = first; slot < Math.min(total, first + CacheViewport.SIZE); slot++) {
			var item = record.state().cells().get(slot);
			// Item and fluid cells share slot indices. A slot with a fluid filter is shown as its
			// fluid cell; otherwise it is shown as the item cell, even when that cell is empty.
			var fluid = record.fluids().state().cells().get(slot);
			boolean isFluid = fluid.filter() != null;
			var cell = isFluid ? fluid : item;
			var state = isFluid ? record.fluids().state() : record.state();
			// Pending sums the remaining amounts of the orders that match the cell's filter at its
			// current revision, so orders placed under an older revision are left out.
			int pending = state.orders().values().stream()
				.filter(order -> order.variant().equals(cell.filter()) && order.filterRevision() == cell.filterRevision())
				.mapToInt(order -> order.remaining()).sum();
			// With no filter, the template is empty and the capacity is 0. A slot is read-only
			// when either the item side or the fluid side refuses writes.
			cells.add(new CellView(cell.filter() == null ? "" : isFluid ? fluid.filter().encoded() : item.filter().encoded(),
				cell.filterRevision(), isFluid, cell.amount(), cell.filter() == null ? 0 : state.capacity().items(cell.filter()), pending, cell.settings(),
				!record.state().writable(slot) || !record.fluids().state().writable(slot),
				LogisticsSignals.get(record.state().id(), slot)));
		}
		// maidPickup stays null unless PanelAccess.maid returns a maid, in which case it carries
		// MaidPickup.enabled for her.
		var maid = PanelAccess.maid(player);
		return new Snapshot(view.window, view.session, first, view.columnLimit, total, cells,
			ledger.returnAddress(record.state().id()), view.acknowledged, view.accepted, FluidActions.preview(player),
			maid == null ? null : MaidPickup.enabled(maid));
	}
}
