/*
 * Gives the maid-delivery feature reflective access to an external air-courier task class. Through
 * it the feature reads a task's mission, target, box and position, and steers the task: it can
 * change the target dimension, finish a delivery, start the carrier return or redirect the task to
 * a maid. available() resolves the core members once, while the carrier, phase and source-player
 * members are wired by their own guarded methods, so a failure there disables only that part.
 * Nearly every accessor turns reflective or runtime failures into a neutral null, false, "?" or
 * empty answer; returnCarrierToMaid instead rethrows. Per-task maid markers live in the task's own
 * state object, keyed by the task id.
 */
package dev.dalreto.feedmepackages.compat.maid.phantom.v102;

import com.simibubi.create.content.logistics.box.PackageItem;

import dev.dalreto.feedmepackages.FeedMePackages;
import dev.dalreto.feedmepackages.compat.maid.MaidAccess;
import dev.dalreto.feedmepackages.compat.maid.MaidCompatibility;
import dev.dalreto.feedmepackages.compat.maid.phantom.PhantomMaidCompat;
import dev.dalreto.feedmepackages.logistics.ReceiveService;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

public final class MaidPhantomTasks {
    /**
     * Set on the first call to available(), so the lookup runs at most once; after a failure the
     * member fields stay null and available() keeps answering false.
     */
    private static boolean attempted;
    private static Method id;
    private static Method targetPlayerId;
    private static Method mission;
    private static Method box;
    private static Method position;
    private static Field returningUndeliveredPackage;
    private static Field targetDimension;
    private static Field targetPhantomPortPos;
    private static Method doFinishDelivery;
    private static Method tryReturnUndeliveredPackage;
    private static Method startCarrierReturn;
    private static Method markRemoved;
    private static Method carrierAsStack;
    /**
     * Registry entry read from a static field; asStack is invoked on it each time a carrier stack
     * is needed.
     */
    private static Object carrierEntry;
    private static boolean carrierReady;
    /**
     * Only limits the warning to one log line; carrierWired still retries the lookup on every call
     * until it succeeds.
     */
    private static boolean carrierWiringFailed;
    private static Field phaseField;
    private static boolean phaseReady;
    private static boolean phaseWiringFailed;
    private static Field sourcePlayerIdField;
    private static boolean sourcePlayerWired;
    private static boolean sourcePlayerWiringFailed;

    private MaidPhantomTasks() {
    }

    /**
     * Synchronized so concurrent first callers cannot interleave writes to the shared static
     * member fields.
     */
    public static synchronized boolean available() {
        if (!attempted) {
            attempted = true;
            try {
                Class<?> task = Class.forName("com.yision.phantom.logistics.courier.AirCourierTask");
                targetPlayerId = task.getMethod("targetPlayerId");
                id = task.getMethod("id");
                mission = task.getMethod("mission");
                box = task.getMethod("box");
                position = task.getMethod("position");
                // In classic mode the undelivered-return field and method are never looked up and
                // stay null; every reader checks for null, so those paths answer false.
                if (!PhantomMaidCompat.classic()) {
                    returningUndeliveredPackage =
                        task.getDeclaredField("returningUndeliveredPackage");
                    returningUndeliveredPackage.setAccessible(true);
                }
                targetDimension = task.getDeclaredField("targetDimension");
                targetDimension.setAccessible(true);
                targetPhantomPortPos = task.getDeclaredField("targetPhantomPortPos");
                targetPhantomPortPos.setAccessible(true);
                doFinishDelivery = task.getDeclaredMethod("doFinishDelivery",
                    MinecraftServer.class, ServerLevel.class);
                doFinishDelivery.setAccessible(true);
                if (!PhantomMaidCompat.classic()) {
                    tryReturnUndeliveredPackage =
                        task.getDeclaredMethod("tryReturnUndeliveredPackage",
                            MinecraftServer.class);
                    tryReturnUndeliveredPackage.setAccessible(true);
                }
                startCarrierReturn = task.getDeclaredMethod("startCarrierReturn",
                    MinecraftServer.class);
                startCarrierReturn.setAccessible(true);
            } catch (ReflectiveOperationException | RuntimeException | LinkageError incompatible) {
                id = null;
                targetPlayerId = null;
                mission = null;
                box = null;
                position = null;
                returningUndeliveredPackage = null;
                targetDimension = null;
                targetPhantomPortPos = null;
                doFinishDelivery = null;
                tryReturnUndeliveredPackage = null;
                startCarrierReturn = null;
            }
        }
        // The undelivered-return members are only required outside classic mode.
        return id != null && targetPlayerId != null && mission != null && box != null
            && position != null
            && (PhantomMaidCompat.classic() || returningUndeliveredPackage != null)
            && targetDimension != null && targetPhantomPortPos != null && doFinishDelivery != null
            && (PhantomMaidCompat.classic() || tryReturnUndeliveredPackage != null)
            && startCarrierReturn != null;
    }

