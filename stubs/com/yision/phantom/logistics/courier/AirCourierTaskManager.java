// Stand-in for Create Phantom's task manager (not served here): the couriers in flight; one that reaches a player
// puts the package into the player's inventory.
package com.yision.phantom.logistics.courier;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.server.MinecraftServer;

public final class AirCourierTaskManager {
    private AirCourierTaskManager() {}

    private static final List<AirCourierTask> TASKS = new ArrayList<>();
    /** A test sets this to make the next registration fail after the task was stored. */
    public static RuntimeException failAfterStoring;

    public static void addTask(MinecraftServer server, AirCourierTask task) {
        TASKS.add(task);
        var failure = failAfterStoring;
        failAfterStoring = null;
        if (failure != null) throw failure;
    }

    public static List<AirCourierTask> tasks() { return TASKS; }

    /** Every courier arrives: a player target receives the package. */
    public static void arrive(MinecraftServer server) {
        for (var task : List.copyOf(TASKS)) {
            var player = task.receiver == null ? null : server.getPlayerList().getPlayer(task.receiver);
            if (player != null) player.getInventory().add(task.box.copy());
            TASKS.remove(task);
        }
    }
}
