/*
 * Reads the bytecode of other mods' classes through MixinBytecodeHelper and decides whether each
 * class has the exact methods, fields and call sites that the mixins depend on. Each inspect
 * method loads a ClassNode and compares method names with JVM descriptors; some also count call or
 * field instructions inside a method. A missing or unreadable class gives false. Most results are
 * kept in static flags that the matching Compatible accessors read later, so an inspection must
 * run before its accessor can return true. inspectBiotech and inspectMaidTransport are
 * synchronized and reuse their first answer; the rest recompute on every call.
 */
package dev.dalreto.feedmepackages.mixin;

import com.mojang.logging.LogUtils;

import java.io.IOException;

import net.neoforged.fml.loading.LoadingModList;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.MethodNode;

/** Cached external-mod shape readiness checks. */
public final class MixinTransportShapes {

    /**
     * Three-state cache for inspectBiotech. Null means not yet inspected, and biotechCompatible
     * reads null as false.
     */
    private static Boolean biotechReady;
    /**
     * Package prefix for the Biotech courier classes. inspectBiotech replaces it with
     * com.yision.allay. when AllayCourierTask cannot be found under this prefix, and the new
     * prefix stays in place afterwards.
     */
    static String biotechRoot = "com.nobodiiiii.createbiotech.content.allay.";
    /**
     * Set only when the task class has no landingTarget of its own. It is true only if
     * AllayCourierPortRoute has a static landingTarget and the task's doFinishDeliveryAt calls it
     * with that same descriptor.
     */
    static boolean biotechRouteLanding;
    /**
     * A primitive, so factoryCompatible gives false until inspectFactoryOrderStamp has stored a
     * result.
     */
    private static boolean factoryReady;
    /**
     * Separate caches for the two modes of inspectMaidTransport, selected by its bee flag. Null
     * means that mode has not been inspected yet.
     */
    private static Boolean maidPaperReady;
    private static Boolean maidBeeReady;
    /**
     * Nothing in this class computes this flag. It is written only through setMobileStorageReady.
     */
    private static Boolean mobileStorageReady;
    /**
     * The phantom Boolean flags stay null until their inspect method runs. Each accessor uses
     * Boolean.TRUE.equals, so null reads as false.
     */
    private static Boolean phantom102Ready;
    private static Boolean phantom102PortReturnReady;
    private static Boolean phantom103PortReady;
    private static Boolean phantom103BeltReady;
    private static Boolean phantom102BeltReady;
    private static Boolean phantom103FlightReady;
    private static Boolean phantom102FlightReady;
    /**
     * Written only by inspectPhantom100Flight. As a primitive it starts out false.
     */
    private static boolean phantom100FlightReady;

    static boolean phantom100FlightCompatible() { return phantom100FlightReady; }

    /**
     * Requires AirCourierTask to have tickLanding(server, level) along with its resolve, finish,
     * return, save and load methods, and to have no resolveFlightTarget. That absence separates
     * this shape from the one inspectPhantom103Flight requires, where resolveFlightTarget must
     * exist.
     */
    static boolean inspectPhantom100Flight(String name) {
        try {
            ClassNode task = MixinBytecodeHelper.getClassNode(name);
            String minecraftServer = "Lnet/minecraft/server/MinecraftServer;";
            String serverLevel = "Lnet/minecraft/server/level/ServerLevel;";
            // Kept without the closing semicolon so suffixes can be appended. taskDesc +
            // "$ResolvedTarget;" gives the nested ResolvedTarget type, and taskDesc + ";" gives
            // the plain task type that load returns.
            String taskDesc = "Lcom/yision/phantom/logistics/courier/AirCourierTask";
            String vec3 = "Lnet/minecraft/world/phys/Vec3;";
            // Each of the three helper names must appear as a call, in some method of the task, to
            // AirCourierFlightTargets with parameters (profile, port block entity, player). The
            // return type is D for completionDistance and Vec3 for the other two, so
            // completionDistance must match "...ServerPlayer;)D" exactly. The && chain stops at
            // the first check that fails.
            phantom100FlightReady = MixinBytecodeHelper.hasMethod(task, "tickLanding", "(" + minecraftServer + serverLevel + ")V")
                && MixinBytecodeHelper.hasMethod(task, "resolveTarget", "(" + minecraftServer + ")" + taskDesc + "$ResolvedTarget;")
                && MixinBytecodeHelper.hasMethod(task, "doFinishDeliveryAt", "(" + minecraftServer + serverLevel + ")V")
                && MixinBytecodeHelper.hasMethod(task, "startCarrierReturn", "(" + minecraftServer + ")V")
                && MixinBytecodeHelper.hasMethod(task, "save", "(Lnet/minecraft/core/HolderLookup$Provider;Lnet/minecraft/nbt/CompoundTag;)Lnet/minecraft/nbt/CompoundTag;")
                && MixinBytecodeHelper.hasMethod(task, "load", "(Lnet/minecraft/core/HolderLookup$Provider;Lnet/minecraft/nbt/CompoundTag;)" + taskDesc + ";")
                && !MixinBytecodeHelper.hasMethod(task, "resolveFlightTarget", "(" + minecraftServer + ")" + taskDesc + "$FlightTarget;")
                && java.util.List.of("landingTarget", "cruiseTarget", "completionDistance").stream()
                    .allMatch(helper -> task.methods.stream().flatMap(m -> java.util.Arrays.stream(m.instructions.toArray()))
                        .anyMatch(instruction -> instruction instanceof org.objectweb.asm.tree.MethodInsnNode call
                            && call.owner.equals("com/yision/phantom/logistics/courier/flight/AirCourierFlightTargets")
                            && call.name.equals(helper)
                            && call.desc.equals("(Lcom/yision/phantom/logistics/courier/flight/AirCourierFlightProfile;"
                                + "Lcom/yision/phantom/block/phantomport/PhantomPortBlockEntity;"
                                + "Lnet/minecraft/server/level/ServerPlayer;)"
                                + (helper.equals("completionDistance") ? "D" : vec3))));
        } catch (ClassNotFoundException | IOException missing) { return false; }
        // Reached only when no lookup threw, so this returns the value just assigned.
        return phantom100FlightReady;
    }

