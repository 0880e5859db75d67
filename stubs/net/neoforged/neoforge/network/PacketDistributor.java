// Stand-in for NeoForge's PacketDistributor (not served here): sends payloads to a player or to the server
// through the payload registry.
package net.neoforged.neoforge.network;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public final class PacketDistributor {
    private PacketDistributor() {}

    /**
     * Each extra payload here is sent and handled on its own, one after another, where NeoForge
     * sends them over the player's own connection.
     */
    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        NetworkRegistry.sendToPlayer(player, payload);
        for (CustomPacketPayload next : payloads) NetworkRegistry.sendToPlayer(player, next);
    }

    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        NetworkRegistry.sendToServer(payload);
        for (CustomPacketPayload next : payloads) NetworkRegistry.sendToServer(next);
    }
}
