/*
 * Reaches the crafting upgrade inside Sophisticated Backpacks and Sophisticated Storage menus
 * purely through reflection. initialize looks up the needed classes and methods once and keeps
 * them in ports; if any lookup fails, ports stays null and both ready and enabled report false.
 * resolve then inspects the player's open menu. When that menu holds a nine-slot crafting upgrade
 * owned by the player, resolve returns a Context. Recipe-viewer code uses the Context to open the
 * tab, read slots and call the storage's own server-side transfer handler to fill the grid.
 * Context methods call ports without checking it, and resolve only builds a Context once ports is
 * set.
 */
package dev.dalreto.feedmepackages.compat.sophisticated;

import dev.dalreto.feedmepackages.FeedMePackages;
import dev.dalreto.feedmepackages.FmpConfig;
import dev.dalreto.feedmepackages.consumption.CraftingReservations;
import dev.dalreto.feedmepackages.mixin.OptionalMixins;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ResultSlot;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeType;
import net.neoforged.fml.ModList;

public final class SophisticatedAccess {
    /**
     * Null until initialize succeeds, and reset to null if any lookup fails.
     */
    private static Ports ports;
    private SophisticatedAccess() {}

    /**
     * Reflected handles named by role: for example, first finds the open-or-first crafting
     * container, transfer fills the grid, and storageSlot tells storage slots apart from others.
     */
    private record Ports(List<Class<?>> menus, Class<?> crafting, Method first, Method recipeSlots, Method wrapper, Method owner,
                         Method id, Method open, Method setOpen, Method setTab, Method openTab, Method refill, Method recipeUsed,
                         Method transfer, Method upgradeSlots, Method storageSlot) {}

    public static void initialize() {
        // Does nothing when neither mod is present or the optional mixins report incompatibility,
        // which leaves ports null.
        if (!installed() || !OptionalMixins.sophisticatedCompatible()) return;
        try {
            ClassLoader loader = SophisticatedAccess.class.getClassLoader();
            String root = "net.p3pp3rf1y.sophisticatedcore.";
            ArrayList<Class<?>> menus = new ArrayList<>();
            // Menu classes are added only for mods that are loaded. Passing false to Class.forName
            // loads a class without running its static initializers.
            if (ModList.get().isLoaded("sophisticatedbackpacks"))
                menus.add(Class.forName("net.p3pp3rf1y.sophisticatedbackpacks.common.gui.BackpackContainer", false, loader));
            if (ModList.get().isLoaded("sophisticatedstorage"))
                menus.add(Class.forName("net.p3pp3rf1y.sophisticatedstorage.common.gui.StorageContainerMenu", false, loader));
            Class<?> common = Class.forName(root + "common.gui.StorageContainerMenuBase", false, loader);
            Class<?> crafting = Class.forName(root + "upgrades.crafting.CraftingUpgradeContainer", false, loader);
            Class<?> wrapper = Class.forName(root + "upgrades.crafting.CraftingUpgradeWrapper", false, loader);
            Class<?> transfer = Class.forName(root + "compat.recipeviewers.common.CraftingContainerRecipeTransferHandlerServer", false, loader);
            ports = new Ports(List.copyOf(menus), crafting,
                    common.getMethod("getOpenOrFirstCraftingContainer", RecipeType.class), crafting.getMethod("getRecipeSlots"),
                    crafting.getMethod("getUpgradeWrapper"), crafting.getMethod("getPlayer"), crafting.getMethod("getUpgradeContainerId"),
                    crafting.getMethod("isOpen"), crafting.getMethod("setIsOpen", boolean.class), common.getMethod("setOpenTabId", int.class),
                    common.getMethod("getOpenContainer"), wrapper.getMethod("shouldRefillCraftingGridNBT"),
                    crafting.getMethod("setRecipeUsed", ResourceLocation.class),
                    transfer.getMethod("setItemsWithStacks", Player.class, ResourceLocation.class, RecipeType.class, List.class, List.class, List.class, boolean.class),
                    crafting.getMethod("getSlots"), common.getMethod("isStorageInventorySlot", int.class));
            FeedMePackages.LOGGER.info("FMP Sophisticated crafting ports ready");
        } catch (ReflectiveOperationException | LinkageError failed) {
            // LinkageError is caught as well, since a reshaped class can fail that way instead of
            // with a reflective exception.
            ports = null;
            FeedMePackages.LOGGER.warn("FMP Sophisticated sources disabled: native ports changed", failed);
        }
    }

    public static boolean installed() {
        return ModList.get().isLoaded("sophisticatedbackpacks") || ModList.get().isLoaded("sophisticatedstorage");
    }

    public static boolean ready() { return ports != null; }
    public static boolean enabled() { return ready() && FmpConfig.sophisticatedEnabled(); }

