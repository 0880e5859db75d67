// Stand-in for NeoForge's ServerLifecycleHooks (not served here): remembers the running server.
package net.neoforged.neoforge.server;

import net.minecraft.server.MinecraftServer;

public final class ServerLifecycleHooks {
    private static volatile MinecraftServer currentServer;

    private ServerLifecycleHooks() {}

    /** The running server, or null when none runs. */
    public static MinecraftServer getCurrentServer() { return currentServer; }

    /** A server is starting; MinecraftServer calls this as it is made. */
    public static void handleServerAboutToStart(MinecraftServer server) { currentServer = server; }

    /** The server has stopped; the host calls this once it posted ServerStoppedEvent. */
    public static void handleServerStopped(MinecraftServer server) {
        if (currentServer == server) currentServer = null;
    }
}
