/*
 * Inspects the bytecode of optional mods' classes to decide whether each consumption adapter's
 * mixins may apply. Each inspect method loads class nodes through MixinBytecodeHelper and checks
 * exact method signatures, fields and counts of specific calls. Gadgets, Effortless, TaCZ and TaCZ
 * client then run further ordering or chain checks. Verdicts are cached in static Boolean fields
 * that stay null until inspection, so the compatible accessors answer false until the matching
 * inspect method has run and passed. The inspect methods are synchronized. The TaCZ client check
 * runs the common TaCZ check first and records whether a shared client ammo counter class exists.
 */
package dev.dalreto.feedmepackages.mixin;

import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodInsnNode;

/**
 * Shared low-level bytecode shape checks for optional consumption-provider mixins.
 */
public final class MixinConsumptionShapes {
    /**
     * Tri-state cache for inspectSbw: null means not yet inspected, and TRUE or FALSE is the
     * stored verdict; the next four fields follow the same pattern for their own inspect methods.
     */
    private static Boolean sbwReady;
    private static Boolean effortlessReady;
    private static Boolean gadgetsReady;
    private static Boolean taczReady;
    /**
     * Written only by inspectTaczClient, and it can be TRUE only when inspectTacz has also passed.
     */
    private static Boolean taczClientReady;
    /**
     * Plain boolean that reads false until inspectTaczClient gets past loading its HUD and shoot
     * classes. It becomes true when ClientAmmoCount loads, which selects hasTaczCountPorts over
     * hasTaczClientPorts.
     */
    private static boolean taczSharedCount;

    private MixinConsumptionShapes() {}
    static boolean sbwCompatible() {
        // Boolean.TRUE.equals maps a null (never inspected) field to false, so these accessors
        // never trigger inspection; callers need the inspect method to run first.
        return Boolean.TRUE.equals(sbwReady);
    }

    static boolean effortlessCompatible() {
        return Boolean.TRUE.equals(effortlessReady);
    }

    static boolean gadgetsCompatible() {
        return Boolean.TRUE.equals(gadgetsReady);
    }

    static boolean taczCompatible() {
        return Boolean.TRUE.equals(taczReady);
    }

    static boolean taczClientCompatible() {
        return Boolean.TRUE.equals(taczClientReady);
    }

    /** Whether TaCZ exposes a shared client ammo counter used by both the HUD and shooting. */
    static boolean taczSharedCount() {
        // Reflects only the last inspectTaczClient run that loaded both client classes; before
        // that it is false.
        return taczSharedCount;
    }

    /** Verifies the maid pickup method that pack stacks enter through. */
    static boolean inspectMaidPickup(String targetClassName) {
        // No verdict is cached here, so every call repeats the class lookup and check.
        try {
            var type = MixinBytecodeHelper.getClassNode(targetClassName);
            // Matches pickupItem by exact name and descriptor (ItemEntity, boolean) returning
            // boolean; any other shape gives false.
            return MixinBytecodeHelper.hasMethod(type, "pickupItem", "(Lnet/minecraft/world/entity/item/ItemEntity;Z)Z");
        } catch (ClassNotFoundException | IOException unavailable) {
            // A missing or unreadable class disables the mixin instead of propagating the error.
            return false;
        }
    }

