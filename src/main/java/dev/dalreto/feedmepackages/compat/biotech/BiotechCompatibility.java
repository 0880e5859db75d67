/*
 * Bridges this mod's package dispatch to the Create Biotech allay courier through reflection, so
 * the optional mod is never linked at compile time. `initialize` looks up every needed class,
 * constructor, method, field and enum constant once and sets `ready` only if all are found. The
 * other methods go through `call`, `get`, `set` and `create` using those lookups. `send` resolves
 * a player, maid or allay port target, builds a native courier task and registers it. `resolve`
 * and `markTarget` let a package sealed for a maid travel as if it were addressed to a player.
 */
package dev.dalreto.feedmepackages.compat.biotech;

import com.simibubi.create.content.logistics.box.PackageItem;

import dev.dalreto.feedmepackages.FeedMePackages;
import dev.dalreto.feedmepackages.compat.TransportDispatch;
import dev.dalreto.feedmepackages.compat.maid.MaidAccess;
import dev.dalreto.feedmepackages.compat.maid.MaidCompatibility;
import dev.dalreto.feedmepackages.logistics.ParcelSeal;
import dev.dalreto.feedmepackages.logistics.ReceiveService;
import dev.dalreto.feedmepackages.mixin.OptionalMixins;
import dev.dalreto.feedmepackages.registry.FmpRegistries;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;

public final class BiotechCompatibility {
    /**
     * Package prefix from `OptionalMixins`, prepended to every Biotech class name looked up below.
     */
    private static String root;
    private BiotechCompatibility() {}

    /**
     * Filled only by `initialize` under short keys such as "resolve" or "port.pos", then read by
     * `call`, `get` and `set`.
     */
    private static final Map<String, Method> METHODS = new HashMap<>();
    private static final Map<String, Field> FIELDS = new HashMap<>();
    private static Constructor<?> playerTarget, resolvedTarget, deliveryResult;
    private static Class<?> portTarget;
    private static Object launchMode, returnMission;
    private static Field savedData;
    /**
     * Stays false unless every lookup in `initialize` succeeds; public entry points check it
     * before making any reflective call.
     */
    private static boolean ready;
    public static boolean ready() { return ready; }

