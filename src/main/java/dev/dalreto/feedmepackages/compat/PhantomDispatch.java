/*
 * Sends a package box through Create Phantom's air-courier tasks, for a player or for a tamed
 * maid, using cached reflected handles. canDispatch runs the same target and acceptance checks as
 * launch without creating a task. send and sendForMaid both go through launch, which resolves a
 * target, builds an airport or player task, records maid bookkeeping, and only then registers the
 * task. A parcel addressed to a maid that Phantom does not resolve gets a PlayerTarget built for
 * the maid's UUID. launch reports NOT_SENT when the box surely stayed with the caller, and
 * UNCERTAIN when Phantom may already hold it.
 */
package dev.dalreto.feedmepackages.compat;

import com.simibubi.create.content.logistics.box.PackageItem;

import dev.dalreto.feedmepackages.FeedMePackages;
import dev.dalreto.feedmepackages.compat.maid.MaidAccess;
import dev.dalreto.feedmepackages.compat.maid.MaidCompatibility;
import dev.dalreto.feedmepackages.compat.maid.phantom.PhantomMaidCompat;
import dev.dalreto.feedmepackages.compat.maid.phantom.v102.MaidPhantomTasks;
import dev.dalreto.feedmepackages.mixin.OptionalMixins;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;

/**
 * Create Phantom integration, reached only when the mod is loaded.
 *
 * <p>Phantom's task API is reached through reflection. Discovery is cached, and a contract
 * change disables the integration at first use.
 */
public final class PhantomDispatch {
    /**
     * Stays null after a failed attempt, because attempted is set before discovery runs.
     */
    private static Api api;
    /**
     * Set first so a failed discovery is neither retried nor logged a second time.
     */
    private static boolean attempted;
    private PhantomDispatch() {}

    /**
     * port and player are the target classes that launch uses for isInstance checks. takeoffSpeed
     * is a positive finite value read once during discovery.
     */
    private record Api(Class<?> port, Class<?> player, Method resolve, Method accepts, Method dimension,
            Method portPos, Method playerId, Constructor<?> playerCtor, Method airportTask,
            Method playerTask, Method addTask, Method notifyHud, Method direction,
            double takeoffSpeed) {}

    /**
     * Synchronized so that concurrent first calls cannot both run discovery. The mod-loaded check
     * runs on every call, before the cache is consulted.
     */
    public static synchronized boolean ready() {
        if (!ModList.get().isLoaded("createphantom")) return false;
        if (!attempted) {
            attempted = true;
            try {
                String root = "com.yision.phantom.logistics.courier.";
                Class<?> target = Class.forName(root + "AirCourierTarget");
                Class<?> port = Class.forName(root + "AirCourierTarget$PhantomPortTarget");
                Class<?> player = Class.forName(root + "AirCourierTarget$PlayerTarget");
                Class<?> service = Class.forName(root + "AirCourierDispatchService");
                Class<?> task = Class.forName(root + "AirCourierTask");
                Class<?> manager = Class.forName(root + "AirCourierTaskManager");
                Class<?> profile = Class.forName(root + "flight.AirCourierFlightProfile");
                // Exact contracts, not the first same-named overload.
                Method resolve = service.getMethod("resolvePackageTarget",
                        ServerLevel.class, ItemStack.class, Vec3.class, ResourceKey.class,
                        BlockPos.class);
                Method accepts = service.getMethod("canReceivePackageTarget",
                        ServerLevel.class, target, ItemStack.class);
                Method airport = task.getMethod("forPackageToAirport", UUID.class, ItemStack.class,
                        ServerLevel.class, ResourceKey.class, BlockPos.class, Vec3.class,
                        Vec3.class, Vec3.class, ResourceKey.class, BlockPos.class, UUID.class,
                        UUID.class, UUID.class);
                Method toPlayer = task.getMethod("forPackageToPlayer", UUID.class, ItemStack.class,
                        ServerLevel.class, UUID.class, ResourceKey.class, Vec3.class, Vec3.class,
                        Vec3.class, ResourceKey.class, BlockPos.class, UUID.class, UUID.class,
                        UUID.class);
                Method add = manager.getMethod("addTask", MinecraftServer.class, task);
                // Looked up as a declared constructor and made accessible, so a non-public
                // constructor still works.
                Constructor<?> playerCtor = player.getDeclaredConstructor(UUID.class, ResourceKey.class);
                playerCtor.setAccessible(true);
                // getMethod does not check return types, so the expected return types are verified
                // here. Any mismatch disables the integration through the catch below.
                if (resolve.getReturnType() != target || accepts.getReturnType() != boolean.class
                        || airport.getReturnType() != task || toPlayer.getReturnType() != task
                        || add.getReturnType() != void.class
                        || playerCtor.getParameterCount() != 2) throw new NoSuchMethodException(
                                "Phantom task contract changed");
                // Takeoff speed comes from Phantom's default flight profile.
                double speed = (double) profile.getMethod("takeoffSpeed")
                        .invoke(profile.getField("DEFAULT").get(null));
                // Rejects NaN, infinity, zero and negative speeds. A result that is not a Double
                // fails the unboxing cast with ClassCastException, which the RuntimeException
                // catch also handles.
                if (!Double.isFinite(speed) || speed <= 0.0) {
                    throw new IllegalStateException("Invalid native takeoff speed");
                }
                api = new Api(port, player, resolve, accepts, target.getMethod("dimension"),
                        port.getMethod("pos"), player.getMethod("playerId"), playerCtor, airport,
                        toPlayer, add, Class.forName(root + "hud.AirCourierHudSync")
                                .getMethod("onCourierTaskStarted", MinecraftServer.class, task),
                        Class.forName(root + "flight.AirCourierFlightMath")
                                .getMethod("sanitizeNonNegativeDirection", Vec3.class), speed);
            } catch (ReflectiveOperationException | RuntimeException | LinkageError incompatible) {
                // Any failure leaves api null, so ready returns false for the rest of the run.
                FeedMePackages.LOGGER.warn("FMP Phantom returns disabled: native task API "
                        + "unavailable", incompatible);
            }
        }
        return api != null;
    }