    /** Checks every native operation the Superb Warfare adapter depends on before surfaces read it. */
    static synchronized boolean inspectSbw() {
        // After the first inspection the cached verdict is returned; synchronized keeps concurrent
        // first callers from inspecting twice.
        if (sbwReady != null) return sbwReady;
        try {
            var pack = "com.atsuishio.superbwarfare.data.gun.";
            var gunData = "Lcom/atsuishio/superbwarfare/data/gun/GunData;";
            var consumer = "Lcom/atsuishio/superbwarfare/data/gun/AmmoConsumer;";
            var entity = "Lnet/minecraft/world/entity/Entity;";
            var capability = "Lnet/neoforged/neoforge/capabilities/EntityCapability;";
            var gun = MixinBytecodeHelper.getClassNode(pack + "GunData");
            // GunData must still declare countBackupAmmo(Entity) returning int and an int field
            // named cachedBackupAmmo.
            boolean ready = MixinBytecodeHelper.hasMethod(gun, "countBackupAmmo", "(" + entity + ")I")
                    && gun.fields.stream().anyMatch(field -> field.name.equals("cachedBackupAmmo") && field.desc.equals("I"));
            // Both strategy classes must call the one-argument Entity.getCapability exactly once
            // in consume and exactly once in count. The &= folds each strategy into ready, so a
            // single failing strategy makes the whole result false.
            for (var type : List.of("ItemAmmoStrategy", "PlayerAmmoStrategy")) {
                var strategy = MixinBytecodeHelper.getClassNode(pack + "ammo_consumer_strategy." + type);
                ready &= MixinBytecodeHelper.calls(strategy, "consume",
                        "(" + gunData + consumer + entity + "I)I", "net/minecraft/world/entity/Entity",
                        "getCapability", "(" + capability + ")Ljava/lang/Object;") == 1
                        && MixinBytecodeHelper.calls(strategy, "count",
                        "(" + gunData + consumer + entity + ")I", "net/minecraft/world/entity/Entity",
                        "getCapability", "(" + capability + ")Ljava/lang/Object;") == 1;
            }
            var vehicle = MixinBytecodeHelper.getClassNode("com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity");
            // The vehicle seat and ammo-supplier methods are checked here. The ItemStack field
            // "stack" is looked up on GunData (gun.fields), not on the vehicle class.
            ready &= MixinBytecodeHelper.hasMethod(vehicle, "getGunData", "(I)" + gunData)
                    && MixinBytecodeHelper.hasMethod(vehicle, "getNthEntity", "(I)" + entity)
                    && MixinBytecodeHelper.hasMethod(vehicle, "getOrderedPassengers", "()Ljava/util/List;")
                    && MixinBytecodeHelper.hasMethod(vehicle, "getAmmoSupplier", "()" + entity)
                    && gun.fields.stream().anyMatch(field -> field.name.equals("stack") && field.desc.equals("Lnet/minecraft/world/item/ItemStack;"));
            // Only a shape mismatch is logged; an absent mod reaches the catch below and returns
            // false silently.
            if (!ready) {
                LogUtils.getLogger().warn("FMP Superb Warfare adapter disabled: native ammo/seat signatures changed");
            }
            // The assignment expression caches the verdict and returns it in one step.
            return sbwReady = ready;
        } catch (ClassNotFoundException | IOException absent) {
            return (sbwReady = false);
        }
    }

    /** Checks the native build/exchange/placement operations the Building Gadgets adapter relies on. */
    static synchronized boolean inspectGadgets() {
        // Same cached-verdict shortcut as inspectSbw.
        if (gadgetsReady != null) return gadgetsReady;
        try {
            var base = "com.direwolf20.buildinggadgets2.";
            var utilities = MixinBytecodeHelper.getClassNode(base + "util.BuildingUtils");
            var handler = MixinBytecodeHelper.getClassNode(base + "common.events.ServerTickHandler");
            // The verdict is logged at info level whether it is true or false.
            gadgetsReady = hasGadgetsPorts(utilities, handler);
            LogUtils.getLogger().info("FMP Building Gadgets sources and placement guard shapeReady={}", gadgetsReady);
        } catch (ClassNotFoundException absent) {
            // The mod is not installed, so the adapter is off and nothing is logged.
            gadgetsReady = false;
        } catch (IOException | RuntimeException unreadable) {
            gadgetsReady = false;
            // Read failures and runtime errors from the port checks are logged with the exception
            // and also disable the adapter.
            LogUtils.getLogger().warn("FMP Building Gadgets adapter disabled: cannot inspect native ports", unreadable);
        }
        return gadgetsReady;
    }

    /**
     * Uses the same tri-state caching and logging pattern for the Effortless inventory and packet
     * classes, delegating the shape test to hasEffortlessPorts.
     */
    static synchronized boolean inspectEffortless() {
        if (effortlessReady != null) return effortlessReady;
        try {
            var root = "neoforge.nl.requios.effortlessbuilding.";
            var inventory = MixinBytecodeHelper.getClassNode(root + "utilities.InventoryHelper");
            var packet = MixinBytecodeHelper.getClassNode(root + "network.PacketHandler");
            // Evaluated only when both classes load; otherwise a catch below sets false.
            effortlessReady = hasEffortlessPorts(inventory, packet);
            LogUtils.getLogger().info("FMP Effortless material ports and batch guard shapeReady={}", effortlessReady);
        } catch (ClassNotFoundException absent) {
            effortlessReady = false;
        } catch (IOException | RuntimeException unreadable) {
            effortlessReady = false;
            LogUtils.getLogger().warn("FMP Effortless material ports disabled: cannot inspect native API", unreadable);
        }
        return effortlessReady;
    }