    public static void initialize() {
        // When the mixins are not compatible, the warning is logged only if create_biotech is
        // actually installed, so servers without the mod log nothing.
        if (!OptionalMixins.biotechCompatible()) {
            if (ModList.get().isLoaded("create_biotech")) FeedMePackages.LOGGER.warn("FMP Allay Courier adapter disabled: required native interfaces unavailable");
            return;
        }
        try {
            root = OptionalMixins.biotechRoot();
            Class<?> dispatch = Class.forName(root + "logistics.courier.AllayCourierDispatchService");
            Class<?> task = Class.forName(root + "logistics.courier.AllayCourierTask");
            Class<?> manager = Class.forName(root + "logistics.courier.AllayCourierTaskManager");
            Class<?> saved = Class.forName(root + "logistics.courier.AllayCourierTaskSavedData");
            Class<?> target = Class.forName(root + "logistics.courier.AllayCourierTarget");
            portTarget = Class.forName(target.getName() + "$AllayPortTarget");
            Class<?> player = Class.forName(target.getName() + "$PlayerTarget");
            Class<?> port = Class.forName(root + "block.allayport.AllayPortBlockEntity");
            Class<?> mode = Class.forName(root + "logistics.courier.AllayCourierReturnMode");
            Class<?> mission = Class.forName(root + "entity.courier.AllayCourierEntity$Mission");
            Class<?> delivery = Class.forName(root + "logistics.courier.AllayCourierDeliveryService");
            playerTarget = player.getConstructor(UUID.class, ResourceKey.class);
            resolvedTarget = task.getDeclaredClasses().length == 0 ? null : Class.forName(task.getName() + "$ResolvedTarget")
                .getDeclaredConstructor(ServerLevel.class, port, ServerPlayer.class);
            // A missing nested type fails here and disables the adapter below
            resolvedTarget.setAccessible(true);
            deliveryResult = Class.forName(delivery.getName() + "$DeliveryResult")
                .getConstructor(boolean.class, boolean.class, boolean.class);
            // A static field, so it is read with a null receiver; the same launch mode is passed
            // to both task factories in `send`.
            launchMode = mode.getField("DEFAULT_FOR_PLAYER_LAUNCH").get(null);
            // Picks the enum constant by its `toString` text; if it is absent, `orElseThrow`
            // raises a RuntimeException, which the catch below turns into a disabled adapter.
            returnMission = Arrays.stream(mission.getEnumConstants())
                .filter(e -> e.toString().equals("CARRIER_RETURN_TO_PLAYER")).findFirst().orElseThrow();

            bind("resolve", dispatch, "resolvePackageTarget", ServerLevel.class, ItemStack.class, Vec3.class, ResourceKey.class, BlockPos.class);
            bind("findPlayer", dispatch, "findPlayer", ServerLevel.class, String.class, ItemStack.class, Vec3.class);
            bind("distance", dispatch, "withinDeliveryDistance", ServerLevel.class, ServerLevel.class, Vec3.class, Vec3.class);
            bind("canTarget", Class.forName(root + "logistics.courier.AllayCourierDimensionRules"), "canTarget", ServerLevel.class, ResourceKey.class);
            bind("portTask", task, "forPackageToAllayPort", UUID.class, ItemStack.class, ServerLevel.class, ResourceKey.class, BlockPos.class,
                UUID.class, Vec3.class, Vec3.class, ResourceKey.class, BlockPos.class, UUID.class, UUID.class, mode);
            bind("playerTask", task, "forPackageToPlayer", UUID.class, ItemStack.class, ServerLevel.class, UUID.class, ResourceKey.class,
                Vec3.class, Vec3.class, ResourceKey.class, BlockPos.class, UUID.class, UUID.class, mode);
            bind("add", manager, "addTask", MinecraftServer.class, task);
            bind("hasTask", saved, "hasTask", UUID.class);
            bind("plain", Class.forName(root + "item.allaycourier.AllayCourierItem"), "isPlainCarrier", ItemStack.class);
            bind("targetPort", task, "resolveTargetAllayPort", ServerLevel.class);
            bind("reset", task, "resetForReturn", mission);
            bind("remove", task, "markRemoved");
            bind("depart", task, "beginPortDeparture", port, boolean.class);
            bind("dropCarrier", delivery, "dropCarrierOnly", ServerLevel.class, Vec3.class);
            bind("fail", delivery, "failAndDrop", ItemStack.class, mission, ServerLevel.class, Vec3.class);
            // Binds zero-argument accessors by name, so `call("port.pos", target)` reads that
            // component from a resolved target object.
            for (String name : List.of("dimension", "pos", "subLevelId")) bind("port." + name, portTarget, name);
            for (String name : List.of("dimension", "playerId")) bind("player." + name, player, name);
            for (String name : List.of("box", "mission", "returnMode", "targetDimension", "targetAllayPortPos",
                "targetAllayPortSubLevelId", "targetPlayerId", "currentDimension", "position")) {
                // `getDeclaredField` finds only fields declared on the task class itself; one
                // missing name aborts the whole setup.
                Field field = task.getDeclaredField(name);
                field.setAccessible(true);
                FIELDS.put(name, field);
            }
            // Later read with `get(null)` in `send`, so it is treated as a static field.
            savedData = manager.getDeclaredField("savedData");
            savedData.setAccessible(true);
            ready = true;
            FeedMePackages.LOGGER.info("FMP Biotech native player/maid courier ports ready: {}", root);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError incompatible) {
            // Any lookup failure leaves the adapter fully off instead of half-bound.
            ready = false;
            FeedMePackages.LOGGER.warn("FMP Biotech courier adapter disabled: native ports changed", incompatible);
        }
    }

    /**
     * Uses exact parameter types, so any signature change in Biotech raises NoSuchMethodException
     * and disables the adapter.
     */
    private static void bind(String key, Class<?> type, String name, Class<?>... args)
        throws ReflectiveOperationException {
        Method method = type.getDeclaredMethod(name, args);
        method.setAccessible(true);
        METHODS.put(key, method);
    }