    /** Only non-empty stacks without any component changes qualify. */
    public static boolean carrierUsable(ItemStack carrier) {
        // ready is checked last, so synchronized discovery runs only for carriers that otherwise
        // qualify.
        return !carrier.isEmpty() && carrier.getComponentsPatch().isEmpty() && ready();
    }

    /**
     * Any reflective, runtime or linkage failure answers false, and no task is built or recorded.
     */
    public static boolean canDispatch(LivingEntity bearer, ItemStack box) {
        if (!(bearer.level() instanceof ServerLevel level)
                || !level.getServer().isSameThread() || !ready()) return false;
        try {
            // Uses the same origin as launch: the bearer's position raised by 0.01. Null is passed
            // for the optional dimension and position arguments.
            Object target = api.resolve.invoke(null, level, box,
                    bearer.position().add(0, 0.01, 0), null, null);
            LivingEntity maidRecipient = maidRecipient(level.getServer(), box);
            // Phantom does not resolve a maid recipient itself; target the maid directly.
            if (target == null && maidRecipient != null) target = maidTarget(maidRecipient);
            // Checks run in order: a target exists, the maid route is allowed, then Phantom
            // accepts the box for that target.
            return target != null
                    && maidRouteReady(bearer, maidRecipient, api.port.isInstance(target))
                    && Boolean.TRUE.equals(api.accepts.invoke(null, level, target, box));
        } catch (ReflectiveOperationException | RuntimeException | LinkageError unavailable) {
            return false;
        }
    }

    /**
     * A non-maid sending to a non-maid needs nothing more. Any maid involvement needs maid
     * compatibility and Phantom maid flight. A maid recipient also needs the phantom102 mixins,
     * and a maid sending to a port also needs portReady. Example: a maid sending to a player, with
     * no maid recipient, returns true once flight is ready.
     */
    private static boolean maidRouteReady(LivingEntity bearer, LivingEntity maidRecipient, boolean port) {
        boolean source = MaidCompatibility.isMaid(bearer);
        if (!source && maidRecipient == null) return true;
        if (!MaidCompatibility.enabled() || !PhantomMaidCompat.flightReady()) return false;
        if (maidRecipient != null && !OptionalMixins.phantom102Compatible()) return false;
        return !source || !port || PhantomMaidCompat.portReady();
    }

    public static TransportDispatch.Result send(ServerPlayer player, ItemStack box) {
        // The player is both the bearer and the owner who gets the return.
        return launch(player, player.getUUID(), box);
    }