    /** Verifies native inventory/placement call counts and the exact server contract sequence. */
    static boolean hasEffortlessPorts(ClassNode sources, ClassNode build) {
        // Call-instruction owners use slash-separated internal names, while getClassNode above
        // takes dotted names, so the same package is spelled both ways.
        var root = "neoforge/nl/requios/effortlessbuilding/";
        var item = "Lnet/minecraft/world/item/Item;";
        var player = "Lnet/minecraft/world/entity/player/Player;";
        var stack = "Lnet/minecraft/world/item/ItemStack;";
        var place = "(L" + root + "network/PlaceBuildModePacket;Lnet/minecraft/server/level/ServerPlayer;)V";
        // Only existence by name and descriptor is required for the inventory count method; its
        // body is not inspected.
        if (sources.methods.stream().noneMatch(method -> method.name.equals("findTotalItemsInInventory")
                && method.desc.equals("(" + player + item + ")I"))) return false;
        // consumeItems must call ItemStack.shrink exactly twice; any other count rejects the
        // shape.
        if (MixinBytecodeHelper.calls(sources, "consumeItems",
                "(" + player + item + "I)I", "net/minecraft/world/item/ItemStack", "shrink", "(I)V") != 2) {
            return false;
        }
        // Per-callee counts inside handlePlaceBuildMode: 2 findTotalItemsInInventory, 2
        // consumeItems, 3 giveOrDropItems, 4 canPlaceAt, 3 setBlock and 1 recordOperation. That
        // totals 15, the length of the sequence compared at the end.
        var complete =
                MixinBytecodeHelper.calls(build, "handlePlaceBuildMode", place, sources.name,
                        "findTotalItemsInInventory", "(" + player + item + ")I") == 2
                && MixinBytecodeHelper.calls(build, "handlePlaceBuildMode", place, sources.name,
                        "consumeItems", "(" + player + item + "I)I") == 2
                && MixinBytecodeHelper.calls(build, "handlePlaceBuildMode", place, sources.name,
                        "giveOrDropItems", "(" + player + item + "I)V") == 3
                && MixinBytecodeHelper.calls(build, "handlePlaceBuildMode", place,
                        root + "buildmode/BuildSettings", "canPlaceAt",
                        "(Lnet/minecraft/world/level/Level;Lnet/minecraft/core/BlockPos;L"
                                + root + "buildmode/BuildSettings$ReplaceMode;" + stack + ")Z") == 4
                && MixinBytecodeHelper.calls(build, "handlePlaceBuildMode", place,
                        "net/minecraft/server/level/ServerLevel", "setBlock",
                        "(Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/state/BlockState;I)Z") == 3
                && MixinBytecodeHelper.calls(build, "handlePlaceBuildMode", place,
                        root + "utilities/UndoManager", "recordOperation",
                        "(Lnet/minecraft/server/level/ServerPlayer;Lnet/minecraft/resources/ResourceKey;Ljava/util/Map;)V") == 1;
        // Returns before scanning instructions when any count is off.
        if (!complete) return false;
        var sequence = new ArrayList<String>();
        // Selects the method with the exact name and descriptor; a RuntimeException from
        // orElseThrow is caught in inspectEffortless, which then records false.
        var method = build.methods.stream().filter(found -> found.name.equals("handlePlaceBuildMode")
                && found.desc.equals(place)).findFirst().orElseThrow();
        // Instructions are walked in bytecode layout order, so the recorded sequence is textual
        // order, not a run-time path.
        for (var instruction : method.instructions) {
            if (instruction instanceof MethodInsnNode call && ((call.owner.equals(sources.name)
                    && Set.of("findTotalItemsInInventory", "giveOrDropItems", "consumeItems").contains(call.name))
                    || (call.owner.equals(root + "buildmode/BuildSettings") && call.name.equals("canPlaceAt"))
                    || (call.owner.equals("net/minecraft/server/level/ServerLevel") && call.name.equals("setBlock"))
                    || (call.owner.equals(root + "utilities/UndoManager") && call.name.equals("recordOperation")))) {
                // The filter matches by owner and name only, without descriptors. An overload with
                // another descriptor would add an entry here and fail the equality below even when
                // the counts passed.
                sequence.add(call.name);
            }
        }
        // Exact list equality checks order as well as count. It is a leading canPlaceAt, then two
        // rounds of find, check, give, set and consume, then a final canPlaceAt, give and set,
        // ending with recordOperation.
        return sequence.equals(List.of("canPlaceAt", "findTotalItemsInInventory", "canPlaceAt",
                "giveOrDropItems", "setBlock", "consumeItems",
                "findTotalItemsInInventory", "canPlaceAt", "giveOrDropItems",
                "setBlock", "consumeItems",
                "canPlaceAt", "giveOrDropItems", "setBlock", "recordOperation"));
    }

