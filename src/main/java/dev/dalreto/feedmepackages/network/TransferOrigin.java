/*
 * Tracks, per server player, which recipe viewer a client says started a transfer, so server code
 * can later ask once who caused a change to the open menu. A begin Message stores a Pending entry
 * tied to the open menu object and the current game time, and an end Message with the same nonce
 * clears it. claim() takes the entry out and returns its viewer only while it is fresh, and
 * forget() drops it. Every entry point ignores calls made off the server thread, so the shared map
 * is only touched from that thread.
 */
package dev.dalreto.feedmepackages.network;

import dev.dalreto.feedmepackages.FmpConfig;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;

// Server-side record of which recipe viewer began a transfer into the player's open menu. The client
// declares it; claim() consumes it only while the same menu is open and the record is at most 20 ticks old.
public final class TransferOrigin {
    private TransferOrigin() {}

    public enum Viewer {
        UNKNOWN,
        JEI,
        EMI;

        public boolean enabled() {
            return switch (this) {
                case JEI -> FmpConfig.jeiCraftingEnabled();
                case EMI -> FmpConfig.emiCraftingEnabled();
                // UNKNOWN counts as enabled only when both viewers are, since the real origin
                // could be either one.
                case UNKNOWN -> FmpConfig.jeiCraftingEnabled() && FmpConfig.emiCraftingEnabled();
            };
        }
    }

    public record Message(long nonce, int menu, Viewer viewer, boolean begin) implements CustomPacketPayload {
        public static final Type<Message> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath(
                "create_feed_me_packages", "transfer_origin"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Message> CODEC = StreamCodec.of(
                (buffer, message) -> {
                    buffer.writeLong(message.nonce);
                    buffer.writeInt(message.menu);
                    buffer.writeByte(message.viewer.ordinal());
                    buffer.writeBoolean(message.begin);
                },
                buffer -> {
                    // 14 is the exact payload size: nonce 8 bytes, menu id 4, viewer 1, phase 1.
                    PanelPackets.bound(buffer, 14);
                    long nonce = buffer.readLong();
                    int menu = buffer.readInt();
                    int viewer = buffer.readUnsignedByte();
                    int phase = buffer.readUnsignedByte();
                    PanelPackets.end(buffer);
                    // Index 0 is UNKNOWN, so a client cannot declare it; the phase byte must be 0
                    // (end) or 1 (begin).
                    if (viewer < 1 || viewer >= Viewer.values().length || phase > 1) {
                        throw new IllegalArgumentException("Unknown transfer origin");
                    }
                    return new Message(nonce, menu, Viewer.values()[viewer], phase == 1);
                });

        public Message {
            if (nonce <= 0 || menu < 0 || viewer == null || viewer == Viewer.UNKNOWN) {
                throw new IllegalArgumentException("Invalid transfer origin");
            }
        }

        @Override
        public Type<Message> type() {
            return TYPE;
        }
    }

    /**
     * Holds the menu object rather than its id, so claim() can match by identity against the menu
     * that is still open.
     */
    private record Pending(long nonce, AbstractContainerMenu menu, Viewer viewer, long tick) {}

    private static final Map<ServerPlayer, Pending> PENDING = new WeakHashMap<>();

    public static void accept(ServerPlayer player, Message message) {
        if (!player.getServer().isSameThread()) return;
        if (message.begin()) {
            // Cleared first, so a begin naming a menu that isn't open leaves no earlier record
            // behind.
            PENDING.remove(player);
            if (player.containerMenu.containerId == message.menu()) {
                PENDING.put(player, new Pending(message.nonce(), player.containerMenu, message.viewer(),
                        player.serverLevel().getGameTime()));
            }
        } else {
            Pending pending = PENDING.get(player);
            // The nonce check keeps a late end for an older transfer from cancelling a newer one.
            if (pending != null && pending.nonce() == message.nonce()) PENDING.remove(player);
        }
    }

    public static Viewer claim(ServerPlayer player) {
        if (!player.getServer().isSameThread()) return Viewer.UNKNOWN;
        Pending pending = PENDING.remove(player);
        if (pending == null || pending.menu() != player.containerMenu) return Viewer.UNKNOWN;
        long age = player.serverLevel().getGameTime() - pending.tick();
        // For example, recorded at tick 1000: a claim at 1020 gives age 20 and returns the viewer,
        // but a claim at 1021 returns UNKNOWN.
        return age < 0 || age > 20 ? Viewer.UNKNOWN : pending.viewer();
    }

    public static void forget(ServerPlayer player) {
        PENDING.remove(player);
    }
}