    /**
     * Returns a maid only when every check passes: a UUID target, no undelivered return, no port
     * target, a PACKAGE_TO_PLAYER mission, a non-empty box, and a box address whose recipient
     * equals the target. For example, target u with a box addressed to recipient u passes; the
     * same box with target v yields null.
     */
    public static LivingEntity maidRecipient(MinecraftServer server, Object task) {
        if (!available() || server == null || task == null)
            return null;
        try {
            if (!(targetPlayerId.invoke(task) instanceof UUID uuid))
                return null;
            if (returningUndeliveredPackage != null
                && Boolean.TRUE.equals(returningUndeliveredPackage.get(task)))
                return null;
            // A task bound for a phantom port is left to its native delivery.
            if (targetPhantomPortPos.get(task) != null)
                return null;
            if (!(mission.invoke(task) instanceof Enum<?> current)
                || !current.name().equals("PACKAGE_TO_PLAYER"))
                return null;
            if (!(box.invoke(task) instanceof ItemStack item) || item.isEmpty())
                return null;
            String address = PackageItem.getAddress(item);
            if (!uuid.equals(MaidAccess.recipient(address)))
                return null;

            return MaidAccess.find(server, address);
        } catch (ReflectiveOperationException | RuntimeException failure) {
            return null;
        }
    }

    /**
     * True only for the carrier flying back empty: either return mission, no undelivered-package
     * flag, and an empty box.
     */
    public static boolean onReturnLeg(Object task) {
        if (!available() || task == null)
            return false;
        try {
            if (!(mission.invoke(task) instanceof Enum<?> current))
                return false;

            String name = current.name();
            if (!(name.equals("CARRIER_RETURN") || name.equals("CARRIER_RETURN_TO_PLAYER")))
                return false;
            if (returningUndeliveredPackage != null
                && Boolean.TRUE.equals(returningUndeliveredPackage.get(task)))
                return false;
            return box.invoke(task) instanceof ItemStack item && item.isEmpty();
        } catch (ReflectiveOperationException | RuntimeException failure) {
            return false;
        }
    }

    /**
     * Narrower than onReturnLeg: only the CARRIER_RETURN_TO_PLAYER mission counts, with the same
     * empty-box and undelivered checks.
     */
    public static boolean returnsToSourcePlayer(Object task) {
        if (!available() || task == null)
            return false;
        try {
            if (!(mission.invoke(task) instanceof Enum<?> current)
                || !current.name().equals("CARRIER_RETURN_TO_PLAYER"))
                return false;
            if (returningUndeliveredPackage != null
                && Boolean.TRUE.equals(returningUndeliveredPackage.get(task)))
                return false;
            return box.invoke(task) instanceof ItemStack item && item.isEmpty();
        } catch (ReflectiveOperationException | RuntimeException failure) {
            return false;
        }
    }