    /** Binds both modes to the unique native extract primitive and inter-block replacement boundary. */
    static boolean hasGadgetsPorts(ClassNode sources, ClassNode build) {
        var player = "Lnet/minecraft/world/entity/player/Player;";
        var stack = "Lnet/minecraft/world/item/ItemStack;";
        // Descriptor of removeStacksFromInventory(Player, List, boolean, GlobalPos, Direction)
        // returning boolean, reused below for both the call counts and the phase matching.
        var remove = "(" + player + "Ljava/util/List;ZLnet/minecraft/core/GlobalPos;Lnet/minecraft/core/Direction;)Z";
        var batch = "(Lcom/direwolf20/buildinggadgets2/common/events/ServerBuildList;" + player + ")V";
        // removeStacksFromInventory must call checkInventoryForItems exactly once, and
        // countItemStacks(Player, ItemStack) returning int must exist.
        if (MixinBytecodeHelper.calls(sources, "removeStacksFromInventory", remove, sources.name,
                "checkInventoryForItems", "(Lnet/minecraft/world/entity/player/Inventory;Ljava/util/List;Z)V") != 1
                || sources.methods.stream().noneMatch(method -> method.name.equals("countItemStacks")
                && method.desc.equals("(" + player + stack + ")I"))) return false;
        // build and exchange are checked identically; the first one that fails returns false.
        for (var method : List.of("build", "exchange")) {
            // Each batch method must call removeStacksFromInventory exactly twice and
            // Level.setBlockAndUpdate exactly once.
            if (MixinBytecodeHelper.calls(build, method, batch, sources.name, "removeStacksFromInventory", remove) != 2
                    || MixinBytecodeHelper.calls(build, method, batch, "net/minecraft/world/level/Level",
                    "setBlockAndUpdate", "(Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/state/BlockState;)Z") != 1) return false;
            var body = build.methods.stream().filter(found -> found.name.equals(method)
                    && found.desc.equals(batch)).findFirst().orElseThrow();
            // Phase counter for the order check: it moves from 0 to 1 on the first removal, to 2
            // on setBlockAndUpdate and to 3 on the second removal. For example, remove, set,
            // remove reaches 3, while remove, remove, set fails at the second remove because phase
            // is 1.
            int phase = 0;
            // Calls to giveItemToPlayer on the sources class, or to RenderBlockBE.setRenderData,
            // are rejected unless they come after the second removal (phase 3).
            for (var instruction : body.instructions) {
                if (!(instruction instanceof MethodInsnNode call)) continue;
                if (call.owner.equals(sources.name) && call.name.equals("removeStacksFromInventory") && call.desc.equals(remove)) {
                    // A removal is accepted only as the first or third tracked step.
                    if (phase != 0 && phase != 2) return false;
                    phase++;
                } else if (call.owner.equals("net/minecraft/world/level/Level") && call.name.equals("setBlockAndUpdate")) {
                    // setBlockAndUpdate is matched by owner and name only and must sit between the
                    // two removals.
                    if (phase != 1) return false;
                    phase++;
                } else if ((call.owner.equals(sources.name) && call.name.equals("giveItemToPlayer")
                        || call.owner.equals("com/direwolf20/buildinggadgets2/common/blockentities/RenderBlockBE")
                        && call.name.equals("setRenderData")) && phase != 3) return false;
            }
            // Both removals and the placement must all have been seen, in order.
            if (phase != 3) return false;
        }
        return true;
    }

