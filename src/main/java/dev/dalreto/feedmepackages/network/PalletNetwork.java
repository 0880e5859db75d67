/*
 * Carries pallet selections between client and server as custom payloads registered under the
 * version string "pallet-use-4". A client sends a Selection to choose an encoded value for a
 * cache, or a Recall to ask for the current one. The server rate-limits each player, applies or
 * cancels the choice through PalletService, and replies with a Selection that echoes the request's
 * sequence. placed pushes Feed payloads, but only to players whose requests reached allow. Client
 * handlers are set through the two receive methods and do nothing until then.
 */
package dev.dalreto.feedmepackages.network;

import dev.dalreto.feedmepackages.consumption.PalletService;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.Consumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class PalletNetwork {
	private static Consumer<Selection> client = message -> {
	};
	private static Consumer<Feed> feedClient = message -> {
	};
	/**
	 * Latest request sequence per player, recorded even for rate-limited requests. Weak keys let
	 * entries drop once the player object is otherwise unreferenced.
	 */
	private static final Map<ServerPlayer, Integer> SEQUENCES = new WeakHashMap<>();
	/**
	 * Per player, index 0 holds the tick that starts the current window and index 1 holds the
	 * requests counted in it.
	 */
	private static final Map<ServerPlayer, long[]> LIMITS = new WeakHashMap<>();

	private PalletNetwork() {
	}

	public static void receiveOnClient(Consumer<Selection> receiver) {
		client = Objects.requireNonNull(receiver);
	}

	public static void receiveFeedOnClient(Consumer<Feed> receiver) {
		feedClient = Objects.requireNonNull(receiver);
	}

	public static void placed(ServerPlayer player, UUID cache, String encoded, boolean hasNext) {
		// A player with no recorded sequence gets no feed, and the feed reuses the sequence of
		// their latest request.
		Integer sequence = SEQUENCES.get(player);
		if (sequence != null)
			PacketDistributor.sendToPlayer(player, new Feed(new Selection(sequence, cache, encoded), hasNext));
	}

	// Records the latest sequence and allows at most 8 requests per 20-tick window.
	private static boolean allow(ServerPlayer player, int sequence) {
		SEQUENCES.put(player, sequence);
		long[] limit = LIMITS.computeIfAbsent(player, ignored -> new long[] { player.tickCount, 0 });
		// The window restarts after 20 ticks or if tickCount falls below its start. With a start
		// of 100, requests at ticks 100 to 119 share one window and tick 120 opens a new one.
		if (player.tickCount - limit[0] >= 20 || player.tickCount < limit[0]) {
			limit[0] = player.tickCount;
			limit[1] = 0;
		}
		// The counter keeps rising past 8, so the ninth and every later request in the window
		// return false.
		return ++limit[1] <= 8;
	}

	private static void reply(ServerPlayer player, int sequence, UUID cache) {
		PalletService.Choice choice = PalletService.choice(player);
		// The encoded value is sent only when the stored choice is for the requested cache.
		// Otherwise the reply carries an empty string.
		PacketDistributor.sendToPlayer(player, new Selection(sequence, cache,
				choice != null && choice.cache().equals(cache) ? choice.encoded() : ""));
	}

	public static void register(RegisterPayloadHandlersEvent event) {
		PayloadRegistrar registrar = event.registrar("pallet-use-4");
		PalletFluids.register(registrar);
		registrar.playToClient(Feed.TYPE, Feed.CODEC, (message, context) -> feedClient.accept(message));
		registrar.playToServer(Recall.TYPE, Recall.CODEC, (message, context) -> {
			if (context.player() instanceof ServerPlayer player && allow(player, message.sequence))
				reply(player, message.sequence, message.cache);
		});
		registrar.playBidirectional(Selection.TYPE, Selection.CODEC, (message, context) -> {
			// One payload type serves both directions, so the flow decides whether this is a
			// server reply or a client request.
			if (context.flow().isClientbound()) {
				client.accept(message);
				return;
			}
			if (!(context.player() instanceof ServerPlayer player))
				return;
			// A rate-limited or rejected choice cancels any choice held for that cache. The reply
			// is still sent so the client sees the resulting state.
			if (!allow(player, message.sequence) || !PalletService.choose(player, message.cache, message.encoded))
				PalletService.cancelChoice(player, message.cache);
			reply(player, message.sequence, message.cache);
		});
	}

	public record Feed(Selection selection, boolean hasNext) implements CustomPacketPayload {
		public static final Type<Feed> TYPE = new Type<>(
				ResourceLocation.fromNamespaceAndPath("create_feed_me_packages", "pallet_feed"));
		public static final StreamCodec<RegistryFriendlyByteBuf, Feed> CODEC = StreamCodec.of((b, m) -> {
			// The decoder reads hasNext before the selection, so both sides must keep this order.
			b.writeBoolean(m.hasNext);
			Selection.CODEC.encode(b, m.selection);
		}, b -> {
			boolean next = b.readBoolean();
			return new Feed(Selection.CODEC.decode(b), next);
		});

		@Override
		public Type<Feed> type() {
			return TYPE;
		}
	}

	public record Selection(int sequence, UUID cache, String encoded) implements CustomPacketPayload {
		public static final Type<Selection> TYPE = new Type<>(
				ResourceLocation.fromNamespaceAndPath("create_feed_me_packages", "pallet_selection"));
		public static final StreamCodec<RegistryFriendlyByteBuf, Selection> CODEC = StreamCodec.of((b, m) -> {
			b.writeVarInt(m.sequence);
			b.writeUUID(m.cache);
			PanelPackets.text(b, m.encoded, 1080);
		}, b -> {
			// The size check runs before any field is read. 1200 bytes leaves room above the
			// 1080-byte text for the varint sequence and the 16-byte UUID.
			if (b.readableBytes() > 1200)
				throw new IllegalArgumentException("Oversized pallet selection");
			Selection message = new Selection(b.readVarInt(), b.readUUID(), PanelPackets.text(b, 1080));
			PanelPackets.end(b);
			return message;
		});

		public Selection {
			Objects.requireNonNull(cache);
			Objects.requireNonNull(encoded);
			// The UTF-8 length is checked against the same 1080 limit the codec uses. A decoded
			// sequence of zero or below throws here.
			if (sequence <= 0 || encoded.getBytes(StandardCharsets.UTF_8).length > 1080)
				throw new IllegalArgumentException("Invalid pallet selection");
		}

		@Override
		public Type<Selection> type() {
			return TYPE;
		}
	}

	public record Recall(int sequence, UUID cache) implements CustomPacketPayload {
		public static final Type<Recall> TYPE = new Type<>(
				ResourceLocation.fromNamespaceAndPath("create_feed_me_packages", "pallet_recall"));
		public static final StreamCodec<RegistryFriendlyByteBuf, Recall> CODEC = StreamCodec.of((b, m) -> {
			b.writeVarInt(m.sequence);
			b.writeUUID(m.cache);
		}, b -> {
			PanelPackets.bound(b, 24);
			Recall message = new Recall(b.readVarInt(), b.readUUID());
			PanelPackets.end(b);
			return message;
		});

		public Recall {
			// Decoding a sequence of zero or below fails here as well.
			if (sequence <= 0 || cache == null)
				throw new IllegalArgumentException("Invalid pallet recall");
		}

		@Override
		public Type<Recall> type() {
			return TYPE;
		}
	}
}