    // The maid an empty carrier returning to its source should go to: the maid addressed
    // by the task's target slot, otherwise the maid remembered for the return.
    public static LivingEntity carrierRecipient(MinecraftServer server, Object task) {
        if (!available() || server == null || task == null)
            return null;
        if (!returnsToSourcePlayer(task))
            return null;
        // The slot is tried only if its UUID, written as a maid address, is recognised as a
        // recipient; otherwise, or when no live maid is found under it, the remembered RETURN
        // marker decides.
        UUID slot = targetId(task);
        if (slot != null && MaidAccess.recipient(MaidAccess.ADDRESS_PREFIX + slot) != null) {
            LivingEntity bySlot = maidOfTargetSlot(server, slot);
            if (bySlot != null)
                return bySlot;
        }
        return maidForReturn(task, server);
    }

    // The recognised maid registered under `id` across all levels. On a miss, logs why
    // the addressed entity cannot be used or that it is not loaded anywhere.
    private static LivingEntity maidOfTargetSlot(MinecraftServer server, UUID id) {
        LivingEntity found = maidEntity(server, id);
        if (found != null)
            return found;

        // Reached only for diagnostics: the first living entity under the id is described in the
        // log and null is returned without checking further levels.
        for (ServerLevel level : server.getAllLevels()) {
            if (!(level.getEntity(id) instanceof LivingEntity other))
                continue;

            String owner = other instanceof TamableAnimal pet ? String.valueOf(pet.getOwnerUUID())
                : "n/a";
            note("carrier return addresses " + id + " which is " + other.getType().toShortString()
                + " (tame-owner=" + owner + ") in " + level.dimension().location()
                + "; not usable as a maid: " + MaidAccess.resolve(other).status());
            return null;
        }

        note("carrier return addresses " + id
            + " but that entity is loaded in no level (chunk unloaded)");
        return null;
    }

    /**
     * Unlike available(), a failure is not cached, so each call retries the lookup; only the
     * warning is limited to once.
     */
    private static synchronized boolean carrierWired() {
        if (carrierReady)
            return true;
        try {
            Class<?> task = Class.forName("com.yision.phantom.logistics.courier.AirCourierTask");
            markRemoved = task.getDeclaredMethod("markRemoved");
            markRemoved.setAccessible(true);
            Class<?> items = Class.forName("com.yision.phantom.registry.AllItems");
            // Static field, so it is read with a null receiver.
            carrierEntry = items.getField("MINI_PHANTOM").get(null);
            carrierAsStack = carrierEntry.getClass().getMethod("asStack");
            carrierReady = true;
            return true;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError incompatible) {
            if (!carrierWiringFailed) {
                carrierWiringFailed = true;
                FeedMePackages.LOGGER.warn(
                    "FMP phantom maid: carrier wiring unavailable; a returning carrier keeps native behaviour",
                    incompatible);
            }
            return false;
        }
    }

    public static ItemStack nativeCarrier() {
        if (!carrierWired())
            return null;
        try {
            // Null when the invocation fails or yields something other than an ItemStack.
            return carrierAsStack.invoke(carrierEntry) instanceof ItemStack stack ? stack : null;
        } catch (ReflectiveOperationException | RuntimeException failure) {
            return null;
        }
    }

    /**
     * Depends only on the carrier wiring, not on available(); true means markRemoved ran without
     * throwing.
     */
    public static boolean endTask(Object task) {
        if (!carrierWired() || task == null)
            return false;
        try {
            markRemoved.invoke(task);
            return true;
        } catch (ReflectiveOperationException | RuntimeException failure) {
            return false;
        }
    }

    public static Vec3 position(Object task) {
        if (!available() || task == null)
            return null;
        try {
            return position.invoke(task) instanceof Vec3 at ? at : null;
        } catch (ReflectiveOperationException | RuntimeException failure) {
            return null;
        }
    }

    public static void followDimension(Object task, ServerLevel level) {
        if (!available() || task == null || level == null)
            return;
        try {
            // Writes the level's dimension key into the task's target, so later travel uses the
            // caller's level.
            targetDimension.set(task, level.dimension());
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            // Best effort; the task keeps its current target dimension.
        }
    }