    /**
     * Gates a client animation target on the TaCZ client verdict, then requires
     * hasAmmoToConsume()Z and an ItemStack field currentGunItem; it caches nothing itself.
     */
    static boolean inspectTaczAnimation(String targetClassName) {
        // This call runs or reuses inspectTaczClient, which in turn runs inspectTacz.
        if (!inspectTaczClient()) return false;
        try {
            var type = MixinBytecodeHelper.getClassNode(targetClassName);
            return MixinBytecodeHelper.hasMethod(type, "hasAmmoToConsume", "()Z") && type.fields.stream()
                    .anyMatch(field -> field.name.equals("currentGunItem")
                    && field.desc.equals("Lnet/minecraft/world/item/ItemStack;"));
        } catch (ClassNotFoundException | IOException unavailable) {
            return false;
        }
    }

    /**
     * Applies the cached tri-state pattern to three TaCZ classes, delegating to hasTaczPorts.
     */
    static synchronized boolean inspectTacz() {
        if (taczReady != null) return taczReady;
        try {
            var base = "com.tacz.guns.";
            var gun = MixinBytecodeHelper.getClassNode(base + "api.item.gun.AbstractGunItem");
            var script = MixinBytecodeHelper.getClassNode(base + "item.ModernKineticGunScriptAPI");
            var shoot = MixinBytecodeHelper.getClassNode(base + "entity.shooter.LivingEntityShoot");
            taczReady = hasTaczPorts(gun, script, shoot);
            LogUtils.getLogger().info("FMP TaCZ optional source ports shapeReady={}", taczReady);
        } catch (ClassNotFoundException absent) {
            taczReady = false;
        } catch (IOException | RuntimeException unreadable) {
            taczReady = false;
            LogUtils.getLogger().warn("FMP TaCZ source ports disabled: cannot inspect bytecode", unreadable);
        }
        return taczReady;
    }

    /**
     * Checks the client HUD and local shooting classes, choosing the shared-counter shape or the
     * per-surface shape.
     */
    static synchronized boolean inspectTaczClient() {
        if (taczClientReady != null) return taczClientReady;
        try {
            var base = "com.tacz.guns.client.";
            var hud = MixinBytecodeHelper.getClassNode(base + "gui.overlay.GunHudOverlay");
            var shoot = MixinBytecodeHelper.getClassNode(base + "gameplay.LocalPlayerShoot");
            // ClientAmmoCount is optional: only its own ClassNotFoundException is swallowed, so
            // its absence selects the per-surface checks.
            ClassNode count = null;
            try {
                count = MixinBytecodeHelper.getClassNode(base + "gameplay.ClientAmmoCount");
            } catch (ClassNotFoundException ignored) {
                // No shared counter; fall back to the per-surface checks.
            }
            // Set before the port checks, so the flag reports class presence even when the ports
            // then fail.
            taczSharedCount = count != null;
            // inspectTacz runs first and && short-circuits, so a failed common check skips the
            // client checks and the LocalPlayerDataHolder lookup. A missing holder class falls to
            // the outer catch.
            taczClientReady = inspectTacz() && (taczSharedCount
                    ? hasTaczCountPorts(hud, shoot, count,
                    MixinBytecodeHelper.getClassNode(base + "gameplay.LocalPlayerDataHolder"))
                    : hasTaczClientPorts(hud, shoot));
            LogUtils.getLogger().info("FMP TaCZ client quantity ports shapeReady={} sharedCount={}",
                    taczClientReady, taczSharedCount);
        } catch (ClassNotFoundException absent) {
            taczClientReady = false;
        } catch (IOException | RuntimeException unreadable) {
            taczClientReady = false;
            LogUtils.getLogger().warn("FMP TaCZ client quantity ports disabled: cannot inspect bytecode", unreadable);
        }
        return taczClientReady;
    }