    /**
     * No instances are made. Every member is static, and all state lives in the static fields.
     */
    private MixinTransportShapes() {}

    /**
     * Stores nothing. It returns true only when CourierTarget has getEntity returning Entity and
     * calls reports exactly 1 for the getActiveTarget(String) call inside manager's addPlane. Zero
     * such calls, or two, both give false.
     */
    static boolean inspectLegacyPaper(String name) {
        try {
            ClassNode manager = MixinBytecodeHelper.getClassNode(name);
            ClassNode courierTarget =
                MixinBytecodeHelper.getClassNode("com.kreidev.cmpackagecouriers.CourierTarget");
            return MixinBytecodeHelper.hasMethod(courierTarget, "getEntity", "()Lnet/minecraft/world/entity/Entity;")
                && MixinBytecodeHelper.calls(
                    manager,
                    "addPlane",
                    "(Lnet/minecraft/world/level/Level;Lnet/minecraft/world/phys/Vec3;FFLnet/minecraft/world/item/ItemStack;Z)Z",
                    "com/kreidev/cmpackagecouriers/CourierTarget",
                    "getActiveTarget",
                    "(Ljava/lang/String;)Lcom/kreidev/cmpackagecouriers/CourierTarget;"
                ) == 1;
        } catch (ClassNotFoundException | IOException missing) {
            // If either class is missing or unreadable, the shape counts as absent.
            return false;
        }
    }

    /**
     * These accessors only report cached results and never start an inspection, so calling one
     * before its inspect method gives false.
     */
    static boolean biotechCompatible() { return Boolean.TRUE.equals(biotechReady); }

    static boolean factoryCompatible() { return factoryReady; }

    static boolean mobileStorageCompatible() { return Boolean.TRUE.equals(mobileStorageReady); }

    /**
     * The only writer of mobileStorageReady in this class.
     */
    static void setMobileStorageReady(boolean ready) { mobileStorageReady = ready; }

    static boolean maidPaperCompatible() { return Boolean.TRUE.equals(maidPaperReady); }

    static boolean maidBeeCompatible() { return Boolean.TRUE.equals(maidBeeReady); }

    static boolean phantom102Compatible() { return Boolean.TRUE.equals(phantom102Ready); }

    static boolean phantom102FlightCompatible() { return Boolean.TRUE.equals(phantom102FlightReady); }

    static boolean phantom102BeltCompatible() { return Boolean.TRUE.equals(phantom102BeltReady); }

    static boolean phantom102PortReturnCompatible() { return Boolean.TRUE.equals(phantom102PortReturnReady); }

    static boolean phantom103FlightCompatible() { return Boolean.TRUE.equals(phantom103FlightReady); }

    static boolean phantom103PortCompatible() { return Boolean.TRUE.equals(phantom103PortReady); }

