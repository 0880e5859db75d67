/*
 * Reads the bytecode of other mods' classes through MixinBytecodeHelper to decide whether each
 * compatibility mixin's target still has the exact methods, descriptors and call counts the mixin
 * expects. The Crafting Tweaks and Sophisticated checks run once under synchronization and are
 * cached in nullable Boolean fields. The other inspect and has methods are stateless predicates
 * that return false when a class cannot be found or read. Outcomes of per-target checks made by
 * callers are pushed in through recordFxnt, recordEmi and recordFxntEmiOrigin, and the compatible
 * queries then read those volatile flags and concurrent sets.
 */
package dev.dalreto.feedmepackages.mixin;

import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.neoforged.fml.ModList;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.ClassNode;

/// Bytecode shape checks that decide whether the compatibility mixins can be applied.
public final class MixinCraftingShapes {
    /**
     * Simple class names of the seven network messages; inspectCraftingTweaks loads each one and
     * craftingTweaksShape checks each one, both in this order.
     */
    static final List<String> CRAFTING_TWEAK_MESSAGES = List.of(
            "RotateMessage", "BalanceMessage", "ClearMessage", "TransferStackMessage",
            "RefillLastCraftedMessage", "CompressMessage", "CraftStackMessage");

    /**
     * Null means not inspected yet; inspectCraftingTweaks sets it once to true or false, and every
     * later call returns that cached value.
     */
    private static Boolean craftingTweaksReady;
    /**
     * Same null, true or false caching as craftingTweaksReady, written only by
     * inspectSophisticated.
     */
    private static Boolean sophisticatedReady;
    /**
     * Holds the last value recordFxnt wrote for a transfer target; volatile so a value written on
     * one thread is visible to fxntTransferCompatible on another.
     */
    private static volatile boolean fxntTransferReady;
    /**
     * Written only by recordEmi for the packet sources mixin; false until a successful result is
     * recorded.
     */
    private static volatile boolean emiTransferReady;
    /**
     * Names of EMI preview mixins whose latest recorded check succeeded; emiPreviewCompatible
     * needs exactly three distinct names here.
     */
    private static final Set<String> EMI_PREVIEWS = ConcurrentHashMap.newKeySet();
    /**
     * Target class names recorded through recordFxntEmiOrigin; the set ignores repeats, so
     * recording the same target twice still counts once toward the required four.
     */
    private static final Set<String> FXNT_EMI_ORIGINS = ConcurrentHashMap.newKeySet();
    /**
     * FXNT preview targets whose most recent check failed; a later successful check removes the
     * entry again.
     */
    private static final Set<String> FXNT_PREVIEW_FAILURES = ConcurrentHashMap.newKeySet();

    private MixinCraftingShapes() {}

    /**
     * Only an explicit TRUE counts, so a result that has not been inspected yet (null) reads as
     * not compatible.
     */
    static boolean craftingTweaksCompatible() { return Boolean.TRUE.equals(craftingTweaksReady); }
    /**
     * Passes when the mod is not loaded at all; when it is loaded, it requires a cached true from
     * inspectCraftingTweaks.
     */
    static boolean craftingTweaksSafe() { return !ModList.get().isLoaded("craftingtweaks") || craftingTweaksCompatible(); }
    static boolean sophisticatedCompatible() { return Boolean.TRUE.equals(sophisticatedReady); }
    /**
     * Exactly four distinct names are required; three names, or a fifth distinct one, both make
     * this false.
     */
    static boolean fxntEmiOriginCompatible() { return FXNT_EMI_ORIGINS.size() == 4; }
    static boolean emiTransferCompatible() { return emiTransferReady; }
    static boolean emiPreviewCompatible() { return EMI_PREVIEWS.size() == 3; }
    static boolean fxntTransferCompatible() { return fxntTransferReady; }
    /**
     * Returns an unmodifiable snapshot, so callers cannot alter the live set and later records do
     * not show up in it.
     */
    static Set<String> fxntPreviewFailures() { return Set.copyOf(FXNT_PREVIEW_FAILURES); }
    static void recordFxntEmiOrigin(String targetClassName) { FXNT_EMI_ORIGINS.add(targetClassName); }

