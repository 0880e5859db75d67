/*
 * Decides whether a package riding a Create belt should leave as a Phantom courier task to a maid,
 * or stay with the belt's own handling. launchIfMaid checks the gates, takes the cargo out of the
 * carrier and asks MaidPhantomLaunch for a player target. It then finds the live maid, works out
 * the return dimension and port, and reads spawn, direction and motion from Phantom's launch
 * geometry. It builds a task and passes it to MaidPhantomTasks and PhantomTaskSubmission.
 * launchCarrierIfMaid does the same for a carrier returning to a maid on the modern integration.
 * Both paths share the static handles that wired() fills.
 */
package dev.dalreto.feedmepackages.compat.maid.phantom.v102;

import com.simibubi.create.content.kinetics.belt.BeltBlockEntity;
import com.simibubi.create.content.kinetics.belt.transport.TransportedItemStack;

import dev.dalreto.feedmepackages.FeedMePackages;
import dev.dalreto.feedmepackages.compat.PhantomTaskSubmission;
import dev.dalreto.feedmepackages.compat.maid.MaidAccess;
import dev.dalreto.feedmepackages.compat.maid.phantom.PhantomMaidCompat;
import dev.dalreto.feedmepackages.mixin.OptionalMixins;

import java.lang.reflect.Method;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Launches a belt carrier whose package is addressed to a maid as a native
 * Phantom courier task. Recipient and landing geometry come from Phantom's
 * own handlers, reached reflectively; every member is resolved before first
 * use (see {@link #wired}). A wiring failure is logged once and the belt
 * keeps its native behaviour.
 */
public final class MaidPhantomBeltLaunch {

    private MaidPhantomBeltLaunch() {}

    /**
     * Reasons already logged by note; Set.add on this concurrent set tests for and records a
     * reason in one step.
     */
    private static final Set<String> REPORTED = ConcurrentHashMap.newKeySet();

    /**
     * Filled by wired(); they are read without locking only after the volatile wired flag is seen
     * true, whose write publishes them.
     */
    private static Method copyCargoPackage, getReturnTarget, getHudEntryId,
            findSourcePhantomPortPos, resolvePackageTarget, getLaunchGeometry,
            launchSpawnPos, launchDirection, launchMotion, forPackageToPlayer,
            addTask, onCourierTaskStarted;
    /**
     * Phantom's player-target class, used for instanceof checks and for reading its playerId and
     * dimension accessors by name.
     */
    private static Class<?> playerTargetType;
    /**
     * wired becomes true only after every handle is assigned; wiringFailed only limits the warning
     * to one line, and lookup is retried on later calls because wired stays false.
     */
    private static volatile boolean wired, wiringFailed;

    /**
     * @return true if the carrier was launched as a maid courier; false to
     *         leave it native. Every refusal is logged once per reason.
     */
    public static boolean launchIfMaid(BeltBlockEntity belt, TransportedItemStack segment) {
        // Wiring is checked first so every handle used below is non-null.
        if (!wired()) return refuse("reflective wiring unavailable");
        if (belt == null || segment == null) return refuse("no belt item");
        // The capability gate and the v102 belt shape gate must both pass; either one failing
        // leaves the belt native.
        if (!PhantomMaidCompat.enabled()) return refuse("capability gate disabled");
        if (!OptionalMixins.phantom102BeltCompatible()) return refuse("shape gate refused");
        // Only server levels launch couriers; a client-side belt is refused here.
        if (!(belt.getLevel() instanceof ServerLevel serverLevel)) return refuse("not a server level");
        MinecraftServer server = serverLevel.getServer();
        if (server == null) return refuse("no server");
        try {
            ItemStack carrier = segment.stack;
            if (carrier == null || carrier.isEmpty()) return refuse("empty belt stack");

            // Phantom's static helper pulls the cargo package out of the carrier item; a carrier
            // with nothing packed gives empty and is refused.
            ItemStack cargo = (ItemStack) copyCargoPackage.invoke(null, carrier);
            if (cargo == null || cargo.isEmpty()) return refuse("no cargo package on the carrier");

            // nativeTargetFor gives a player target only for a package addressed to a maid who
            // exists and can accept this cargo; any other address gives null.
            Object target = MaidPhantomLaunch.nativeTargetFor(server, cargo);
            if (target == null || !playerTargetType.isInstance(target))
                return refuse("not our maid address (or she cannot receive)");
            // The target's playerId is the maid's entity UUID, which maidOf looks up across all
            // levels.
            UUID playerId = (UUID) playerTargetType.getMethod("playerId").invoke(target);
            LivingEntity maid = maidOf(server, playerId);
            if (maid == null) return refuse("maid not reachable with an active pendant");

            // The carrier's remembered return target wins, else the source port of the belt.
            Optional<?> rememberedReturn = optional(getReturnTarget.invoke(null, carrier));
            // A present remembered target supplies both dimension and port through its accessors;
            // if an accessor returns null, map yields empty and the belt's own dimension or the
            // source-port search is used. The port search runs even when a target is remembered,
            // because orElse evaluates its argument first.
            ResourceKey<Level> sourceDim = rememberedReturn.map(MaidPhantomBeltLaunch::dimension).orElse(serverLevel.dimension());
            BlockPos sourcePos = rememberedReturn.map(MaidPhantomBeltLaunch::pos)
                    .orElse((BlockPos) findSourcePhantomPortPos.invoke(null, belt));

            // Diagnostic only: the native resolver's target is never used,
            // the task is built from our own resolved maid.
            try {
                // The belt block's centre is the origin, with the return location just resolved.
                Object verified = resolvePackageTarget.invoke(null, serverLevel, cargo,
                        Vec3.atCenterOf(belt.getBlockPos()), sourceDim, sourcePos);
                if (verified == null || !playerTargetType.isInstance(verified)) {
                    note("native resolver returned no player target; building the task from our own maid target");
                } else if (!playerId.equals(playerTargetType.getMethod("playerId").invoke(verified))) {
                    note("native resolver disagreed about the recipient; using our own maid target");
                }
            } catch (ReflectiveOperationException | RuntimeException verifyProbe) {
                note("native resolver threw; building the task from our own maid target");
            }

            // Phantom's own belt hook computes spawn point, heading and initial motion, so the
            // courier leaves the belt the way a native launch would.
            Object geometry = getLaunchGeometry.invoke(null, serverLevel, belt, segment);
            if (geometry == null) return refuse("no native launch geometry");
            Vec3 spawn = (Vec3) launchSpawnPos.invoke(geometry);
            Vec3 direction = (Vec3) launchDirection.invoke(geometry);
            Vec3 motion = (Vec3) launchMotion.invoke(geometry);
            if (spawn == null || direction == null || motion == null)
                return refuse("incomplete native launch geometry");

            // Arguments follow the thirteen-parameter signature resolved in wired(): a fresh task
            // id, the cargo, the level, the maid's id and dimension, the three launch vectors, and
            // the return dimension and port. Of the three UUID slots, only the HUD entry id read
            // from the carrier is filled.
            Object task = forPackageToPlayer.invoke(null, UUID.randomUUID(), cargo, serverLevel,
                    playerId, playerTargetType.getMethod("dimension").invoke(target), spawn,
                    direction, motion, sourceDim, sourcePos, null,
                    getHudEntryId.invoke(null, carrier), null);
            if (task == null) return refuse("native task factory returned null");

            // The task is registered with the maid before submission; if registration refuses,
            // nothing has been submitted yet, so false returns without a log line.
            if (!MaidPhantomTasks.remember(task, maid)) return false;
            PhantomTaskSubmission.Prepared prepared = PhantomTaskSubmission.prepare(server, task);
            // Every failure after remember undoes it with forget, so a registered task always has
            // a submitted flight.
            if (prepared == null) {
                MaidPhantomTasks.forget(task);
                return false;
            }
            boolean submitted = prepared.submit();
            if (!submitted) MaidPhantomTasks.forget(task);
            return submitted;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
            return refuse("launch threw: " + failure.getClass().getSimpleName() + ": " + failure.getMessage());
        }
    }

    /** Finds the maid in any level, only while her access is active. */
    private static LivingEntity maidOf(MinecraftServer server, UUID playerId) {
        if (playerId == null) return null;
        // Every level is scanned because the maid may be in a different dimension from the belt;
        // an entity whose access is not active is skipped and the search continues.
        for (ServerLevel level : server.getAllLevels()) {
            if (level.getEntity(playerId) instanceof LivingEntity living
                    && MaidAccess.resolve(living).active()) return living;
        }
        return null;
    }

    /**
     * A null or non-Optional reflective result counts as absent.
     */
    private static Optional<?> optional(Object value) {
        return value instanceof Optional<?> present ? present : Optional.empty();
    }

    /** Reads the return target's dimension reflectively. */
    private static ResourceKey<Level> dimension(Object portTarget) {
        // Any failure gives null, which inside Optional.map becomes empty, so the caller falls
        // back to the belt's dimension.
        try {
            return (ResourceKey<Level>) portTarget.getClass().getMethod("dimension").invoke(portTarget);
        } catch (ReflectiveOperationException | RuntimeException noDim) {
            return null;
        }
    }

    /**
     * Same pattern as dimension: a failure gives null and the source-port search is used instead.
     */
    private static BlockPos pos(Object portTarget) {
        try {
            return (BlockPos) portTarget.getClass().getMethod("pos").invoke(portTarget);
        } catch (ReflectiveOperationException | RuntimeException noPos) {
            return null;
        }
    }

    /** Per-reason de-dup so a recurring condition logs once per session. */
    private static void note(String why) {
        // Repeated reasons are suppressed for as long as the class stays loaded.
        if (REPORTED.add(why)) {
            FeedMePackages.LOGGER.info("FMP phantom belt: " + why);
        }
    }

    /** Reports why the launch was not taken over (once per distinct reason),
     *  then signals false so the belt follows its native path. */
    private static boolean refuse(String why) {
        // The prefix keeps refusal reasons apart from diagnostic notes in the shared dedup set.
        note("not taken over - " + why);
        return false;
    }

    /**
     * On the modern integration, a carrier whose player return target is a
     * maid is launched as a native carrier-return task to that maid.
     *
     * @return null to leave the carrier to the native handler, otherwise
     *         whether the task was submitted.
     */
    public static Boolean launchCarrierIfMaid(BeltBlockEntity belt, TransportedItemStack segment) {
        // Null, not false, when the integration is not modern or the level is client-side: null
        // hands the carrier back to the native handler, while false means it was claimed but not
        // launched.
        if (!PhantomMaidCompat.modern() || !(belt.getLevel() instanceof ServerLevel level)) return null;
        try {
            // These Phantom types are looked up by name on each call rather than through wired().
            Class<?> miniPhantom = Class.forName("com.yision.phantom.item.miniphantom.MiniPhantomItem");
            Optional<?> target = optional(miniPhantom.getMethod("getPlayerReturnTarget", ItemStack.class)
                    .invoke(null, segment.stack));
            // Only a return target that is a UUID is considered; any other kind, or none, stays
            // native.
            if (target.isEmpty() || !(target.get() instanceof UUID maidId)) return null;

            // Not one of our maids: the native player-return handler continues.
            LivingEntity maid = MaidPhantomTasks.maidByEntity(level.getServer(), maidId);
            if (maid == null) return null;
            // Once the carrier is known to be a maid's, missing wiring or flight support returns
            // false, not null.
            if (!wired() || !PhantomMaidCompat.flightReady()) return false;

            // Unlike launchIfMaid, a null geometry is not checked here; calling an accessor on
            // null throws, and the catch below turns that into a refusal.
            Object geometry = getLaunchGeometry.invoke(null, level, belt, segment);
            Method carrierFactory = Class.forName("com.yision.phantom.logistics.courier.AirCourierTask")
                    .getMethod("forCarrierReturnToPlayer", UUID.class, ServerLevel.class, UUID.class,
                            ResourceKey.class, Vec3.class, Vec3.class, Vec3.class);
            // The maid's current level gives the destination dimension, which may differ from the
            // belt's.
            Object task = carrierFactory.invoke(null, UUID.randomUUID(), level, maidId, maid.level().dimension(),
                    launchSpawnPos.invoke(geometry), launchDirection.invoke(geometry), launchMotion.invoke(geometry));
            // rememberReturn registers a return flight; a null preparation or a false submit both
            // undo it with forget.
            if (!MaidPhantomTasks.rememberReturn(task, maid)) return false;
            PhantomTaskSubmission.Prepared submission = PhantomTaskSubmission.prepare(level.getServer(), task);
            boolean submitted = submission != null && submission.submit();
            if (!submitted) MaidPhantomTasks.forget(task);
            return submitted;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
            return refuse("maid carrier launch failed: " + failure);
        }
    }

    /**
     * Double-checked locking: the volatile read skips the lock once wired, and the second read
     * under the lock keeps two threads from resolving the handles twice.
     */
    private static boolean wired() {
        if (wired) return true;
        synchronized (MaidPhantomBeltLaunch.class) {
            if (wired) return true;
            String driver = "com.yision.phantom.item.miniphantom.MiniPhantomItem";
            String dispatch = "com.yision.phantom.logistics.courier.AirCourierDispatchService";
            String beltHooks = "com.yision.phantom.logistics.courier.AirCourierBeltHooks";
            String taskName = "com.yision.phantom.logistics.courier.AirCourierTask";
            // The launch geometry is a nested type of the belt hooks class.
            String geometryName = beltHooks + "$LaunchGeometry";
            try {
                Class<?> driverClass = Class.forName(driver);
                copyCargoPackage = driverClass.getMethod("copyCargoPackage", ItemStack.class);
                getReturnTarget = driverClass.getMethod("getReturnTarget", ItemStack.class);
                getHudEntryId = driverClass.getMethod("getHudEntryId", ItemStack.class);
                findSourcePhantomPortPos = Class.forName("com.yision.phantom.logistics.courier.AirCourierHelper")
                        .getMethod("findSourcePhantomPortPos", BeltBlockEntity.class);
                Class<?> dispatchClass = Class.forName(dispatch);
                resolvePackageTarget = dispatchClass.getMethod("resolvePackageTarget", ServerLevel.class,
                        ItemStack.class, Vec3.class, ResourceKey.class, BlockPos.class);
                Class<?> beltHooksClass = Class.forName(beltHooks);
                // getDeclaredMethod with setAccessible reaches this method even when it is not
                // public, which getMethod cannot do.
                getLaunchGeometry = beltHooksClass.getDeclaredMethod("getLaunchGeometry",
                        ServerLevel.class, BeltBlockEntity.class, TransportedItemStack.class);
                getLaunchGeometry.setAccessible(true);
                Class<?> geometry = Class.forName(geometryName);
                launchSpawnPos = geometry.getMethod("spawnPos"); launchSpawnPos.setAccessible(true);
                launchDirection = geometry.getMethod("direction"); launchDirection.setAccessible(true);
                launchMotion = geometry.getMethod("motion"); launchMotion.setAccessible(true);
                Class<?> task = Class.forName(taskName);
                forPackageToPlayer = task.getMethod("forPackageToPlayer", UUID.class, ItemStack.class,
                        ServerLevel.class, UUID.class, ResourceKey.class, Vec3.class, Vec3.class, Vec3.class,
                        ResourceKey.class, BlockPos.class, UUID.class, UUID.class, UUID.class);
                addTask = Class.forName("com.yision.phantom.logistics.courier.AirCourierTaskManager")
                        .getMethod("addTask", MinecraftServer.class, task);
                onCourierTaskStarted = Class.forName("com.yision.phantom.logistics.courier.hud.AirCourierHudSync")
                        .getMethod("onCourierTaskStarted", MinecraftServer.class, task);
                // Assigned last; wired is set only after this line, so a failure anywhere above
                // leaves wired false even though earlier fields may already hold handles.
                playerTargetType = Class.forName("com.yision.phantom.logistics.courier.AirCourierTarget$PlayerTarget");
                wired = true;
                return true;
            } catch (ReflectiveOperationException | RuntimeException | LinkageError incompatible) {
                if (!wiringFailed) {
                    wiringFailed = true;
                    FeedMePackages.LOGGER.warn("FMP phantom belt: reflective wiring failed; the belt keeps native behaviour", incompatible);
                }
                wired = false;
                return false;
            }
        }
    }
}
