// Stand-in for NeoForge's payload registry (not served here): every registered payload type, and the one
// connection of this JVM's client to its integrated server. Payloads are really encoded and decoded, and each
// copy sent to a player is kept for tests to read.
package net.neoforged.neoforge.network.registration;

import io.netty.buffer.Unpooled;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.client.Minecraft;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public final class NetworkRegistry {
    /** A registered type; a null handler means it may not travel that way. */
    private record Registration<T extends CustomPacketPayload>(StreamCodec<? super RegistryFriendlyByteBuf, T> codec, String version,
            IPayloadHandler<T> clientHandler, IPayloadHandler<T> serverHandler) {}

    private record Context(Player player, PacketFlow flow) implements IPayloadContext {}

    private static final Map<ResourceLocation, Registration<?>> PAYLOADS = new ConcurrentHashMap<>();
    private static final Map<ServerPlayer, List<CustomPacketPayload>> SENT = new WeakHashMap<>();
    private static volatile ServerPlayer connected;
    /** Replies to a serverbound payload wait for the client to finish what it is doing, as on a real connection. */
    private static final List<CustomPacketPayload> CLIENT_TASKS = new ArrayList<>();
    private static int serving;

    private NetworkRegistry() {}

    /** Two registrations of one id fail, as in NeoForge. */
    static <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
            String version, IPayloadHandler<T> clientHandler, IPayloadHandler<T> serverHandler) {
        // The version is kept but never compared, where NeoForge checks payload versions between
        // client and server when they connect.
        Registration<T> registration = new Registration<>(codec, version, clientHandler, serverHandler);
        if (PAYLOADS.putIfAbsent(type.id(), registration) != null)
            throw new IllegalStateException("Payload " + type.id() + " is already registered");
    }

    // For the host and tests

    /** The client of this JVM now plays as the given server player; clientbound payloads to it are handled. */
    public static void connect(ServerPlayer player) { connected = player; }

    /** The client leaves its server; nothing is handled across any more. */
    public static void disconnect() {
        connected = null;
        synchronized (CLIENT_TASKS) { CLIENT_TASKS.clear(); }
    }

    /** Hands the client the payloads that arrived while it was busy, oldest first. */
    public static void runClientTasks() {
        while (true) {
            CustomPacketPayload next;
            synchronized (CLIENT_TASKS) {
                if (CLIENT_TASKS.isEmpty() || connected == null) return;
                next = CLIENT_TASKS.removeFirst();
            }
            handle(next, new Context(Minecraft.getInstance().player, PacketFlow.CLIENTBOUND));
        }
    }

    /** The server player the client plays as, or null. */
    public static ServerPlayer connected() { return connected; }

    /** The decoded copies sent to the player so far, oldest first. */
    public static synchronized List<CustomPacketPayload> sentTo(ServerPlayer player) { return List.copyOf(SENT.getOrDefault(player, List.of())); }

    public static synchronized void clearSent(ServerPlayer player) { SENT.remove(player); }

    // For PacketDistributor

    /**
     * Encodes, decodes a copy, keeps it, and hands it to the client handler if the player is the connected one; a
     * reply made while the server handles the client's payload waits for runClientTasks.
     */
    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        CustomPacketPayload copy = transfer(payload, PacketFlow.CLIENTBOUND, player);
        synchronized (NetworkRegistry.class) {
            SENT.computeIfAbsent(player, key -> new ArrayList<>()).add(copy);
        }
        // A player who is not the connected one only gets a recorded copy and nothing is handled,
        // where NeoForge would send over that player's own connection.
        if (player != connected) return;
        if (serving > 0) {
            synchronized (CLIENT_TASKS) { CLIENT_TASKS.add(copy); }
        } else {
            handle(copy, new Context(Minecraft.getInstance().player, PacketFlow.CLIENTBOUND));
        }
    }

    /** Encodes, decodes a copy and hands it to the server handler, with the connected player as the sender. */
    public static void sendToServer(CustomPacketPayload payload) {
        ServerPlayer sender = connected;
        if (sender == null) throw new IllegalStateException("Cannot send " + payload.type().id() + " to the server: not connected");
        CustomPacketPayload copy = transfer(payload, PacketFlow.SERVERBOUND, sender);
        serving++;
        try {
            handle(copy, new Context(sender, PacketFlow.SERVERBOUND));
        } finally {
            serving--;
        }
    }

    private static CustomPacketPayload transfer(CustomPacketPayload payload, PacketFlow flow, ServerPlayer player) {
        Registration<?> registration = registration(payload, flow);
        return roundTrip(registration, payload, new RegistryFriendlyByteBuf(Unpooled.buffer(), player.registryAccess()));
    }

    private static Registration<?> registration(CustomPacketPayload payload, PacketFlow flow) {
        Registration<?> registration = PAYLOADS.get(payload.type().id());
        if (registration == null) throw new IllegalStateException("Unknown payload " + payload.type().id());
        if ((flow.isClientbound() ? registration.clientHandler() : registration.serverHandler()) == null)
            throw new IllegalStateException("Payload " + payload.type().id() + " may not be sent " + flow);
        return registration;
    }

    /** Decoding must read every byte written; any failure propagates, as a real connection drops then. */
    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> T roundTrip(Registration<T> registration, CustomPacketPayload payload, RegistryFriendlyByteBuf buffer) {
        try {
            registration.codec().encode(buffer, (T) payload);
            T copy = registration.codec().decode(buffer);
            if (buffer.isReadable())
                throw new IllegalStateException("Payload " + payload.type().id() + " left " + buffer.readableBytes() + " bytes unread");
            return copy;
        } finally {
            buffer.release();
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> void handle(CustomPacketPayload payload, Context context) {
        Registration<T> registration = (Registration<T>) PAYLOADS.get(payload.type().id());
        IPayloadHandler<T> handler = context.flow().isClientbound() ? registration.clientHandler() : registration.serverHandler();
        handler.handle((T) payload, context);
    }
}