    /**
     * Per-surface shape: the HUD must count inventory ammo itself with one call each to
     * getInventory, getItem, getContainerSize, isAmmoOfGun and getAmmoCount. The HUD must also
     * pass the format check, and doShoot must read the gun's current ammo count once.
     */
    static boolean hasTaczClientPorts(ClassNode hud, ClassNode shoot) {
        var stack = "Lnet/minecraft/world/item/ItemStack;";
        var data = "Lcom/tacz/guns/resource/pojo/data/gun/GunData;";
        var iGun = "Lcom/tacz/guns/api/item/IGun;";
        var display = "Lcom/tacz/guns/client/resource/GunDisplayInstance;";
        var inventoryCount = "(" + stack + "Lnet/minecraft/world/entity/player/Inventory;)V";
        return MixinBytecodeHelper.calls(hud, "handleCacheCount",
                "(Lnet/minecraft/client/player/LocalPlayer;" + stack + data + iGun + "Z)V",
                "net/minecraft/client/player/LocalPlayer", "getInventory",
                "()Lnet/minecraft/world/entity/player/Inventory;") == 1
                && MixinBytecodeHelper.calls(hud, "handleInventoryAmmo", inventoryCount,
                "net/minecraft/world/entity/player/Inventory", "getItem", "(I)" + stack) == 1
                && MixinBytecodeHelper.calls(hud, "handleInventoryAmmo", inventoryCount,
                "net/minecraft/world/entity/player/Inventory", "getContainerSize", "()I") == 1
                && MixinBytecodeHelper.calls(hud, "handleInventoryAmmo", inventoryCount,
                "com/tacz/guns/api/item/IAmmo", "isAmmoOfGun", "(" + stack + stack + ")Z") == 1
                && MixinBytecodeHelper.calls(hud, "handleInventoryAmmo", inventoryCount,
                "com/tacz/guns/api/item/IAmmoBox", "getAmmoCount", "(" + stack + ")I") == 1
                && hasTaczHudFormat(hud)
                && MixinBytecodeHelper.calls(shoot, "doShoot", "(" + display + iGun + stack
                + data + "JF)V", "com/tacz/guns/api/item/IGun", "getCurrentAmmoCount",
                "(" + stack + ")I") == 1;
    }

    /**
     * Shared-counter shape. The HUD calls ClientAmmoCount.getCached and doShoot calls
     * ClientAmmoCount.get, each once. getCached reaches LocalPlayerDataHolder.getCachedAmmoCount,
     * which calls get back. get must perform the inventory scan with one call to each scan method.
     */
    static boolean hasTaczCountPorts(ClassNode hud, ClassNode shoot, ClassNode count, ClassNode holder) {
        var stack = "Lnet/minecraft/world/item/ItemStack;";
        var player = "Lnet/minecraft/client/player/LocalPlayer;";
        var gun = "Lcom/tacz/guns/api/item/IGun;";
        var data = "Lcom/tacz/guns/resource/pojo/data/gun/GunData;";
        var display = "Lcom/tacz/guns/client/resource/GunDisplayInstance;";
        // One descriptor (LocalPlayer, ItemStack, IGun) returning int serves both getCached and
        // get.
        var read = "(" + player + stack + gun + ")I";
        var counter = "com/tacz/guns/client/gameplay/ClientAmmoCount";
        return hasTaczHudFormat(hud)
                && MixinBytecodeHelper.calls(hud, "handleCacheCount",
                "(" + player + stack + data + gun + ")V", counter, "getCached", read) == 1
                && MixinBytecodeHelper.calls(shoot, "doShoot",
                "(" + display + gun + stack + data + "JF)V", counter, "get", read) == 1
                && MixinBytecodeHelper.calls(count, "getCached", read,
                "com/tacz/guns/client/gameplay/LocalPlayerDataHolder",
                "getCachedAmmoCount", "(" + stack + gun + ")I") == 1
                && MixinBytecodeHelper.calls(holder, "getCachedAmmoCount",
                "(" + stack + gun + ")I", counter, "get", read) == 1
                && MixinBytecodeHelper.calls(count, "get", read, "net/minecraft/client/player/LocalPlayer",
                "getInventory", "()Lnet/minecraft/world/entity/player/Inventory;") == 1
                && MixinBytecodeHelper.calls(count, "get", read, "net/minecraft/world/entity/player/Inventory",
                "getItem", "(I)" + stack) == 1
                && MixinBytecodeHelper.calls(count, "get", read, "net/minecraft/world/entity/player/Inventory",
                "getContainerSize", "()I") == 1
                && MixinBytecodeHelper.calls(count, "get", read, "com/tacz/guns/api/item/IAmmo",
                "isAmmoOfGun", "(" + stack + stack + ")Z") == 1
                && MixinBytecodeHelper.calls(count, "get", read, "com/tacz/guns/api/item/IAmmoBox",
                "isAmmoBoxOfGun", "(" + stack + stack + ")Z") == 1
                && MixinBytecodeHelper.calls(count, "get", read, "com/tacz/guns/api/item/IAmmoBox",
                "getAmmoCount", "(" + stack + ")I") == 1;
    }