    public static TransportDispatch.Result sendForMaid(LivingEntity maid, ItemStack box) {
        // Only a tamable with an owner UUID can send, and that owner becomes the reward receiver.
        return maid instanceof TamableAnimal tamed && tamed.getOwnerUUID() != null
                ? launch(maid, tamed.getOwnerUUID(), box)
                : TransportDispatch.Result.known(false, "phantom");
    }

    private static TransportDispatch.Result launch(LivingEntity bearer, UUID returnOwner, ItemStack box) {
        MinecraftServer server = bearer.getServer();
        // Thread and readiness are checked before any reflective call, because the tasks are
        // created and registered on the server thread.
        if (server == null || !server.isSameThread() || !ready()) {
            return TransportDispatch.Result.known(false, "phantom");
        }
        if (!(bearer.level() instanceof ServerLevel level)) {
            return TransportDispatch.Result.known(false, "phantom");
        }
        // Once the task may have entered Phantom's registry, a failure leaves the ownership
        // of the box uncertain.
        boolean mayOwnCargo = false;
        // Declared outside the try so the catch block can drop bookkeeping for a task that was
        // already built.
        Object task = null;
        try {
            Vec3 origin = bearer.position().add(0, 0.01, 0);
            Object target = api.resolve.invoke(null, level, box, origin, null, null);
            LivingEntity maidRecipient = maidRecipient(server, box);
            // Phantom does not resolve a maid recipient itself; target the maid directly.
            if (target == null && maidRecipient != null) {
                target = maidTarget(maidRecipient);
            }
            if (target == null
                    || !maidRouteReady(bearer, maidRecipient, api.port.isInstance(target))
                    || !Boolean.TRUE.equals(api.accepts.invoke(null, level, target, box))) {
                return TransportDispatch.Result.known(false, "phantom");
            }
            Vec3 look = bearer.getLookAngle();
            // The look vector is flattened (y set to 0) and passed through Phantom's direction
            // sanitizer. Velocity is that direction times takeoffSpeed, plus 0.15 upward. If the
            // sanitizer returned (1,0,0) and the speed were 0.5, the velocity would be (0.5, 0.15,
            // 0).
            Vec3 direction = (Vec3) api.direction.invoke(null,
                    new Vec3(look.x, 0.0, look.z));
            Vec3 velocity = direction.scale(api.takeoffSpeed).add(0.0, 0.15F, 0.0);
            Object targetDimension = api.dimension.invoke(target);
            UUID taskId = UUID.randomUUID();
            UUID rewardReceiver = returnOwner;
            LivingEntity maid = bearer instanceof TamableAnimal tamed && MaidCompatibility.isMaid(tamed)
                    ? tamed : null;
            // The maid's own UUID is the sender identity only when a maid sends to a port. In
            // every other case the return owner is used.
            UUID senderId = maid != null && api.port.isInstance(target)
                    ? maid.getUUID() : rewardReceiver;
            if (api.port.isInstance(target)) {
                // The port's position is the destination, and the two nulls after velocity leave
                // the optional dimension and position unset.
                task = api.airportTask.invoke(null, taskId, box, level, targetDimension, api.portPos.invoke(target),
                        origin, direction, velocity, null, null, rewardReceiver, taskId, senderId);
            } else if (api.player.isInstance(target)) {
                UUID receiver = (UUID) api.playerId.invoke(target);
                // A real player receiver must be online. A maid recipient's UUID is not in the
                // player list, so the check is skipped for it.
                if (maidRecipient == null && server.getPlayerList().getPlayer(receiver) == null) {
                    return TransportDispatch.Result.known(false, "phantom");
                }
                task = api.playerTask.invoke(null, taskId, box, level, receiver,
                        targetDimension, origin, direction, velocity, null, null,
                        rewardReceiver, taskId, senderId);
            } else return TransportDispatch.Result.known(false, "phantom");
            if (task == null) {
                return TransportDispatch.Result.known(false, "phantom");
            }
            // Bookkeeping happens before registration, so a refusal here means Phantom never saw
            // the task. forget clears any partial record.
            if (maid != null) {
                // A dispatching maid's task is remembered for its return.
                if (!MaidPhantomTasks.rememberReturn(task, maid)) {
                    MaidPhantomTasks.forget(task);
                    return TransportDispatch.Result.known(false, "phantom");
                }
            } else if (maidRecipient != null && !MaidPhantomTasks.remember(task, maidRecipient)) {
                // A maid recipient's task must be remembered; otherwise the parcel stays with
                // the caller.
                MaidPhantomTasks.forget(task);
                return TransportDispatch.Result.known(false, "phantom");
            }
            // Set just before addTask. From here on, only addTask can reach the outer catch,
            // because the HUD and diagnostic calls catch their own failures.
            mayOwnCargo = true;
            api.addTask.invoke(null, server, task);
            // Caught separately so a HUD failure cannot turn a registered flight into a failed
            // result.
            try {
                api.notifyHud.invoke(null, server, task);
            } catch (ReflectiveOperationException | RuntimeException | LinkageError hudFailure) {
                // The task is accepted and still owns its cargo; HUD visibility is not delivery.
                FeedMePackages.LOGGER.warn("FMP phantom: HUD notification failed; the flight is unaffected",
                        hudFailure);
            }
            // Has its own try with an empty catch, so a diagnostic failure cannot change the
            // result.
            try {
                // Diagnostic only; failures are ignored.
                MaidPhantomTasks.note("dispatch: kind=" + (api.port.isInstance(target) ? "port" : "player")
                        + " sourceIdentity=" + senderId
                        + " dispatcher=" + (maid == null ? "none" : maid.getUUID().toString())
                        + " registry=" + MaidPhantomTasks.registryState(task)
                        + " taskSourcePlayer=" + MaidPhantomTasks.sourcePlayer(task));
            } catch (RuntimeException | LinkageError diagnosticFailure) {
            }
            return TransportDispatch.Result.known(true, "phantom");
        } catch (ReflectiveOperationException
                | RuntimeException
                | LinkageError failure) {
            // Unwraps InvocationTargetException to report the real cause. VirtualMachineError and
            // ThreadDeath are rethrown instead of being reported as a result.
            Throwable cause = failure instanceof InvocationTargetException wrapped
                    ? wrapped.getCause()
                    : failure;
            if (cause instanceof VirtualMachineError fatal) {
                throw fatal;
            }
            if (cause instanceof ThreadDeath stopped) {
                throw stopped;
            }
            // Method.invoke throws these two directly, before Phantom runs, so even after
            // mayOwnCargo is set they mean the task was never added.
            boolean refusedEntry = failure instanceof IllegalAccessException
                    || failure instanceof IllegalArgumentException;
            // NOT_SENT: the box stays with the caller, so maid bookkeeping for the task is
            // dropped.
            if (!mayOwnCargo || refusedEntry) {
                if (task != null) {
                    // Drop any bookkeeping recorded for the constructed task.
                    MaidPhantomTasks.forget(task);
                }
                return new TransportDispatch.Result(
                        TransportDispatch.Outcome.NOT_SENT,
                        "phantom",
                        cause);
            }
            // UNCERTAIN: addTask may have stored the task, so its bookkeeping is kept.
            return new TransportDispatch.Result(
                    TransportDispatch.Outcome.UNCERTAIN,
                    "phantom",
                    cause);
        }
    }

    /**
     * The maid addressed by the parcel when it is found and can receive the box, otherwise
     * {@code null}.
     */
    private static LivingEntity maidRecipient(MinecraftServer server, ItemStack box) {
        // A maid is returned only if the address parses as a maid recipient, the maid is found,
        // and it can receive the box. Any runtime or linkage failure counts as no maid.
        try {
            String address = PackageItem.getAddress(box);
            if (MaidAccess.recipient(address) == null) {
                return null;
            }
            LivingEntity maid = MaidAccess.find(server, address);
            if (maid == null) return null;
            return MaidCompatibility.canReceive(maid, box) ? maid : null;
        } catch (RuntimeException | LinkageError notOurs) {
            return null;
        }
    }

    /**
     * A Phantom {@code PlayerTarget} for the maid's UUID and dimension, or {@code null} when it
     * cannot be constructed.
     */
    private static Object maidTarget(LivingEntity maid) {
        // Uses the maid's UUID and current dimension. Returning null on failure makes the caller
        // treat the parcel as having no target.
        try {
            return api.playerCtor.newInstance(maid.getUUID(), maid.level().dimension());
        } catch (ReflectiveOperationException | RuntimeException | LinkageError notOurs) {
            return null;
        }
    }
}