    static boolean phantom103BeltCompatible() { return Boolean.TRUE.equals(phantom103BeltReady); }

    /**
     * The first call does the work, and later calls return the cached Boolean. The method is
     * synchronized so that concurrent callers share a single inspection.
     */
    static synchronized boolean inspectBiotech() {
        if (biotechReady != null) return biotechReady;
        // Set to false before any lookup, so a failure caught at the end leaves a cached false and
        // later calls skip the inspection.
        biotechReady = false;
        // If no loaded mod has the id create_biotech, the answer is false and no class is read.
        if (LoadingModList.get().getMods().stream().noneMatch(m -> m.getModId().equals("create_biotech"))) return false;
        try {
            ClassNode courier;
            try {
                // The lookup first uses the prefix currently held in biotechRoot.
                courier = MixinBytecodeHelper.getClassNode(
                    biotechRoot + "logistics.courier.AllayCourierTask");
            } catch (ClassNotFoundException modernNamespace) {
                // Fallback prefix. If the class is absent here too, the retry below throws again,
                // and the outer catch turns that into a logged false.
                biotechRoot = "com.yision.allay.";
                courier = MixinBytecodeHelper.getClassNode(
                    biotechRoot + "logistics.courier.AllayCourierTask");
            }
            // Every class name below is built from the prefix chosen above, so the fallback
            // switches all of these lookups at once.
            String courierRoot = biotechRoot + "logistics.courier.";
            ClassNode dispatch = MixinBytecodeHelper.getClassNode(courierRoot + "AllayCourierDispatchService");
            ClassNode helper = MixinBytecodeHelper.getClassNode(courierRoot + "AllayCourierHelper");
            String server = "Lnet/minecraft/server/MinecraftServer;";
            String player = "Lnet/minecraft/server/level/ServerPlayer;";
            String level = "Lnet/minecraft/server/level/ServerLevel;";
            String vec = "Lnet/minecraft/world/phys/Vec3;";
            // With root com.yision.allay. this yields
            // Lcom/yision/allay/block/allayport/AllayPortBlockEntity; as the port parameter type.
            String port = "L" + biotechRoot.replace('.', '/') + "block/allayport/AllayPortBlockEntity;";
            String provider = "Lnet/minecraft/core/HolderLookup$Provider;";
            String tag = "Lnet/minecraft/nbt/CompoundTag;";
            // Internal-name form of the courier package, such as
            // com/yision/allay/logistics/courier/, to which simple class names like
            // AllayCourierTask are appended.
            String task = courierRoot.replace('.', '/');
            // The landing method may live on the task itself as (port, player) returning Vec3.
            // When it does not, the route class is checked instead.
            boolean taskLanding = MixinBytecodeHelper.hasMethod(
                courier, "landingTarget", "(" + port + player + ")" + vec);
            if (!taskLanding) {
                // The route method takes the task as an extra first parameter, which is why its
                // descriptor differs from the task's own landingTarget.
                String signature = "(L" + task + "AllayCourierTask;" + port + player + ")" + vec;
                // If the route class is missing, getClassNode throws and the whole inspection ends
                // in the outer catch, not just this branch.
                ClassNode route = MixinBytecodeHelper.getClassNode(courierRoot + "AllayCourierPortRoute");
                biotechRouteLanding = route.methods.stream().anyMatch(m ->
                    m.name.equals("landingTarget") && m.desc.equals(signature)
                        && (m.access & Opcodes.ACC_STATIC) != 0)
                    && courier.methods.stream().filter(m -> m.name.equals("doFinishDeliveryAt"))
                        .flatMap(m -> java.util.Arrays.stream(m.instructions.toArray()))
                        .anyMatch(i -> i instanceof org.objectweb.asm.tree.MethodInsnNode c
                            && c.owner.equals(route.name) && c.name.equals("landingTarget")
                            && c.desc.equals(signature));
            }
            // The conditions are joined with &&, so evaluation stops at the first missing piece.
            // It requires exactly one forPackageToPlayer method, the three helper checks sharing
            // the (player, ItemStack)Z shape, and some doFinishDeliveryAt holding exactly one
            // finishDelivery call on AllayCourierDeliveryService.
            biotechReady =
                MixinBytecodeHelper.hasMethod(courier, "resolveTarget",
                    "(" + server + ")L" + task + "AllayCourierTask$ResolvedTarget;")
                && (taskLanding || biotechRouteLanding)
                && MixinBytecodeHelper.hasMethod(courier, "nearTargetWaypoint", "(" + port + player + ")" + vec)
                && MixinBytecodeHelper.hasMethod(courier, "hasReachedPlayer", "(" + player + vec + ")Z")
                && MixinBytecodeHelper.hasMethod(courier, "startCarrierReturn", "(" + server + ")V")
                && MixinBytecodeHelper.hasMethod(courier, "save", "(" + provider + tag + ")" + tag)
                && MixinBytecodeHelper.hasMethod(courier, "load", "(" + provider + tag + ")L" + task + "AllayCourierTask;")
                && courier.methods.stream().filter(m -> m.name.equals("forPackageToPlayer")).count() == 1L
                && MixinBytecodeHelper.hasMethod(dispatch, "resolvePackageTarget",
                    "(" + level + "Lnet/minecraft/world/item/ItemStack;" + vec
                        + "Lnet/minecraft/resources/ResourceKey;Lnet/minecraft/core/BlockPos;"
                        + "Ljava/util/function/Predicate;)L" + task + "AllayCourierTarget;")
                && java.util.List.of("canReceiveDelivery", "deliverPackage", "deliverPackageOnly").stream()
                    .allMatch(name -> MixinBytecodeHelper.hasMethod(helper, name, "(" + player
                        + "Lnet/minecraft/world/item/ItemStack;)Z"))
                && courier.methods.stream().filter(m -> m.name.equals("doFinishDeliveryAt"))
                    .anyMatch(m -> java.util.Arrays.stream(m.instructions.toArray())
                        .filter(i -> i instanceof org.objectweb.asm.tree.MethodInsnNode call
                            && call.owner.equals(task + "AllayCourierDeliveryService")
                            && call.name.equals("finishDelivery")).count() == 1L);
        } catch (ClassNotFoundException | IOException | RuntimeException failed) {
            // RuntimeException is caught as well, so an unexpected error during inspection
            // disables the ports with a warning instead of leaving this method.
            LogUtils.getLogger().warn("FMP Biotech ports unavailable", failed);
        }
        // Returns the cached value, which is false on every path where the final expression did
        // not complete.
        return biotechReady;
    }