    /**
     * Synchronized so concurrent first calls inspect once and all see the same cached answer; a
     * missing or unreadable class caches false like any failed shape.
     */
    static synchronized boolean inspectCraftingTweaks() {
        if (craftingTweaksReady != null) return craftingTweaksReady;
        try {
            var nodes = new HashMap<String, ClassNode>();
            for (var name : CRAFTING_TWEAK_MESSAGES) {
                // Loads by dotted binary name, while craftingTweaksShape compares against the
                // slash-form internal name stored in the ClassNode.
                nodes.put(name, MixinBytecodeHelper.getClassNode("net.blay09.mods.craftingtweaks.network." + name));
            }
            craftingTweaksReady = craftingTweaksShape(nodes);
        } catch (ClassNotFoundException | IOException absent) {
            craftingTweaksReady = false;
        }
        return craftingTweaksReady;
    }

    /**
     * For each listed name, the node must exist, be the expected class, and have exactly one
     * method named handle that is static, non-abstract and non-native, with descriptor
     * (ServerPlayer, own message type) returning void. For RotateMessage that is
     * (Lnet/minecraft/server/level/ServerPlayer;Lnet/blay09/mods/craftingtweaks/network/RotateMessage;)V.
     * An overloaded handle fails the size check.
     */
    static boolean craftingTweaksShape(Map<String, ClassNode> nodes) {
        for (var name : CRAFTING_TWEAK_MESSAGES) {
            var owner = "net/blay09/mods/craftingtweaks/network/" + name;
            var node = nodes.get(name);
            // A null entry covers a map without that key; the name check rejects a node that was
            // loaded for some other class.
            if (node == null || !owner.equals(node.name)) return false;
            var handlers = node.methods.stream().filter(m -> m.name.equals("handle")).toList();
            if (handlers.size() != 1) return false;
            var method = handlers.getFirst();
            // Abstract and native methods carry no bytecode, so they are rejected along with
            // instance methods and wrong descriptors.
            if (!method.desc.equals("(Lnet/minecraft/server/level/ServerPlayer;L" + owner + ";)V")
                    || (method.access & Opcodes.ACC_STATIC) == 0
                    || (method.access & (Opcodes.ACC_ABSTRACT | Opcodes.ACC_NATIVE)) != 0) return false;
        }
        return true;
    }

    /**
     * Selects between two JEI server-side mixins by descriptor. The result-edit mixin needs
     * setItemsWithResult returning boolean. The other needs the void setItems and also requires
     * setItemsWithResult to be absent, so for any one target class at most one of the two passes.
     */
    static boolean inspectJeiServerEdit(String targetClassName, String mixinClassName) {
        try {
            var node = MixinBytecodeHelper.getClassNode(targetClassName);
            // Shared parameter list without the return type; Z or V is appended below to form each
            // full descriptor.
            var arguments = "(Lnet/minecraft/world/entity/player/Player;Ljava/util/List;Ljava/util/List;Ljava/util/List;ZZ)";
            var modern = MixinBytecodeHelper.hasMethod(node, "setItemsWithResult", arguments + "Z");
            return mixinClassName.endsWith("JeiServerResultEditMixin")
                    ? modern
                    : !modern && MixinBytecodeHelper.hasMethod(node, "setItems", arguments + "V");
        } catch (ClassNotFoundException | IOException unavailable) {
            return false;
        }
    }

