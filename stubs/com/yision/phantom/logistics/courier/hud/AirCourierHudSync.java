// Stand-in for Create Phantom's HUD sync (not served here): there is no HUD to tell.
package com.yision.phantom.logistics.courier.hud;

import com.yision.phantom.logistics.courier.AirCourierTask;
import net.minecraft.server.MinecraftServer;

public final class AirCourierHudSync {
    private AirCourierHudSync() {}

    public static void onCourierTaskStarted(MinecraftServer server, AirCourierTask task) {}
}