    /**
     * Stores nothing. It is true only when AirCourierTask declares
     * prepareFlightTarget(MinecraftServer) returning its FlightTarget type, and false when the
     * class is missing or unreadable.
     */
    static boolean isPhantom103Loaded() {
        try {
            ClassNode courier = MixinBytecodeHelper.getClassNode(
                "com.yision.phantom.logistics.courier.AirCourierTask");
            return MixinBytecodeHelper.hasMethod(courier, "prepareFlightTarget",
                "(Lnet/minecraft/server/MinecraftServer;)Lcom/yision/phantom/logistics/"
                    + "courier/AirCourierTask$FlightTarget;");
        } catch (ClassNotFoundException | IOException missing) {
            return false;
        }
    }

    /**
     * One entry point serves two mixins. The caller's mixin class name decides which flag is
     * computed, and only that flag is written.
     */
    static boolean inspectPhantom103PortOrBelt(String name, String mixinClassName) {
        try {
            ClassNode target =
                MixinBytecodeHelper.getClassNode(name);
            // Port case: tick()V must exist and contain exactly one call to
            // AirCourierDeliveryService.targetState with the full six-parameter descriptor.
            if (mixinClassName.endsWith("Phantom103PortReturnMixin")) {
                phantom103PortReady =
                    MixinBytecodeHelper.hasMethod(target, "tick", "()V")
                        && MixinBytecodeHelper.calls(target, "tick", "()V",
                            "com/yision/phantom/logistics/courier/AirCourierDeliveryService",
                            "targetState", "(Lnet/minecraft/server/MinecraftServer;"
                                + "Lcom/yision/phantom/entity/courier/AirCourierEntity$Mission;"
                                + "Lnet/minecraft/resources/ResourceKey;"
                                + "Lnet/minecraft/core/BlockPos;Ljava/util/UUID;"
                                + "Lnet/minecraft/world/item/ItemStack;)Lcom/yision/phantom/"
                                + "logistics/courier/AirCourierDeliveryService$TargetState;") == 1;
                return phantom103PortReady;
            }
            // Any other mixin name is treated as the belt case, which needs only
            // launchReturningCarrierToPlayer(BeltBlockEntity, TransportedItemStack)Z.
            phantom103BeltReady = MixinBytecodeHelper.hasMethod(target,
                "launchReturningCarrierToPlayer", "(Lcom/simibubi/create/content/kinetics/belt/"
                    + "BeltBlockEntity;Lcom/simibubi/create/content/kinetics/belt/transport/"
                    + "TransportedItemStack;)Z");
            return phantom103BeltReady;
        } catch (ClassNotFoundException | IOException missing) { return false; }
    }