    /**
     * The context-sources mixin targets transferRecipeInternal, which takes an extra trailing
     * IRecipeTransferContext. Other mixins target transferRecipe with the six base parameters. The
     * matched method must contain exactly one call to BasicRecipeTransferHandler.getInventoryState
     * with the given descriptor.
     */
    static boolean inspectJeiSources(String targetClassName, String mixinClassName) {
        var context = mixinClassName.endsWith("JeiContextSourcesMixin");
        var name = context ? "transferRecipeInternal" : "transferRecipe";
        var descriptor = "(Lnet/minecraft/world/inventory/AbstractContainerMenu;Ljava/lang/Object;"
                + "Lmezz/jei/api/gui/ingredient/IRecipeSlotsView;Lnet/minecraft/world/entity/player/Player;ZZ"
                + (context ? "Lmezz/jei/api/recipe/transfer/IRecipeTransferContext;" : "") + ")"
                + "Lmezz/jei/api/recipe/transfer/IRecipeTransferError;";
        try {
            return MixinBytecodeHelper.getClassNode(targetClassName).methods.stream()
                    .filter(m -> m.name.equals(name) && m.desc.equals(descriptor))
                    .anyMatch(m -> {
                        // Counts matching call instructions within this method only; zero calls,
                        // or two or more, reject it.
                        var calls = 0;
                        for (var insn : m.instructions) {
                            if (insn instanceof org.objectweb.asm.tree.MethodInsnNode call
                                    && call.owner.equals("mezz/jei/library/transfer/BasicRecipeTransferHandler")
                                    && call.name.equals("getInventoryState")
                                    && call.desc.equals("(Ljava/util/Collection;Ljava/util/Collection;"
                                    + "Lnet/minecraft/world/entity/player/Player;Lnet/minecraft/world/inventory/AbstractContainerMenu;"
                                    + "Lmezz/jei/api/recipe/transfer/IRecipeTransferInfo;)"
                                    + "Lmezz/jei/library/transfer/BasicRecipeTransferHandler$InventoryState;")) calls++;
                        }
                        return calls == 1;
                    });
        } catch (ClassNotFoundException | IOException unavailable) {
            return false;
        }
    }

    /**
     * Passes only if the target declares a static isScreenAllowed taking Object and returning
     * boolean.
     */
    static boolean inspectQuarkScreenAllow(String targetClassName) {
        try {
            return MixinBytecodeHelper.getClassNode(targetClassName).methods.stream()
                    .anyMatch(m -> m.name.equals("isScreenAllowed")
                            && m.desc.equals("(Ljava/lang/Object;)Z")
                            && (m.access & Opcodes.ACC_STATIC) != 0);
        } catch (ClassNotFoundException | IOException unavailable) {
            return false;
        }
    }

