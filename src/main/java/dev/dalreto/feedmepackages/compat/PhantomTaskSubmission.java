/*
 * Submits a Phantom task in two steps and decides admission by whether the task object itself is
 * found in Phantom's task list. prepare runs on the server thread and reads the manager's static
 * savedData to get the task list. It returns null when the server, thread, task, saved data or
 * list is unusable, and lookup errors propagate to its caller. Prepared.submit adds the task and
 * then searches that list for the exact task object, so a thrown addTask can still count as
 * success and a normal return as failure. true means Phantom owns the flight, and false means the
 * sender keeps the box.
 */
package dev.dalreto.feedmepackages.compat;

import dev.dalreto.feedmepackages.FeedMePackages;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

import net.minecraft.server.MinecraftServer;

/** Publishes a Phantom task, then notifies the HUD; admission is checked by task identity. */
public final class PhantomTaskSubmission {
    /**
     * Cached after the first full lookup. prepare writes it only after confirming the server
     * thread.
     */
    private static Api api;

    private PhantomTaskSubmission() {}

    private record Api(Field data, Method tasks, Method add, Method hud) {}

    public static Prepared prepare(MinecraftServer server, Object task)
            throws ReflectiveOperationException {
        if (server == null || !server.isSameThread() || task == null) {
            return null;
        }
        if (api == null) {
            String root = "com.yision.phantom.logistics.courier.";
            Class<?> manager = Class.forName(root + "AirCourierTaskManager");
            Class<?> type = Class.forName(root + "AirCourierTask");
            // A private static field, read with get(null) once made accessible.
            Field data = manager.getDeclaredField("savedData");
            data.setAccessible(true);
            api = new Api(data, Class.forName(root + "AirCourierTaskSavedData").getMethod("getTasks"),
                    manager.getMethod("addTask", MinecraftServer.class, type),
                    Class.forName(root + "hud.AirCourierHudSync")
                            .getMethod("onCourierTaskStarted", MinecraftServer.class, type));
        }
        Object data = api.data.get(null);
        Object tasks = data == null ? null : api.tasks.invoke(data);
        // Yields null when savedData is null or getTasks does not return a List, so the caller
        // does not dispatch.
        return tasks instanceof List<?> live ? new Prepared(server, task, live, api.add, api.hud) : null;
    }

    public record Prepared(MinecraftServer server, Object task, List<?> live, Method add, Method hud) {
        public boolean submit() {
            if (!server.isSameThread()) {
                throw new IllegalStateException("Phantom dispatch off server thread");
            }
            // A task already in the list returns true without being added again, so calling submit
            // twice does not add the task twice.
            if (containsIdentity()) {
                return true;
            }
            try {
                add.invoke(null, server, task);
            } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
                // Fatal errors propagate. Any other failure is judged by list membership, since
                // addTask may have stored the task before throwing.
                rethrowFatal(failure);
                if (!containsIdentity()) {
                    FeedMePackages.LOGGER.warn("FMP Phantom task was not admitted; source "
                            + "remains owned by sender", failure);
                    return false;
                }
                FeedMePackages.LOGGER.warn("FMP Phantom task admitted before visual failure; "
                        + "flight remains owned by native transport", failure);
            }
            // A normal return from addTask also counts only if the task now appears in the list.
            if (!containsIdentity()) {
                return false;
            }
            try {
                // The HUD is notified only after admission is confirmed. A HUD failure is logged
                // and the result stays true.
                hud.invoke(null, server, task);
            } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
                rethrowFatal(failure);
                FeedMePackages.LOGGER.warn("FMP Phantom HUD failed after admission; flight is "
                        + "unaffected", failure);
            }
            return true;
        }

        /**
         * Compares by reference, so a distinct task that merely equals this one does not count as
         * admitted.
         */
        private boolean containsIdentity() {
            for (Object registered : live) {
                if (registered == task) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Returns normally for non-fatal failures, so callers continue their own handling.
     */
    private static void rethrowFatal(Throwable failure) {
        Throwable cause = failure instanceof InvocationTargetException wrapped
                ? wrapped.getCause() : failure;
        if (cause instanceof VirtualMachineError fatal) {
            throw fatal;
        }
        if (cause instanceof ThreadDeath threadDeath) {
            throw threadDeath;
        }
    }
}
