// Test fake of Create: Biotech's running courier tasks.
package com.nobodiiiii.createbiotech.content.allay.logistics.courier;

import net.minecraft.server.MinecraftServer;

/**
 * Holds one static saved-data instance shared by all callers. addTask ignores its arguments and
 * always returns false, so every submitted task is refused.
 */
public final class AllayCourierTaskManager {
    private static AllayCourierTaskSavedData savedData = new AllayCourierTaskSavedData();

    private AllayCourierTaskManager() {}

    static boolean addTask(MinecraftServer server, AllayCourierTask task) { return false; }
}