    /**
     * Requires extractFromStorageOrPlayer on the crafting upgrade wrapper, setItemsWithStacks with
     * either a void or a boolean return, and both getSlotWithStack overloads. It also requires
     * exactly one clearAndPutItemsIntoGrid lambda, named $0 or $2, that calls setRecipeUsed once.
     * putIntoInventory must call Inventory.add, and the call counts in
     * hasSophisticatedTransferPorts must hold. The result is cached like craftingTweaksReady.
     */
    static synchronized boolean inspectSophisticated() {
        if (sophisticatedReady != null) return sophisticatedReady;
        try {
            // The returned node is unused; loading it only makes a missing storage menu class end
            // in ClassNotFoundException and a cached false.
            MixinBytecodeHelper.getClassNode("net.p3pp3rf1y.sophisticatedcore.common.gui.StorageContainerMenuBase");
            var root = "net.p3pp3rf1y.sophisticatedcore.";
            var wrapper = MixinBytecodeHelper.getClassNode(root + "upgrades.crafting.CraftingUpgradeWrapper");
            var transfer = MixinBytecodeHelper.getClassNode(root + "compat.recipeviewers.common.CraftingContainerRecipeTransferHandlerServer");
            // The && chain short-circuits, so later bytecode scans run only after the earlier
            // method lookups pass.
            sophisticatedReady = MixinBytecodeHelper.hasMethod(wrapper, "extractFromStorageOrPlayer",
                    "(Lnet/minecraft/world/entity/player/Player;Lnet/minecraft/world/item/ItemStack;)Z")
                    && (MixinBytecodeHelper.hasMethod(transfer, "setItemsWithStacks",
                            "(Lnet/minecraft/world/entity/player/Player;Lnet/minecraft/resources/ResourceLocation;"
                                    + "Lnet/minecraft/world/item/crafting/RecipeType;Ljava/util/List;Ljava/util/List;"
                                    + "Ljava/util/List;Z)V")
                            || MixinBytecodeHelper.hasMethod(transfer, "setItemsWithStacks",
                            "(Lnet/minecraft/world/entity/player/Player;Lnet/minecraft/resources/ResourceLocation;"
                                    + "Lnet/minecraft/world/item/crafting/RecipeType;Ljava/util/List;Ljava/util/List;"
                                    + "Ljava/util/List;Z)Z"))
                    && MixinBytecodeHelper.hasMethod(transfer, "getSlotWithStack",
                            "(Lnet/p3pp3rf1y/sophisticatedcore/common/gui/StorageContainerMenuBase;"
                                    + "Lnet/minecraft/world/item/ItemStack;Ljava/util/List;Ljava/util/List;)"
                                    + "Lnet/minecraft/world/inventory/Slot;")
                    && MixinBytecodeHelper.hasMethod(transfer, "getSlotWithStack",
                            "(Lnet/p3pp3rf1y/sophisticatedcore/common/gui/StorageContainerMenuBase;"
                                    + "Ljava/lang/Iterable;Lnet/minecraft/world/item/ItemStack;)"
                                    + "Lnet/minecraft/world/inventory/Slot;")
                    && transfer.methods.stream().filter(m -> m.name.startsWith("lambda$clearAndPutItemsIntoGrid$")).count() == 1
                    && transfer.methods.stream().anyMatch(m -> Set.of(
                            "lambda$clearAndPutItemsIntoGrid$0", "lambda$clearAndPutItemsIntoGrid$2").contains(m.name)
                            && m.desc.equals("(Lnet/minecraft/resources/ResourceLocation;"
                            + "Lnet/p3pp3rf1y/sophisticatedcore/common/gui/UpgradeContainerBase;)V")
                            && MixinBytecodeHelper.calls(transfer, m.name, m.desc,
                            root.replace('.', '/') + "common/gui/ICraftingContainer", "setRecipeUsed",
                            "(Lnet/minecraft/resources/ResourceLocation;)V") == 1)
                    && transfer.methods.stream().anyMatch(m -> m.name.equals("putIntoInventory")
                            && java.util.Arrays.stream(m.instructions.toArray()).anyMatch(
                            i -> i instanceof org.objectweb.asm.tree.MethodInsnNode call
                                    && call.owner.equals("net/minecraft/world/entity/player/Inventory")
                                    && call.name.equals("add")))
                    && hasSophisticatedTransferPorts(transfer);
        } catch (ClassNotFoundException absent) {
            // An absent mod class is an expected case, so false is cached without logging.
            sophisticatedReady = false;
        } catch (IOException | RuntimeException unreadable) {
            // Read failures and runtime errors during the scans also cache false, so inspection is
            // not retried on later calls.
            sophisticatedReady = false;
            // Logged with the exception so the reason the adapter was disabled can be seen.
            LogUtils.getLogger().warn("FMP Sophisticated adapter disabled: cannot inspect native ports", unreadable);
        }
        return sophisticatedReady;
    }