    public static boolean finishDelivery(Object task, MinecraftServer server, ServerLevel level) {
        if (!available() || task == null || server == null || level == null)
            return false;
        try {
            doFinishDelivery.invoke(task, server, level);
            return true;
        } catch (ReflectiveOperationException | RuntimeException failure) {
            return false;
        }
    }

    /**
     * The box goes to the maid's receive endpoint. On acceptance the carrier starts its return and
     * true is reported even if that start fails. On refusal the native undelivered return decides
     * the result, which is always false in classic mode.
     */
    public static boolean handOver(Object task, LivingEntity maid, MinecraftServer server) {
        if (task == null || maid == null || server == null || !available())
            return false;
        ItemStack box = packageOf(task);
        if (box == null || box.isEmpty())
            return false;
        if (!ReceiveService.receive(MaidAccess.endpoint(maid), box))
            return returnUndelivered(task, server);
        startCarrierReturn(task, server);
        return true;
    }

    public static boolean undeliveredReturn(Object task) {
        if (!available() || task == null)
            return false;
        try {
            return returningUndeliveredPackage != null
                && Boolean.TRUE.equals(returningUndeliveredPackage.get(task));
        } catch (ReflectiveOperationException | RuntimeException failure) {
            return false;
        }
    }

    /**
     * Same retry-until-success pattern as carrierWired; the phase is used only for diagnostic
     * text.
     */
    private static synchronized boolean phaseWired() {
        if (phaseReady)
            return true;
        try {
            phaseField = Class.forName("com.yision.phantom.logistics.courier.AirCourierTask")
                .getDeclaredField("phase");
            phaseField.setAccessible(true);
            phaseReady = true;
            return true;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError incompatible) {
            if (!phaseWiringFailed) {
                phaseWiringFailed = true;
                FeedMePackages.LOGGER.warn(
                    "FMP phantom maid: phase not readable; diagnostics only", incompatible);
            }
            return false;
        }
    }

    public static String phaseName(Object task) {
        if (!phaseWired() || task == null)
            return "?";
        try {
            return phaseField.get(task) instanceof Enum<?> current ? current.name() : "?";
        } catch (ReflectiveOperationException | RuntimeException failure) {
            return "?";
        }
    }

    public static String missionName(Object task) {
        if (!available() || task == null)
            return "?";
        try {
            return mission.invoke(task) instanceof Enum<?> current ? current.name() : "?";
        } catch (ReflectiveOperationException | RuntimeException failure) {
            return "?";
        }
    }

    public static UUID targetId(Object task) {
        if (!available() || task == null)
            return null;
        try {
            return targetPlayerId.invoke(task) instanceof UUID uuid ? uuid : null;
        } catch (ReflectiveOperationException | RuntimeException failure) {
            return null;
        }
    }

    /**
     * Unavailable wiring, a failed call or a non-stack box all read as empty.
     */
    public static boolean boxIsEmpty(Object task) {
        if (!available() || task == null)
            return true;
        try {
            return !(box.invoke(task) instanceof ItemStack item) || item.isEmpty();
        } catch (ReflectiveOperationException | RuntimeException failure) {
            return true;
        }
    }

    // The marker recorded for the task: NONE, CORRUPT, RETURN or OUTBOUND.
    public static String registryState(Object task) {
        // NONE covers a missing id, a task without state, and a NATIVE marker. A non-native marker
        // that does not decode as marked is CORRUPT, and any other direction than RETURN reads as
        // OUTBOUND.
        UUID taskId = idOf(task);
        if (taskId == null)
            return "NONE";
        PhantomMaidTaskState state = state(task);
        if (state == null)
            return "NONE";
        PhantomMaidTaskMarker.Decoded decoded = state.marker(taskId);
        if (decoded.state() == PhantomMaidTaskMarker.State.NATIVE)
            return "NONE";
        if (!decoded.marked())
            return "CORRUPT";
        return decoded.direction() == PhantomMaidTaskMarker.Direction.RETURN ? "RETURN" : "OUTBOUND";
    }