    public record Context(Player player, AbstractContainerMenu menu, Object crafting, Object wrapper, int upgrade,
                          List<Slot> grid, List<Slot> inventory) {
        /**
         * The copies make both slot lists immutable, so current can compare them with equals
         * against a fresh resolve.
         */
        public Context { grid = List.copyOf(grid); inventory = List.copyOf(inventory); }
        public List<Slot> all() { ArrayList<Slot> all = new ArrayList<>(grid); all.addAll(inventory); return all; }
        /**
         * True only when resolving again yields the same menu, crafting container and wrapper by
         * identity and the same slots in the same order. A false result shows that the player
         * switched menus or tabs.
         */
        public boolean current() {
            Context now = resolve(player);
            return now != null && now.menu == menu && now.crafting == crafting && now.wrapper == wrapper
                    && now.grid.equals(grid) && now.inventory.equals(inventory);
        }
        /**
         * Finds the upgrade's result slot, accepted only if the menu holds that exact slot object
         * at its index. Returns null when no slot matches.
         */
        public Slot output() {
            List<?> slots = (List<?>) invoke(ports.upgradeSlots, crafting);
            return slots.stream().filter(ResultSlot.class::isInstance).map(Slot.class::cast)
                    .filter(s -> s.index >= 0 && menu.getSlot(s.index) == s).findFirst().orElse(null);
        }
        public boolean refill() { return (boolean) invoke(ports.refill, wrapper); }
        /**
         * If this crafting container is already open, nothing happens. Otherwise the currently
         * open tab, if any, is closed first; then this one is opened and the menu's tab id is set
         * to the upgrade id.
         */
        public void open() {
            if ((boolean) invoke(ports.open, crafting)) return;
            ((Optional<?>) invoke(ports.openTab, menu)).ifPresent(old -> invoke(ports.setOpen, old, false));
            invoke(ports.setOpen, crafting, true);
            invoke(ports.setTab, menu, upgrade);
        }
        public void recipeUsed(ResourceLocation recipe) { invoke(ports.recipeUsed, crafting, recipe); }
        /**
         * The static transfer handler receives slot indices rather than Slot objects.
         */
        public boolean transfer(ResourceLocation recipe, List<ItemStack> stacks, boolean maximum) {
            Object accepted = invoke(ports.transfer, null, player, recipe, RecipeType.CRAFTING, stacks,
                    grid.stream().map(s -> s.index).toList(), inventory.stream().map(s -> s.index).toList(), maximum);
            // Any result except an explicit false counts as accepted, including null.
            return !Boolean.FALSE.equals(accepted);
        }
    }

    /**
     * Returns null for every failed check instead of throwing; only a failing reflected call
     * throws.
     */
    public static Context resolve(Player player) {
        if (!enabled() || player == null || player.isSpectator() || !player.isAlive() || player.containerMenu == null) return null;
        if (ports.menus.stream().noneMatch(type -> type.isInstance(player.containerMenu))) return null;
        AbstractContainerMenu menu = player.containerMenu;
        // On the server, the menu is only examined on the server thread, and only while it is
        // still valid for the player.
        if (player instanceof ServerPlayer server && (!server.getServer().isSameThread() || !menu.stillValid(player))) return null;
        Object crafting = ((Optional<?>) invoke(ports.first, menu, RecipeType.CRAFTING)).orElse(null);
        // isInstance also rejects the null that an empty Optional leaves behind.
        if (!ports.crafting.isInstance(crafting) || invoke(ports.owner, crafting) != player) return null;
        List<?> raw = (List<?>) invoke(ports.recipeSlots, crafting);
        // The grid must be exactly nine Slot objects.
        if (raw.size() != 9 || raw.stream().anyMatch(s -> !(s instanceof Slot))) return null;
        List<Slot> grid = raw.stream().map(Slot.class::cast).toList();
        // Rejects duplicate slots, slots that the menu does not hold at their own index, and slots
        // the player cannot pick up.
        if (new HashSet<>(grid).size() != 9 || grid.stream().anyMatch(s -> s.index < 0 || menu.getSlot(s.index) != s || !s.mayPickup(player)))
            return null;
        // Storage slots plus the player's main inventory, minus slots reserved for other crafts.
        List<Slot> inventory = menu.slots.stream().filter(s -> !grid.contains(s) && s.isActive() && s.mayPickup(player))
                .filter(s -> (boolean) invoke(ports.storageSlot, menu, s.index)
                        || (s.container == player.getInventory() && s.getContainerSlot() >= 0 && s.getContainerSlot() < 36))
                .filter(s -> !(player instanceof ServerPlayer server) || s.container != player.getInventory()
                        || CraftingReservations.reservedInventory(server, s.getContainerSlot()) == 0)
                .toList();
        // Gives up above 512 source slots or when any slot appears twice.
        if (inventory.size() > 512 || new HashSet<>(inventory).size() != inventory.size()) return null;
        return new Context(player, menu, crafting, invoke(ports.wrapper, crafting), (int) invoke(ports.id, crafting), grid, inventory);
    }

    /**
     * Unwraps the target's own RuntimeException or Error so callers see the original failure.
     * Checked causes and access failures become an IllegalStateException.
     */
    private static Object invoke(Method method, Object instance, Object... args) {
        try { return method.invoke(instance, args); }
        catch (InvocationTargetException failed) {
            if (failed.getCause() instanceof RuntimeException runtime) throw runtime;
            if (failed.getCause() instanceof Error error) throw error;
            throw new IllegalStateException("Native Sophisticated crafting port failed", failed.getCause());
        } catch (ReflectiveOperationException failed) {
            throw new IllegalStateException("Native Sophisticated crafting port unavailable", failed);
        }
    }
}