    /**
     * Each check counts calls to one owner, name and descriptor inside one named method. getSlot
     * must appear once in the Iterable getSlotWithStack and twice in addStack, and the menu's
     * getSlot once each in clearAndPutItemsIntoGrid and putItemIntoGrid. Inventory.add must appear
     * once in putIntoInventory. broadcastChanges is counted in both the void and the boolean
     * setItems variants, and the sum must be exactly one.
     */
    private static boolean hasSophisticatedTransferPorts(ClassNode transfer) {
        var storage = "Lnet/p3pp3rf1y/sophisticatedcore/common/gui/StorageContainerMenuBase;";
        var menu = "Lnet/minecraft/world/inventory/AbstractContainerMenu;";
        var player = "Lnet/minecraft/world/entity/player/Player;";
        var stack = "Lnet/minecraft/world/item/ItemStack;";
        var slot = "Lnet/minecraft/world/inventory/Slot;";
        var list = "Ljava/util/List;";
        var map = "Ljava/util/Map;";
        var id = "Lnet/minecraft/resources/ResourceLocation;";
        var recipeType = "Lnet/minecraft/world/item/crafting/RecipeType;";
        // Strips the leading L and trailing semicolon to turn a field descriptor into an internal
        // owner name, e.g. Lnet/p3pp3rf1y/sophisticatedcore/common/gui/StorageContainerMenuBase;
        // becomes net/p3pp3rf1y/sophisticatedcore/common/gui/StorageContainerMenuBase.
        var storageOwner = storage.substring(1, storage.length() - 1);
        var menuOwner = menu.substring(1, menu.length() - 1);
        return MixinBytecodeHelper.calls(transfer, "getSlotWithStack",
                "(" + storage + "Ljava/lang/Iterable;" + stack + ")" + slot,
                storageOwner, "getSlot", "(I)" + slot) == 1
                && MixinBytecodeHelper.calls(transfer, "addStack",
                "(" + storage + "Ljava/util/Collection;" + stack + ")I",
                storageOwner, "getSlot", "(I)" + slot) == 2
                && MixinBytecodeHelper.calls(transfer, "clearAndPutItemsIntoGrid",
                "(" + player + id + recipeType + list + menu + map + ")" + list,
                menuOwner, "getSlot", "(I)" + slot) == 1
                && MixinBytecodeHelper.calls(transfer, "putItemIntoGrid",
                "(" + menu + map + list + "I)V",
                menuOwner, "getSlot", "(I)" + slot) == 1
                && MixinBytecodeHelper.calls(transfer, "putIntoInventory",
                "(" + player + list + storage + list + ")V",
                "net/minecraft/world/entity/player/Inventory", "add", "(" + stack + ")Z") == 1
                && MixinBytecodeHelper.calls(transfer, "setItems",
                "(" + storage + player + id + recipeType + map + list + list + "Z)V",
                storageOwner, "broadcastChanges", "()V")
                + MixinBytecodeHelper.calls(transfer, "setItems",
                "(" + storage + player + id + recipeType + map + list + list + "Z)Z",
                storageOwner, "broadcastChanges", "()V") == 1;
    }

    /**
     * Runs the cached Sophisticated check first, then requires EMI's EmiCraftContext to be
     * loadable. The target must declare canCraft and craft with the shared descriptor,
     * getInventory for an AbstractContainerScreen, and a field recipeType of type RecipeType.
     */
    static boolean inspectSophisticatedEmi(String targetClassName) {
        if (!inspectSophisticated()) return false;
        try {
            // Loaded only to confirm EMI is present; a missing class returns false.
            MixinBytecodeHelper.getClassNode("dev.emi.emi.api.recipe.handler.EmiCraftContext");
            var type = MixinBytecodeHelper.getClassNode(targetClassName);
            var arguments = "(Ldev/emi/emi/api/recipe/EmiRecipe;Ldev/emi/emi/api/recipe/handler/EmiCraftContext;)Z";
            return MixinBytecodeHelper.hasMethod(type, "canCraft", arguments)
                    && MixinBytecodeHelper.hasMethod(type, "craft", arguments)
                    && MixinBytecodeHelper.hasMethod(type, "getInventory",
                    "(Lnet/minecraft/client/gui/screens/inventory/AbstractContainerScreen;)"
                            + "Ldev/emi/emi/api/recipe/EmiPlayerInventory;")
                    && type.fields.stream().anyMatch(f -> f.name.equals("recipeType")
                    && f.desc.equals("Lnet/minecraft/world/item/crafting/RecipeType;"));
        } catch (ClassNotFoundException | IOException unavailable) {
            return false;
        }
    }