    /**
     * The class must be exactly AirCourierTask and have all seven listed methods. The name test
     * runs after the class node is loaded, so a differently named class still goes through a
     * lookup before returning false.
     */
    static boolean inspectPhantom103Flight(String targetClassName) {
        try {
            ClassNode courier = MixinBytecodeHelper.getClassNode(targetClassName);
            String server = "Lnet/minecraft/server/MinecraftServer;";
            String task = "Lcom/yision/phantom/logistics/courier/AirCourierTask";
            phantom103FlightReady =
                targetClassName.equals("com.yision.phantom.logistics.courier.AirCourierTask")
                    && MixinBytecodeHelper.hasMethod(courier,
                        "prepareFlightTarget", "(" + server + ")" + task + "$FlightTarget;")
                    && MixinBytecodeHelper.hasMethod(courier, "prepareForDispatch", "(" + server + ")V")
                    && MixinBytecodeHelper.hasMethod(courier, "doFinishDelivery",
                        "(" + server + "Lnet/minecraft/server/level/ServerLevel;)V")
                    && MixinBytecodeHelper.hasMethod(courier, "startCarrierReturn", "(" + server + ")V")
                    && MixinBytecodeHelper.hasMethod(courier, "resolveFlightTarget",
                        "(" + server + ")" + task + "$FlightTarget;")
                    && MixinBytecodeHelper.hasMethod(courier, "save",
                        "(Lnet/minecraft/core/HolderLookup$Provider;Lnet/minecraft/nbt/CompoundTag;)Lnet/minecraft/nbt/CompoundTag;")
                    && MixinBytecodeHelper.hasMethod(courier, "load",
                        "(Lnet/minecraft/core/HolderLookup$Provider;Lnet/minecraft/nbt/CompoundTag;)" + task + ";");
            return phantom103FlightReady;
        } catch (ClassNotFoundException | IOException missing) {
            // A failed lookup also records false, so phantom103FlightCompatible reads false
            // afterwards.
            return (phantom103FlightReady = false);
        }
    }

    /**
     * Recomputes on each call and overwrites phantom102Ready with the result of
     * phantom102SettlementTarget.
     */
    static boolean inspectPhantom102Settlement(String name) {
        phantom102Ready = phantom102SettlementTarget(name);
        return phantom102Ready;
    }

    /**
     * Recomputes on each call and overwrites phantom102FlightReady with the result of
     * phantom102FlightTarget.
     */
    static boolean inspectPhantom102Flight(String name) {
        phantom102FlightReady = phantom102FlightTarget(name);
        return phantom102FlightReady;
    }

    /**
     * Stores no flag. The resolvePackageTarget descriptor here ends at BlockPos and has no
     * Predicate parameter, unlike the Biotech dispatch shape checked above.
     */
    static boolean inspectPhantom102Launch(String dispatchClassName) {
        try {
            ClassNode dispatch = MixinBytecodeHelper.getClassNode(dispatchClassName);
            return dispatchClassName.equals("com.yision.phantom.logistics.courier.AirCourierDispatchService")
                && MixinBytecodeHelper.hasMethod(dispatch, "resolvePackageTarget",
                    "(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/world/item/ItemStack;"
                        + "Lnet/minecraft/world/phys/Vec3;Lnet/minecraft/resources/ResourceKey;"
                        + "Lnet/minecraft/core/BlockPos;)Lcom/yision/phantom/logistics/"
                        + "courier/AirCourierTarget;");
        } catch (ClassNotFoundException | IOException missing) { return false; }
    }

    /**
     * The assignment inside the return both caches and returns the result. It is true only for
     * PhantomPortReturnQueue with tryQueueStoredReturnCarrierToPlayer(UUID)Z.
     */
    static boolean inspectPhantom102PortReturn(String queueClassName) {
        try {
            ClassNode queue = MixinBytecodeHelper.getClassNode(queueClassName);
            return (phantom102PortReturnReady = queueClassName.equals(
                "com.yision.phantom.block.phantomport.PhantomPortReturnQueue")
                && MixinBytecodeHelper.hasMethod(queue, "tryQueueStoredReturnCarrierToPlayer",
                    "(Ljava/util/UUID;)Z"));
        } catch (ClassNotFoundException | IOException missing) {
            // Missing or unreadable classes record false as well, not just return it.
            return (phantom102PortReturnReady = false);
        }
    }

