/*
 * Resolves fields and methods of an external Phantom mod by reflection, keeps them in static
 * fields, and uses them to turn a port's queued carrier return into a courier task flying to a
 * maid. takeOver first calls available() to fill the reflection handles, then reads the queue's
 * port and inventory, checks a carrier without removing it, and builds, registers and prepares the
 * task. The carrier is removed only after all of that succeeds. Every failure path returns false
 * and undoes the registration in MaidPhantomTasks.
 */
package dev.dalreto.feedmepackages.compat.maid.phantom.v102;

import dev.dalreto.feedmepackages.compat.PhantomDispatch;
import dev.dalreto.feedmepackages.compat.PhantomTaskSubmission;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.UUID;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.items.ItemStackHandler;

/**
 * Takes over a Phantom port return queue entry when the recipient is a maid:
 * a usable carrier is taken from the port's carrier inventory and an Air Courier
 * return task is submitted towards the maid. The carrier is put back if the
 * submission fails.
 */
public final class MaidPhantomPortReturn {

    private static boolean attempted;
    private static Field portField;
    private static Field inventoryField;
    private static Field carrierInventoryField;
    private static Method hasUsableCarrier;
    private static Method forCarrierReturnToPlayer;
    private static Method addTask;
    private static Method onCourierTaskStarted;

    private MaidPhantomPortReturn() {}

    /**
     * portField doubles as the success flag: non-null means every required handle resolved. A
     * failed lookup resets it to null, so each later call tries the whole lookup again.
     */
    public static synchronized boolean available() {
        if (portField != null) return true;
        try {
            String root = "com.yision.phantom.";
            Class<?> queue = Class.forName(
                    root + "block.phantomport.PhantomPortReturnQueue");
            portField = queue.getDeclaredField("port");
            portField.setAccessible(true);
            inventoryField = queue.getDeclaredField("inventory");
            inventoryField.setAccessible(true);

            Class<?> inventory = Class.forName(
                    root + "block.phantomport.PhantomPortInventory");
            // hasUsableCarrier is optional. If it cannot be found, the takeover still works and
            // relies on the slot-0 preview check instead.
            try {
                hasUsableCarrier = inventory.getDeclaredMethod("hasUsableCarrier");
                hasUsableCarrier.setAccessible(true);
            } catch (ReflectiveOperationException | RuntimeException e) {
                hasUsableCarrier = null;
            }
            carrierInventoryField = inventory.getDeclaredField("carrierInventory");
            carrierInventoryField.setAccessible(true);

            Class<?> task = Class.forName(root + "logistics.courier.AirCourierTask");
            forCarrierReturnToPlayer = task.getMethod("forCarrierReturnToPlayer",
                    UUID.class, ServerLevel.class, UUID.class, ResourceKey.class,
                    Vec3.class, Vec3.class, Vec3.class);
            addTask = Class.forName(root + "logistics.courier.AirCourierTaskManager")
                    .getMethod("addTask", MinecraftServer.class, task);
            onCourierTaskStarted = Class.forName(
                    root + "logistics.courier.hud.AirCourierHudSync")
                    .getMethod("onCourierTaskStarted", MinecraftServer.class, task);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            MaidPhantomTasks.note("port return takeover is unavailable: "
                    + e.getClass().getSimpleName() + ": " + e.getMessage());
            portField = null;
        }
        return portField != null;
    }

    /**
     * playerId is looked up as a maid entity, not a player. A queue whose recipient is not a maid
     * yields false, so the caller's normal handling can run.
     */
    public static boolean takeOver(Object queue, UUID playerId) {
        if (!available() || queue == null || playerId == null) return false;
        try {
            if (!(portField.get(queue) instanceof BlockEntity port)) return false;
            if (!(port.getLevel() instanceof ServerLevel serverLevel)) return false;
            MinecraftServer server = serverLevel.getServer();
            if (server == null) return false;
            LivingEntity maid = MaidPhantomTasks.maidByEntity(server, playerId);
            if (maid == null) return false;

            // The queue's own inventory holds the carrier item handler, so two reflective reads
            // are needed to reach the slot.
            Object inventory = inventoryField.get(queue);
            if (inventory == null) return false;
            if (hasUsableCarrier != null
                    && !Boolean.TRUE.equals(hasUsableCarrier.invoke(inventory))) {
                return false;
            }
            if (!(carrierInventoryField.get(inventory) instanceof ItemStackHandler carriers)) {
                return false;
            }
            // Only slot 0 is considered. The simulated extract leaves the stack untouched while
            // the task is built and prepared.
            ItemStack preview = carriers.extractItem(0, 1, true);
            if (preview.isEmpty() || !PhantomDispatch.carrierUsable(preview)) return false;

            // The task starts at the centre of the port block and targets the maid's UUID and
            // dimension. The two extra vectors are fixed constants passed as given.
            Object task = forCarrierReturnToPlayer.invoke(null, UUID.randomUUID(),
                    serverLevel, maid.getUUID(), maid.level().dimension(),
                    Vec3.atCenterOf(port.getBlockPos()), new Vec3(0.0, 0.0, 1.0),
                    new Vec3(0.0, 0.0, 0.3));
            // The task is registered against the maid before submission. Every later failure calls
            // forget so no stale mapping is left behind.
            if (task == null || !MaidPhantomTasks.rememberReturn(task, maid)) return false;

            PhantomTaskSubmission.Prepared submission =
                    PhantomTaskSubmission.prepare(server, task);
            if (submission == null) {
                MaidPhantomTasks.forget(task);
                return false;
            }
            // The real extraction happens only after prepare succeeded. A failed prepare therefore
            // never changes the port's inventory.
            ItemStack taken = carriers.extractItem(0, 1, false);
            if (taken.isEmpty()) {
                MaidPhantomTasks.forget(task);
                return false;
            }
            boolean submitted = false;
            try {
                // If submit throws, submitted stays false and the finally block still restores the
                // carrier before the exception reaches the outer catch.
                submitted = submission.submit();
            } finally {
                // The taken carrier goes back into slot 0 so that a failed or throwing submit
                // leaves the port unchanged.
                if (!submitted) {
                    carriers.insertItem(0, taken, false);
                    MaidPhantomTasks.forget(task);
                }
            }
            return submitted;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            MaidPhantomTasks.note("port carrier return takeover failed: "
                    + e.getClass().getSimpleName() + ": " + e.getMessage());
            return false;
        }
    }
}
