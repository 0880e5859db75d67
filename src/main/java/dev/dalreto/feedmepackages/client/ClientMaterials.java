/*
 * Holds the last Materials report the server sent about the player's cache and derives item lists
 * from it for client-side features. register installs the packet receiver, clears the state on
 * logout and gives the building tool and gun integrations suppliers that read through stacks().
 * The version counter rises on every report and on logout, so a consumer can detect change by
 * comparing one number. Every list returned is built from fresh copies, so callers may change it
 * without touching the stored report.
 */
package dev.dalreto.feedmepackages.client;

import dev.dalreto.feedmepackages.compat.effortless.EffortlessMaterials;
import dev.dalreto.feedmepackages.compat.gadgets.GadgetMaterials;
import dev.dalreto.feedmepackages.compat.tacz.TaczMaterials;
import dev.dalreto.feedmepackages.consumption.CraftingService;
import dev.dalreto.feedmepackages.network.PalletFluids;
import dev.dalreto.feedmepackages.network.PanelPackets;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.common.NeoForge;

/** The client's copy of the player's own cache, as the server last reported it. */
public final class ClientMaterials {
    private ClientMaterials() {}

    /**
     * Null before the first report and after logout; every reader goes through active() before
     * touching it.
     */
    private static PanelPackets.Materials current;
    /**
     * Bumped even when a report repeats the same contents, so it signals arrivals rather than
     * differences.
     */
    private static long version;

    public static void register() {
        PanelPackets.receiveMaterials(ClientMaterials::accept);
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut event) -> {
            current = null;
            // Bumping here too lets consumers notice that the cache has gone without waiting for a
            // report.
            version++;
            PalletFluids.clearClientPages();
        });
        // Building tools and guns see the cache only while the server reports their integration ready.
        EffortlessMaterials.clientSources(() -> ClientCompatibility.effortlessSourcesAvailable() ? stacks() : List.of());
        GadgetMaterials.clientSources(() -> ClientCompatibility.gadgetsSourcesAvailable() ? stacks() : List.of());
        TaczMaterials.clientSources(() -> ClientCompatibility.taczSourcesAvailable() ? stacks() : List.of());
    }

    /**
     * Package-private receiver; it replaces the whole report rather than merging into it.
     */
    static void accept(PanelPackets.Materials materials) {
        current = materials;
        version++;
    }

    public static boolean active() {
        return current != null && current.active();
    }

    /** Null while no cache is reached. */
    public static UUID cacheId() {
        return active() ? current.cache() : null;
    }

    /** One fresh stack per stored material; counts may exceed a stack. */
    public static List<ItemStack> stacks() {
        var stacks = new ArrayList<ItemStack>();
        if (active()) current.stacks().forEach(stack -> stacks.add(stack.copy()));
        return stacks;
    }

    /** Changes whenever the server reports anything new. */
    public static long version() {
        return version;
    }

    public static boolean craftingEnabled() {
        return active() && current.crafting();
    }

    /**
     * What a crafting fill may still draw from the cache: fresh copies on every call. The units a
     * fill put into the open grid count too, since the cache would take them back.
     */
    public static List<ItemStack> craftingStacks() {
        if (!craftingEnabled()) return new ArrayList<>();
        var stacks = stacks();
        var player = Minecraft.getInstance().player;
        // The supplied counts refer to the grid of menu current.menu(); if another menu is now
        // open, they would point at the wrong slots, so only the cache's own stock is returned.
        if (player == null || current.menu() != player.containerMenu.containerId || !CraftingService.supported(player.containerMenu)) return stacks;
        var grid = CraftingService.grid(player.containerMenu);
        // Bounded by the shorter of the grid and the supplied list, so a report for a smaller grid
        // never reads past its end.
        for (int slot = 0; slot < Math.min(grid.getContainerSize(), current.supplied().size()); slot++) {
            // A slot holding 5 iron with 3 supplied yields 3 units; if the player has since taken
            // items so that 2 remain, only those 2 count.
            var units = grid.getItem(slot).copyWithCount(Math.min(grid.getItem(slot).getCount(), current.supplied().get(slot)));
            if (units.isEmpty()) continue;
            // Units are merged into the cache stack of the same item and components, or added as a
            // new entry when the cache has none.
            var same = stacks.stream().filter(stack -> ItemStack.isSameItemSameComponents(stack, units)).findFirst();
            if (same.isPresent()) same.get().grow(units.getCount());
            else stacks.add(units);
        }
        return stacks;
    }

    /**
     * Copies of the grid without the units a fill supplied from the cache, which the cache would
     * take back if the fill were cancelled.
     */
    public static List<ItemStack> realGrid(Player player, CraftingContainer grid) {
        var real = new ArrayList<ItemStack>();
        // When there is no report or it belongs to another menu, the grid is copied unchanged.
        boolean known = current != null && current.menu() == player.containerMenu.containerId;
        for (int slot = 0; slot < grid.getContainerSize(); slot++) {
            var stack = grid.getItem(slot).copy();
            // A slot of 4 with 3 supplied leaves 1; shrinking to zero or below turns it empty, and
            // EMPTY is stored in its place.
            if (known && slot < current.supplied().size()) stack.shrink(current.supplied().get(slot));
            real.add(stack.isEmpty() ? ItemStack.EMPTY : stack);
        }
        return real;
    }
}