    public static ItemStack packageOf(Object task) {
        if (!available() || task == null)
            return null;
        try {
            return box.invoke(task) instanceof ItemStack item ? item : null;
        } catch (ReflectiveOperationException | RuntimeException failure) {
            return null;
        }
    }

    public static boolean returnUndelivered(Object task, MinecraftServer server) {
        if (!available() || task == null || server == null)
            return false;
        try {
            // Always false in classic mode, where the method stays null; otherwise true only when
            // the native call returns Boolean.TRUE.
            return tryReturnUndeliveredPackage != null
                && Boolean.TRUE.equals(tryReturnUndeliveredPackage.invoke(task, server));
        } catch (ReflectiveOperationException | RuntimeException failure) {
            return false;
        }
    }

    public static boolean startCarrierReturn(Object task, MinecraftServer server) {
        if (!available() || task == null || server == null)
            return false;
        try {
            // The native result is discarded; true only means the invocation did not throw.
            startCarrierReturn.invoke(task, server);
            return true;
        } catch (ReflectiveOperationException | RuntimeException failure) {
            return false;
        }
    }

    // Redirects the task to the maid remembered for the return and drives it through the
    // native return transition.
    public static boolean returnCarrierToMaid(Object task, MinecraftServer server) {
        // Without a RETURN marker that resolves to a live maid, nothing on the task is touched.
        LivingEntity maid = maidForReturn(task, server);
        if (maid == null || !available())
            return false;
        try {
            // Tasks that started at a phantom port are left alone.
            Class<?> type = task.getClass();
            // These members are looked up on every call rather than cached.
            Field sourcePort = type.getDeclaredField("sourcePhantomPortPos");
            sourcePort.setAccessible(true);
            if (sourcePort.get(task) != null)
                return false;
            Field targetId = type.getDeclaredField("targetPlayerId");
            targetId.setAccessible(true);
            Class<?> missionType =
                Class.forName("com.yision.phantom.entity.courier.AirCourierEntity$Mission");
            // If the enum has no such constant, orElseThrow's NoSuchElementException is not caught
            // below and propagates as is.
            Object returning = Arrays.stream(missionType.getEnumConstants())
                .filter(value -> ((Enum<?>) value).name().equals("CARRIER_RETURN_TO_PLAYER"))
                .findFirst().orElseThrow();
            Method reset = type.getDeclaredMethod("resetForReturn", missionType);
            reset.setAccessible(true);
            // All three target fields are written before resetForReturn is invoked, so the reset
            // runs with the maid's UUID, no port and the maid's dimension already in place.
            targetId.set(task, maid.getUUID());
            targetPhantomPortPos.set(task, null);
            targetDimension.set(task, maid.level().dimension());
            reset.invoke(task, returning);
            return true;
        } catch (ReflectiveOperationException failure) {
            throw new IllegalStateException("FMP native maid carrier return transition failed",
                failure);
        }
    }

    private static PhantomMaidTaskState state(Object task) {
        // Only tasks implementing PhantomMaidTaskAccess carry marker state; any other object
        // yields null.
        return task instanceof PhantomMaidTaskAccess access ? access.fmp$maidState() : null;
    }

    /**
     * Works even when available() failed: if the cached method is null it resolves id from the
     * task's own class and stores it in the shared field.
     */
    private static UUID idOf(Object task) {
        if (task == null)
            return null;
        try {
            if (id == null)
                id = task.getClass().getMethod("id");
            return id.invoke(task) instanceof UUID uuid ? uuid : null;
        } catch (ReflectiveOperationException | RuntimeException unresolved) {
            return null;
        }
    }

    public static boolean remember(Object task, LivingEntity maid) {
        return remember(task, maid, PhantomMaidTaskMarker.Direction.OUTBOUND);
    }

    public static boolean rememberReturn(Object task, LivingEntity maid) {
        return remember(task, maid, PhantomMaidTaskMarker.Direction.RETURN);
    }

