/*
 * Brackets a client action between two TransferOrigin messages to the server that share a fresh
 * ticket and the open menu's id; with no player, or when fxntSourcesAvailable is false, it only
 * runs the action.
 */
package dev.dalreto.feedmepackages.client;

import dev.dalreto.feedmepackages.network.TransferOrigin;

import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.client.Minecraft;
import net.neoforged.neoforge.network.PacketDistributor;

public final class ClientTransferOrigin {
    private ClientTransferOrigin() {
    }

    private static final AtomicLong SEQUENCE = new AtomicLong();

    public static void send(TransferOrigin.Viewer viewer, Runnable action) {
        var player = Minecraft.getInstance().player;
        if (player == null || !ClientCompatibility.fxntSourcesAvailable()) {
            action.run();
            return;
        }
        long ticket = SEQUENCE.incrementAndGet();
        int menu = player.containerMenu.containerId;
        PacketDistributor.sendToServer(new TransferOrigin.Message(ticket, menu, viewer, true));
        try {
            action.run();
        } finally {
            PacketDistributor.sendToServer(new TransferOrigin.Message(ticket, menu, viewer, false));
        }
    }
}