    /**
     * Same gate as inspectSophisticatedEmi, but requires JEI's IRecipeTransferError to be loadable
     * and a transferRecipe taking StorageContainerMenuBase and RecipeHolder.
     */
    static boolean inspectSophisticatedJei(String targetClassName) {
        if (!inspectSophisticated()) return false;
        try {
            MixinBytecodeHelper.getClassNode("mezz.jei.api.recipe.transfer.IRecipeTransferError");
            return MixinBytecodeHelper.hasMethod(MixinBytecodeHelper.getClassNode(targetClassName), "transferRecipe",
                    "(Lnet/p3pp3rf1y/sophisticatedcore/common/gui/StorageContainerMenuBase;"
                            + "Lnet/minecraft/world/item/crafting/RecipeHolder;"
                            + "Lmezz/jei/api/gui/ingredient/IRecipeSlotsView;Lnet/minecraft/world/entity/player/Player;ZZ)"
                            + "Lmezz/jei/api/recipe/transfer/IRecipeTransferError;");
        } catch (ClassNotFoundException | IOException unavailable) {
            return false;
        }
    }

    /**
     * Either flag selects which state is updated, and both may be set at once. For a preview
     * target, ready removes it from the failure set and not ready adds it.
     */
    static void recordFxnt(String target, boolean transfer, boolean preview, boolean ready) {
        if (transfer) fxntTransferReady = ready;
        if (preview) {
            if (ready) FXNT_PREVIEW_FAILURES.remove(target);
            else FXNT_PREVIEW_FAILURES.add(target);
        }
    }

    /**
     * Results marked not relevant change nothing. The packet sources mixin sets the transfer flag;
     * any other mixin name is added to or removed from the preview set, so a later failure
     * withdraws an earlier success.
     */
    static void recordEmi(String mixin, boolean relevant, boolean ready) {
        if (!relevant) return;
        if (mixin.endsWith("EmiPacketSourcesMixin")) emiTransferReady = ready;
        else if (ready) EMI_PREVIEWS.add(mixin);
        else EMI_PREVIEWS.remove(mixin);
    }