    /**
     * launchPackageCourier(belt, stack)Z must contain at least one call to
     * AirCourierTask.forPackageToPlayer and at least one to getLaunchGeometry on the hooks class.
     * Unlike the == 1 checks elsewhere, extra calls are accepted.
     */
    static boolean inspectPhantom102Belt(String hooksClassName) {
        String belt = "(Lcom/simibubi/create/content/kinetics/belt/BeltBlockEntity;"
            + "Lcom/simibubi/create/content/kinetics/belt/transport/TransportedItemStack;)Z";
        // Thirteen parameter types, in the order the call site must use, with AirCourierTask as
        // the return type.
        String forPlayer = "(Ljava/util/UUID;Lnet/minecraft/world/item/ItemStack;"
            + "Lnet/minecraft/server/level/ServerLevel;Ljava/util/UUID;"
            + "Lnet/minecraft/resources/ResourceKey;Lnet/minecraft/world/phys/Vec3;"
            + "Lnet/minecraft/world/phys/Vec3;Lnet/minecraft/world/phys/Vec3;"
            + "Lnet/minecraft/resources/ResourceKey;Lnet/minecraft/core/BlockPos;"
            + "Ljava/util/UUID;Ljava/util/UUID;Ljava/util/UUID;)"
            + "Lcom/yision/phantom/logistics/courier/AirCourierTask;";
        // A static-style helper descriptor taking level, belt and transported stack and returning
        // the nested LaunchGeometry type.
        String geometry = "(Lnet/minecraft/server/level/ServerLevel;"
            + "Lcom/simibubi/create/content/kinetics/belt/BeltBlockEntity;"
            + "Lcom/simibubi/create/content/kinetics/belt/transport/TransportedItemStack;)"
            + "Lcom/yision/phantom/logistics/courier/AirCourierBeltHooks$LaunchGeometry;";
        try {
            ClassNode hooks = MixinBytecodeHelper.getClassNode(hooksClassName);
            return (phantom102BeltReady = hooksClassName.equals(
                "com.yision.phantom.logistics.courier.AirCourierBeltHooks")
                && MixinBytecodeHelper.hasMethod(hooks, "launchPackageCourier", belt)
                && MixinBytecodeHelper.calls(hooks, "launchPackageCourier", belt,
                    "com/yision/phantom/logistics/courier/AirCourierTask",
                    "forPackageToPlayer", forPlayer) >= 1
                && MixinBytecodeHelper.calls(hooks, "launchPackageCourier", belt,
                    "com/yision/phantom/logistics/courier/AirCourierBeltHooks",
                    "getLaunchGeometry", geometry) >= 1);
        } catch (ClassNotFoundException | IOException missing) {
            return (phantom102BeltReady = false);
        }
    }

    /**
     * The name is tested before any class is read, so other classes return false without a lookup.
     * canReceivePackageTarget(level, target, stack)Z must then exist and call
     * PlayerList.getPlayer(UUID) at least once.
     */
    private static boolean phantom102SettlementTarget(String name) {
        if (!name.equals("com.yision.phantom.logistics.courier.AirCourierDispatchService")) return false;
        String player = "Lnet/minecraft/server/level/ServerPlayer;";
        String owner = "net/minecraft/server/players/PlayerList";
        String getPlayerDesc = "(Ljava/util/UUID;)" + player;
        String desc = "(Lnet/minecraft/server/level/ServerLevel;"
            + "Lcom/yision/phantom/logistics/courier/AirCourierTarget;"
            + "Lnet/minecraft/world/item/ItemStack;)Z";
        try {
            ClassNode dispatch = MixinBytecodeHelper.getClassNode(name);
            return MixinBytecodeHelper.hasMethod(dispatch, "canReceivePackageTarget", desc)
                && MixinBytecodeHelper.calls(dispatch, "canReceivePackageTarget", desc, owner, "getPlayer", getPlayerDesc) >= 1;
        } catch (ClassNotFoundException | IOException missing) { return false; }
    }