    // Only a live, recognised maid entity is remembered.
    private static boolean remember(Object task, LivingEntity maid,
        PhantomMaidTaskMarker.Direction direction) {
        UUID taskId = idOf(task);
        if (taskId == null || maid == null)
            return false;
        // Rejects entities that are not recognised maids, are dead, or have been removed.
        if (!MaidCompatibility.isMaid(maid) || !maid.isAlive() || maid.isRemoved())
            return false;
        PhantomMaidTaskState state = state(task);
        if (state == null)
            return false;
        // The marker records the maid's UUID and direction under the task id.
        state.remember(taskId, maid.getUUID(), direction);
        return true;
    }

    public static UUID sourcePlayer(Object task) {
        // Independent of available(); it relies only on the lazily wired source-player field.
        if (!sourcePlayerWired() || task == null)
            return null;
        try {
            return sourcePlayerIdField.get(task) instanceof UUID uuid ? uuid : null;
        } catch (ReflectiveOperationException | RuntimeException failure) {
            return null;
        }
    }

    /**
     * Same retry-until-success pattern; only the warning is limited to once.
     */
    private static synchronized boolean sourcePlayerWired() {
        if (sourcePlayerWired)
            return true;
        try {
            sourcePlayerIdField =
                Class.forName("com.yision.phantom.logistics.courier.AirCourierTask")
                    .getDeclaredField("sourcePlayerId");
            sourcePlayerIdField.setAccessible(true);
            sourcePlayerWired = true;
            return true;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError incompatible) {
            if (!sourcePlayerWiringFailed) {
                sourcePlayerWiringFailed = true;
                FeedMePackages.LOGGER.warn("FMP phantom maid: the source player slot is not readable; diagnostics only", incompatible);
            }
            return false;
        }
    }

    public static LivingEntity maidByEntity(MinecraftServer server, UUID id) {
        // Null guards are applied here; maidEntity itself assumes non-null arguments.
        return server == null || id == null ? null : maidEntity(server, id);
    }

    private static LivingEntity maidEntity(MinecraftServer server, UUID id) {
        // A non-maid or dead entity under the id in one level does not stop the search; the first
        // level holding a live recognised maid wins.
        for (ServerLevel level : server.getAllLevels()) {
            if (!(level.getEntity(id) instanceof LivingEntity maid))
                continue;
            if (MaidCompatibility.isMaid(maid) && maid.isAlive() && !maid.isRemoved())
                return maid;
        }
        return null;
    }

    public static boolean forget(Object task) {
        // Returns false only when the task carries no state object; otherwise it calls clear on
        // that state object.
        PhantomMaidTaskState state = state(task);
        if (state == null)
            return false;
        state.clear();
        return true;
    }

    // The maid remembered for the task, in either direction.
    public static LivingEntity maidFor(Object task, MinecraftServer server) {
        return maidFor(task, server, null);
    }

    public static LivingEntity maidForReturn(Object task, MinecraftServer server) {
        return maidFor(task, server, PhantomMaidTaskMarker.Direction.RETURN);
    }

    private static LivingEntity maidFor(Object task, MinecraftServer server,
        PhantomMaidTaskMarker.Direction required) {
        // The marker must decode as marked, and when a direction is required it must match. Flight
        // must also be ready, and the maid is looked up live, so an unloaded, dead or non-maid
        // entity yields null.
        UUID taskId = idOf(task);
        if (taskId == null || server == null)
            return null;
        PhantomMaidTaskState state = state(task);
        if (state == null)
            return null;
        PhantomMaidTaskMarker.Decoded decoded = state.marker(taskId);
        if (!decoded.marked() || (required != null && decoded.direction() != required))
            return null;
        if (!PhantomMaidCompat.flightReady())
            return null;
        return maidEntity(server, decoded.maidId());
    }

    public static void note(String reason) {
        // Logged at debug level.
        FeedMePackages.LOGGER.debug("FMP phantom maid: {}", reason);
    }

    /// Hands the carrier item back to the maid.
    public static boolean handCarrierTo(LivingEntity maid, ItemStack carrier) {
        // A null maid is rejected before MaidCompatibility is consulted.
        return maid != null && MaidCompatibility.returnCarrier(maid, carrier);
    }
}