    /**
     * render must call DecimalFormat.format twice with a long and once with a double, and the
     * class must declare a DecimalFormat field CURRENT_AMMO_FORMAT.
     */
    private static boolean hasTaczHudFormat(ClassNode hud) {
        var render = "(Lnet/minecraft/client/gui/GuiGraphics;Lnet/minecraft/client/DeltaTracker;)V";
        return MixinBytecodeHelper.calls(hud, "render", render, "java/text/DecimalFormat", "format",
                "(J)Ljava/lang/String;") == 2
                && MixinBytecodeHelper.calls(hud, "render", render, "java/text/DecimalFormat", "format",
                "(D)Ljava/lang/String;") == 1
                && hud.fields.stream().anyMatch(field -> field.name.equals("CURRENT_AMMO_FORMAT")
                && field.desc.equals("Ljava/text/DecimalFormat;"));
    }

    /**
     * Requires five TaCZ methods to call the two-argument LivingEntity.getCapability exactly once
     * each, and the script class to hold an ItemStack field itemStack. findAndExtractInventoryAmmo
     * must call getStackInSlot, extractItem and isAmmoOfGun exactly once each.
     */
    static boolean hasTaczPorts(ClassNode gun, ClassNode script, ClassNode shoot) {
        var entity = "Lnet/minecraft/world/entity/LivingEntity;";
        var stack = "Lnet/minecraft/world/item/ItemStack;";
        var extract = "(Lnet/neoforged/neoforge/items/IItemHandler;" + stack + "I)I";
        return taczCapability(gun, "canReload", "(" + entity + stack + ")Z")
                && taczCapability(gun, "hasInventoryAmmo", "(" + entity + stack + "Z)Z")
                && taczCapability(script, "hasAmmoToConsume", "()Z")
                && taczCapability(script, "consumeAmmoFromPlayer", "(I)I")
                && taczCapability(shoot, "consumeAmmoFromPlayer", "(I" + stack + "Z)V")
                && script.fields.stream().anyMatch(field -> field.name.equals("itemStack") && field.desc.equals(stack))
                && MixinBytecodeHelper.calls(gun, "findAndExtractInventoryAmmo", extract,
                "net/neoforged/neoforge/items/IItemHandler", "getStackInSlot", "(I)" + stack) == 1
                && MixinBytecodeHelper.calls(gun, "findAndExtractInventoryAmmo", extract,
                "net/neoforged/neoforge/items/IItemHandler", "extractItem", "(IIZ)" + stack) == 1
                && MixinBytecodeHelper.calls(gun, "findAndExtractInventoryAmmo", extract,
                "com/tacz/guns/api/item/IAmmo", "isAmmoOfGun", "(" + stack + stack + ")Z") == 1;
    }

    /**
     * Matches the two-argument getCapability (EntityCapability, Object) on LivingEntity, distinct
     * from the one-argument Entity variant that inspectSbw counts.
     */
    private static boolean taczCapability(ClassNode target, String method, String descriptor) {
        return MixinBytecodeHelper.calls(target, method, descriptor, "net/minecraft/world/entity/LivingEntity",
                "getCapability", "(Lnet/neoforged/neoforge/capabilities/EntityCapability;Ljava/lang/Object;)Ljava/lang/Object;") == 1;
    }
}