    /**
     * Uses the same early name test. All eight methods must be present, including a tickLanding
     * with a third FlightTarget parameter, which differs from the two-parameter tickLanding the
     * phantom100 check requires.
     */
    private static boolean phantom102FlightTarget(String name) {
        if (!name.equals("com.yision.phantom.logistics.courier.AirCourierTask")) return false;
        String server = "Lnet/minecraft/server/MinecraftServer;";
        String level = "Lnet/minecraft/server/level/ServerLevel;";
        String target = "Lcom/yision/phantom/logistics/courier/AirCourierTask$FlightTarget;";
        String mission = "Lcom/yision/phantom/entity/courier/AirCourierEntity$Mission;";
        String provider = "Lnet/minecraft/core/HolderLookup$Provider;";
        String tag = "Lnet/minecraft/nbt/CompoundTag;";
        String task = "Lcom/yision/phantom/logistics/courier/AirCourierTask;";
        try {
            ClassNode courier = MixinBytecodeHelper.getClassNode(name);
            return MixinBytecodeHelper.hasMethod(courier, "resolveFlightTarget", "(" + server + ")" + target)
                && MixinBytecodeHelper.hasMethod(courier, "isDestinationAvailable", "(" + target + ")Z")
                && MixinBytecodeHelper.hasMethod(courier, "startCarrierReturn", "(" + server + ")V")
                && MixinBytecodeHelper.hasMethod(courier, "resetForReturn", "(" + mission + ")V")
                && MixinBytecodeHelper.hasMethod(courier, "tickLanding", "(" + server + level + target + ")V")
                && MixinBytecodeHelper.hasMethod(courier, "doFinishDeliveryAt", "(" + server + level + ")V")
                && MixinBytecodeHelper.hasMethod(courier, "save", "(" + provider + tag + ")" + tag)
                && MixinBytecodeHelper.hasMethod(courier, "load", "(" + provider + tag + ")" + task);
        } catch (ClassNotFoundException | IOException missing) { return false; }
    }

    /**
     * bee selects which transport is checked and which cache is read and written. Both modes first
     * require MaidRequestItemEvent.getMaid returning EntityMaid.
     */
    static synchronized boolean inspectMaidTransport(boolean bee) {
        Boolean prior = bee ? maidBeeReady : maidPaperReady;
        if (prior != null) return prior;
        // Starts false, so the result stays false unless the checks below complete.
        boolean ready = false;
        try {
            ClassNode event = MixinBytecodeHelper.getClassNode(
                "com.github.tartaricacid.touhoulittlemaid.api.event.MaidRequestItemEvent");
            ready = MixinBytecodeHelper.hasMethod(event, "getMaid",
                "()Lcom/github/tartaricacid/touhoulittlemaid/entity/passive/EntityMaid;");
            if (bee) {
                String packages = "de.theidler.create_mobile_packages.";
                ClassNode robo = MixinBytecodeHelper.getClassNode(packages + "robo.VirtualRobo");
                ClassNode port = MixinBytecodeHelper.getClassNode(packages + "blocks.bee_port.BeePortBlockEntity");
                ClassNode behavior = MixinBytecodeHelper.getClassNode(packages + "entities.robo_entity.RoboBeeBehaviorController");
                // &= evaluates the whole right side even when ready is already false, so these
                // checks still run and can still throw. The robo class must also pass
                // hasStorageHook and have a target field of type RoboTarget.
                ready &= hasStorageHook(robo)
                    && MixinBytecodeHelper.hasMethod(robo, "updateTarget", "()V")
                    && MixinBytecodeHelper.hasMethod(port, "sendItem", "(Lnet/minecraft/world/item/ItemStack;I)V")
                    && MixinBytecodeHelper.hasMethod(port, "sendDrone", "(Lnet/minecraft/world/item/ItemStack;I)V")
                    && MixinBytecodeHelper.hasMethod(behavior, "handleDeliverPackage",
                        "(Lde/theidler/create_mobile_packages/robo/VirtualRobo;)V")
                    && robo.fields.stream().anyMatch(field -> field.name.equals("target")
                        && field.desc.equals("Lde/theidler/create_mobile_packages/robo/RoboTarget;"));
            } else {
                // Paper mode checks only CardboardPlane's tick and onReachedTarget, each taking
                // MinecraftServer.
                ClassNode plane = MixinBytecodeHelper.getClassNode("com.kreidev.cmpackagecouriers.plane.CardboardPlane");
                ready &= MixinBytecodeHelper.hasMethod(plane, "tick", "(Lnet/minecraft/server/MinecraftServer;)V")
                    && MixinBytecodeHelper.hasMethod(plane, "onReachedTarget", "(Lnet/minecraft/server/MinecraftServer;)V");
            }
        } catch (ClassNotFoundException missing) { ready = false; }
        catch (IOException | RuntimeException failed) {
            // Read failures and runtime errors are logged, while a missing class is silent. Either
            // way the false result is cached below, because the assignment comes after the try.
            ready = false;
            LogUtils.getLogger().warn("FMP direct maid transport disabled: native ports unavailable", failed);
        }
        // Writes only the cache for the selected mode, leaving the other mode's cache untouched.
        if (bee) maidBeeReady = ready; else maidPaperReady = ready;
        return ready;
    }