    /**
     * Unwraps reflective failures: Errors and RuntimeExceptions thrown by the native method are
     * rethrown unchanged, checked causes are wrapped in IllegalStateException, and access failures
     * are reported as the port being unavailable.
     */
    static Object call(String name, Object target, Object... args) {
        try { return METHODS.get(name).invoke(target, args); }
        catch (InvocationTargetException failed) {
            if (failed.getCause() instanceof Error error) throw error;
            if (failed.getCause() instanceof RuntimeException runtime) throw runtime;
            throw new IllegalStateException("Native Biotech port failed: " + name, failed.getCause());
        }
        catch (ReflectiveOperationException failed) { throw new IllegalStateException(
            "Native Biotech port unavailable: " + name, failed); }
    }
    static Object get(Object task, String name) {
        try { return FIELDS.get(name).get(task); } catch (IllegalAccessException failed) { throw new IllegalStateException(failed); }
    }
    static void set(Object task, String name, Object value) {
        try { FIELDS.get(name).set(task, value); } catch (IllegalAccessException failed) { throw new IllegalStateException(failed); }
    }
    static Object create(Constructor<?> constructor, Object... args) {
        try { return constructor.newInstance(args); } catch (ReflectiveOperationException failed) {
            throw new IllegalStateException("Native Biotech value unavailable", failed); }
    }
    public static ItemStack carrier() {
        return new ItemStack(BuiltInRegistries.ITEM.get(
            ResourceLocation.parse("create_biotech:allay_courier")));
    }
    public static boolean carrierUsable(ItemStack stack) {
        // `ready` short-circuits first, so no lookup is used when binding failed.
        return ready && (boolean) call("plain", null, stack);
    }
    public static boolean reservedAddress(ItemStack box) {
        String address = PackageItem.getAddress(box);
        // Addresses starting with "FMP@" (player routing) or the maid prefix are reserved for this
        // adapter, but only while it is ready.
        return ready && (address.startsWith("FMP@") || address.startsWith(MaidAccess.ADDRESS_PREFIX));
    }
    public static Object resolve(ServerLevel level, ItemStack box, Vec3 origin) {
        String address = PackageItem.getAddress(box);
        // The four-character "FMP@" prefix is removed before the player lookup, so "FMP@name"
        // searches for "name".
        if (address.startsWith("FMP@")) return call("findPlayer", null, level, address.substring(4), box, origin);
        LivingEntity maid = destination(level.getServer(), box);
        // A maid counts as reachable only if Biotech allows targeting her dimension from this
        // level and she is within delivery distance of the origin.
        if (maid == null || !(boolean) call("canTarget", null, level, maid.level().dimension())
            || !(boolean) call("distance", null, level, (ServerLevel) maid.level(), maid.position(), origin)) return null;
        // The maid is wrapped as a native player target with her own UUID and dimension, so
        // Biotech flies to her like a player.
        return create(playerTarget, maid.getUUID(), maid.level().dimension());
    }
    static LivingEntity destination(MinecraftServer server, ItemStack box) {
        // A fluid parcel seal takes priority over the plain parcel seal when both are present.
        ParcelSeal seal = box.has(FmpRegistries.FLUID_PARCEL_SEAL.get())
            ? box.get(FmpRegistries.FLUID_PARCEL_SEAL.get()) : box.get(FmpRegistries.PARCEL_SEAL.get());
        // A seal whose address no longer matches the package address is ignored, so a readdressed
        // package does not go to the sealed maid.
        if (seal == null || !seal.address().equals(PackageItem.getAddress(box))) return null;
        LivingEntity maid = MaidAccess.find(server, seal.address());
        // The found maid must match the seal's stored UUID and her endpoint must accept this box;
        // otherwise no destination is returned.
        return maid != null && seal.playerId().equals(maid.getUUID())
            && ReceiveService.canReceive(MaidAccess.endpoint(maid), box) ? maid : null;
    }
    public static void markTarget(Object task, ServerLevel level, ItemStack box) {
        // Works only on tasks that also implement `BiotechTaskLink`; other tasks are left
        // unchanged.
        if (!ready || !(task instanceof BiotechTaskLink link)) return;
        LivingEntity maid = destination(level.getServer(), box);
        // A TamableAnimal is needed to read the owner UUID stored on the link.
        if (!(maid instanceof TamableAnimal pet)) return;
        link.fmp$target(maid.getUUID());
        link.fmp$owner(pet.getOwnerUUID());
        set(task, "targetPlayerId", null);
    }
    public static boolean canDispatch(LivingEntity bearer, ItemStack box) {
        // Only server-side bearers qualify; the trailing nulls leave the dimension and position
        // arguments of the native resolver empty.
        return ready && bearer.level() instanceof ServerLevel level
            && call("resolve", null, level, box, bearer.position(), null, null) != null;
    }
    public static TransportDispatch.Result send(LivingEntity bearer, ItemStack box) {
        if (!canDispatch(bearer, box)) return result(TransportDispatch.Outcome.NOT_SENT, null);
        ServerLevel level = (ServerLevel) bearer.level();
        // A player owns its own dispatch and a tamed bearer's owner owns it; any other bearer has
        // no owner and is refused.
        UUID owner = bearer instanceof ServerPlayer ? bearer.getUUID()
            : bearer instanceof TamableAnimal pet ? pet.getOwnerUUID() : null;
        if (owner == null) return result(TransportDispatch.Outcome.NOT_SENT, null);
        // The same random id is used to build the task and, on failure, to check whether it was
        // stored.
        UUID id = UUID.randomUUID();
        boolean entered = false;
        try {
        // The target is resolved again here rather than reused from `canDispatch`.
        Object target = call("resolve", null, level, box, bearer.position(), null, null);
        if (target == null) return result(TransportDispatch.Outcome.NOT_SENT, null);
        // A port target selects the port-task factory with its dimension, position and sub-level
        // id; any other target is read as a player target. Both take the bearer's eye position and
        // look direction as launch origin and heading.
        Object task = portTarget.isInstance(target)
            ? call("portTask", null, id, box, level, call("port.dimension", target), call("port.pos", target),
            call("port.subLevelId", target), bearer.getEyePosition(), bearer.getLookAngle(), null, null, null, owner, launchMode)
            : call("playerTask", null, id, box, level, call("player.playerId", target), call("player.dimension", target),
            bearer.getEyePosition(), bearer.getLookAngle(), null, null, null, owner, launchMode);
        // Maid bearers record themselves as source and their owner on the task link.
        if (MaidCompatibility.isMaid(bearer)) {
            BiotechTaskLink link = (BiotechTaskLink) task;
            link.fmp$source(bearer.getUUID());
            link.fmp$owner(owner);
        }
        // Set just before hand-off: a failure before this point means nothing was registered, so
        // it reports NOT_SENT.
        entered = true;
        // The manager's boolean result decides between SENT and NOT_SENT.
        return result((boolean) call("add", null, level.getServer(), task)
            ? TransportDispatch.Outcome.SENT : TransportDispatch.Outcome.NOT_SENT, null);
        } catch (RuntimeException | LinkageError failed) {
            // Once the task was handed over, check whether it was stored before reporting a failure
            if (entered) try {
                // If the task is found in saved data after an exception, it is reported as SENT
                // with the error attached, so the caller neither refunds the box nor launches it
                // again.
                Object data = savedData.get(null);
                if (data != null && (boolean) call("hasTask", data, id)) {
                    FeedMePackages.LOGGER.error("Biotech task {} registered before a later native error; no refund or second launch", id, failed);
                    return result(TransportDispatch.Outcome.SENT, failed);
                }
            } catch (ReflectiveOperationException | RuntimeException inspection) { failed.addSuppressed(inspection); }
            // A failure after hand-off with no confirmation that the task was stored is reported
            // as UNCERTAIN.
            return result(entered ? TransportDispatch.Outcome.UNCERTAIN : TransportDispatch.Outcome.NOT_SENT, failed);
        }
    }
    private static TransportDispatch.Result result(TransportDispatch.Outcome outcome, Throwable failure) {
        // Every result is tagged "biotech" as its transport name.
        return new TransportDispatch.Result(outcome, "biotech", failure);
    }
    /**
     * Builds a native resolved target for the given level with no port and no player.
     */
    static Object resolved(ServerLevel level) { return create(resolvedTarget, level, null, null); }
    /**
     * The first DeliveryResult flag is always true; the caller sets only the returning and
     * delivered flags.
     */
    static Object delivered(boolean returning, boolean packageDelivered) {
        return create(deliveryResult, true, returning, packageDelivered);
    }
    static Object returnMission() { return returnMission; }
}