    /**
     * For the packet sources mixin, grabMatching must call Slot.mayPickup, getItem, setByPlayer
     * and onTake once each and ItemStack.setCount twice, and apply must call grabMatching once.
     * Every other mixin needs exactly one getInputSources call in a method chosen by its name
     * suffix.
     */
    static boolean hasEmiPort(ClassNode target, String mixin) {
        if (mixin.endsWith("EmiPacketSourcesMixin")) {
            var collect = "(Lnet/minecraft/world/entity/player/Player;Ljava/util/List;Ljava/util/List;"
                    + "Ljava/util/List;Lnet/minecraft/world/item/ItemStack;)I";
            return MixinBytecodeHelper.calls(target, "grabMatching", collect,
                    "net/minecraft/world/inventory/Slot", "mayPickup", "(Lnet/minecraft/world/entity/player/Player;)Z") == 1
                    && MixinBytecodeHelper.calls(target, "grabMatching", collect,
                    "net/minecraft/world/inventory/Slot", "getItem", "()Lnet/minecraft/world/item/ItemStack;") == 1
                    && MixinBytecodeHelper.calls(target, "grabMatching", collect,
                    "net/minecraft/world/inventory/Slot", "setByPlayer", "(Lnet/minecraft/world/item/ItemStack;)V") == 1
                    && MixinBytecodeHelper.calls(target, "grabMatching", collect,
                    "net/minecraft/world/inventory/Slot", "onTake",
                    "(Lnet/minecraft/world/entity/player/Player;Lnet/minecraft/world/item/ItemStack;)V") == 1
                    && MixinBytecodeHelper.calls(target, "grabMatching", collect,
                    "net/minecraft/world/item/ItemStack", "setCount", "(I)V") == 2
                    && MixinBytecodeHelper.calls(target, "apply", "(Lnet/minecraft/world/entity/player/Player;)V",
                    "dev/emi/emi/network/FillRecipeC2SPacket", "grabMatching", collect) == 1;
        }
        // Default method for mixins that match neither suffix below: the constructor taking a
        // Player.
        var name = "<init>";
        var descriptor = "(Lnet/minecraft/world/entity/player/Player;)V";
        // Standard sources check getInventory for a screen, and recipe sources check getStacks;
        // any other name keeps the constructor chosen above.
        if (mixin.endsWith("EmiStandardSourcesMixin")) {
            name = "getInventory";
            descriptor = "(Lnet/minecraft/client/gui/screens/inventory/AbstractContainerScreen;)"
                    + "Ldev/emi/emi/api/recipe/EmiPlayerInventory;";
        } else if (mixin.endsWith("EmiRecipeSourcesMixin")) {
            name = "getStacks";
            descriptor = "(Ldev/emi/emi/api/recipe/handler/StandardRecipeHandler;Ldev/emi/emi/api/recipe/EmiRecipe;"
                    + "Lnet/minecraft/client/gui/screens/inventory/AbstractContainerScreen;I)Ljava/util/List;";
            var grid = "(Ldev/emi/emi/api/recipe/EmiRecipe;Lnet/minecraft/world/inventory/AbstractContainerMenu;)Ljava/util/List;";
            // Recipe sources additionally need exactly one getCraftingSlots call in both getStacks
            // and batchesAlreadyPresent before the shared getInputSources count is checked.
            if (MixinBytecodeHelper.calls(target, name, descriptor,
                    "dev/emi/emi/api/recipe/handler/StandardRecipeHandler", "getCraftingSlots", grid) != 1
                    || MixinBytecodeHelper.calls(target, "batchesAlreadyPresent",
                    "(Ldev/emi/emi/api/recipe/EmiRecipe;Ldev/emi/emi/api/recipe/handler/StandardRecipeHandler;"
                            + "Lnet/minecraft/client/gui/screens/inventory/AbstractContainerScreen;)I",
                    "dev/emi/emi/api/recipe/handler/StandardRecipeHandler", "getCraftingSlots", grid) != 1) return false;
        }
        return MixinBytecodeHelper.calls(target, name, descriptor,
                "dev/emi/emi/api/recipe/handler/StandardRecipeHandler", "getInputSources",
                "(Lnet/minecraft/world/inventory/AbstractContainerMenu;)Ljava/util/List;") == 1;
    }