    /**
     * Recomputes on each call. It is true when the class has any static set method with descriptor
     * (provider, stack, int, int, boolean, int, boolean, GenericOrder)V, and the outcome is logged
     * at info level.
     */
    static boolean inspectFactoryOrderStamp(String name) {
        try {
            ClassNode order = MixinBytecodeHelper.getClassNode(name);
            factoryReady = order.methods.stream().anyMatch(m -> m.name.equals("set")
                && (m.access & Opcodes.ACC_STATIC) != 0
                && m.desc.equals("(Lnet/minecraft/core/HolderLookup$Provider;"
                    + "Lnet/minecraft/world/item/ItemStack;IIZIZ"
                    + "Lru/zznty/create_factory_abstractions/generic/support/GenericOrder;)V"));
            LogUtils.getLogger().info("FMP Factory order stamp shapeReady={}", factoryReady);
        } catch (ClassNotFoundException missing) { factoryReady = false; }
        catch (IOException failed) {
            // A read error disables the stamp with a warning, while a missing class is silent.
            // Both store false.
            factoryReady = false;
            LogUtils.getLogger().warn("FMP Factory order stamp disabled", failed);
        }
        return factoryReady;
    }

    /**
     * Used by the bee check. VirtualRobo must have serializeNBT and setRemoved, plus a
     * deserializeNBT that hasCodecCall reports for parse. That deserializeNBT must also be static
     * and use codecs only through ItemStack.CODEC.
     */
    static boolean hasStorageHook(ClassNode robo) {
        String carrierDesc = "(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/nbt/CompoundTag;)Lde/theidler/create_mobile_packages/robo/VirtualRobo;";
        if (!MixinBytecodeHelper.hasMethod(robo, "serializeNBT", "()Lnet/minecraft/nbt/CompoundTag;")
            || !MixinBytecodeHelper.hasMethod(robo, "setRemoved", "(Lnet/minecraft/server/level/ServerLevel;)V")
            || !MixinBytecodeHelper.hasCodecCall(robo, "deserializeNBT", carrierDesc, "parse")) return false;
        for (MethodNode method : robo.methods) {
            if (!method.name.equals("deserializeNBT") || !method.desc.equals(carrierDesc)) continue;
            // A matching deserializeNBT that is not static fails the whole check.
            if ((method.access & Opcodes.ACC_STATIC) == 0) return false;
            // Every field instruction whose type is Codec is counted. Only a GETSTATIC of
            // ItemStack.CODEC counts as an item codec; any other Codec field, or another opcode on
            // ItemStack.CODEC, counts as other.
            int itemCodecs = 0, otherCodecs = 0;
            for (AbstractInsnNode instruction : method.instructions) {
                if (!(instruction instanceof FieldInsnNode field)
                    || !field.desc.equals("Lcom/mojang/serialization/Codec;")) continue;
                if (field.getOpcode() == Opcodes.GETSTATIC
                    && field.owner.equals("net/minecraft/world/item/ItemStack")
                    && field.name.equals("CODEC")) itemCodecs++;
                else otherCodecs++;
            }
            // One read of ItemStack.CODEC and nothing else gives 1 and 0, which passes. Two reads
            // give 2 and 0, and one read plus another Codec field gives 1 and 1; both fail. Only
            // the first method matching this name and descriptor is examined.
            return itemCodecs == 1 && otherCodecs == 0;
        }
        // Reached only when no deserializeNBT with the carrier descriptor exists.
        return false;
    }

    /**
     * The (CompoundTag, Provider) constructor must be reported by hasCodecCall for parse, and save
     * with the same arguments for encodeStart. The shared prefix gives descriptors such as
     * (Lnet/minecraft/nbt/CompoundTag;Lnet/minecraft/core/HolderLookup$Provider;)V.
     */
    static boolean hasPaperStorageHooks(ClassNode courier) {
        String arguments = "(Lnet/minecraft/nbt/CompoundTag;"
            + "Lnet/minecraft/core/HolderLookup$Provider;)";
        return MixinBytecodeHelper.hasCodecCall(courier, "<init>", arguments + "V", "parse")
            && MixinBytecodeHelper.hasCodecCall(courier, "save",
                arguments + "Lnet/minecraft/nbt/CompoundTag;", "encodeStart");
    }
}