    /**
     * Requires getMaxCraftableItems to exist and handle to call enqueueWork once. The
     * lambda$handle$1 method must exist and call IBackpackContainer.setDataChanged once.
     * collectAndPlace must contain exactly one call each to Slot.setByPlayer, Inventory.getItem,
     * IItemHandlerModifiable.getStackInSlot and setStackInSlot, and Inventory.setItem.
     */
    static boolean hasFxntTransfer(ClassNode target) {
        var collect = "(Lnet/minecraft/world/item/crafting/Ingredient;IILnet/minecraft/world/entity/player/Inventory;"
                + "Lnet/neoforged/neoforge/items/IItemHandlerModifiable;Ljava/util/List;)Z";
        return MixinBytecodeHelper.hasMethod(target, "getMaxCraftableItems",
                "(Ljava/util/List;Lnet/minecraft/world/entity/player/Inventory;Lnet/neoforged/neoforge/items/IItemHandler;)I")
                && MixinBytecodeHelper.calls(target, "handle",
                "(Lnet/neoforged/neoforge/network/handling/IPayloadContext;)V",
                "net/neoforged/neoforge/network/handling/IPayloadContext", "enqueueWork",
                "(Ljava/lang/Runnable;)Ljava/util/concurrent/CompletableFuture;") == 1
                && MixinBytecodeHelper.hasMethod(target, "lambda$handle$1",
                "(Lnet/neoforged/neoforge/network/handling/IPayloadContext;)V")
                && MixinBytecodeHelper.calls(target, "lambda$handle$1",
                "(Lnet/neoforged/neoforge/network/handling/IPayloadContext;)V",
                "net/fxnt/fxntstorage/backpack/inventory/IBackpackContainer", "setDataChanged", "()V") == 1
                && MixinBytecodeHelper.calls(target, "collectAndPlace", collect,
                "net/minecraft/world/inventory/Slot", "setByPlayer", "(Lnet/minecraft/world/item/ItemStack;)V") == 1
                && MixinBytecodeHelper.calls(target, "collectAndPlace", collect,
                "net/minecraft/world/entity/player/Inventory", "getItem", "(I)Lnet/minecraft/world/item/ItemStack;") == 1
                && MixinBytecodeHelper.calls(target, "collectAndPlace", collect,
                "net/neoforged/neoforge/items/IItemHandlerModifiable", "getStackInSlot",
                "(I)Lnet/minecraft/world/item/ItemStack;") == 1
                && MixinBytecodeHelper.calls(target, "collectAndPlace", collect,
                "net/neoforged/neoforge/items/IItemHandlerModifiable", "setStackInSlot",
                "(ILnet/minecraft/world/item/ItemStack;)V") == 1
                && MixinBytecodeHelper.calls(target, "collectAndPlace", collect,
                "net/minecraft/world/entity/player/Inventory", "setItem",
                "(ILnet/minecraft/world/item/ItemStack;)V") == 1;
    }

    static boolean hasFxntPreview(ClassNode target) {
        // The menu type in the descriptor follows the target's name suffix, with CraftingMenu as
        // the fallback. A name ending in JEIStonecuttingTransferHandler yields a descriptor
        // starting (Lnet/minecraft/world/inventory/StonecutterMenu;.
        var menu = target.name.endsWith("JEIBackpackCraftingTransferHandler")
                ? "net/fxnt/fxntstorage/backpack/client/menu/BackpackMenu"
                : target.name.endsWith("JEIStonecuttingTransferHandler")
                ? "net/minecraft/world/inventory/StonecutterMenu"
                : "net/minecraft/world/inventory/CraftingMenu";
        var descriptor = "(L" + menu + ";Lnet/minecraft/world/item/crafting/RecipeHolder;"
                + "Lmezz/jei/api/gui/ingredient/IRecipeSlotsView;Lnet/minecraft/world/entity/player/Player;ZZ)"
                + "Lmezz/jei/api/recipe/transfer/IRecipeTransferError;";
        // transferRecipe must read the player's inventory exactly once and send exactly one packet
        // through hasOriginSend.
        return MixinBytecodeHelper.calls(target, "transferRecipe", descriptor,
                "net/minecraft/world/entity/player/Player", "getInventory",
                "()Lnet/minecraft/world/entity/player/Inventory;") == 1
                && hasOriginSend(target, "transferRecipe", descriptor);
    }

    /**
     * Counts calls to PacketDistributor.sendToServer; the array parameter in the descriptor is the
     * varargs form, and exactly one call must be present in the given method.
     */
    static boolean hasOriginSend(ClassNode target, String method, String descriptor) {
        return MixinBytecodeHelper.calls(target, method, descriptor,
                "net/neoforged/neoforge/network/PacketDistributor", "sendToServer",
                "(Lnet/minecraft/network/protocol/common/custom/CustomPacketPayload;"
                        + "[Lnet/minecraft/network/protocol/common/custom/CustomPacketPayload;)V") == 1;
    }
}
