/*
 * fill plans and applies one recipe fill of the player's crafting grid inside
 * CraftingReservations.operate. It pools the grid's items, the inventory, and offers from the worn
 * cache's cells, then asks CraftingPlanner for a grid. Each wanted stack is charged to the grid,
 * then the inventory, then the cache. All of this runs on copies: the cache edit is committed
 * through the ledger, changed inventory slots are written back, and the grid is overwritten only
 * after every check has passed. Units an earlier fill drew from the cache are credited to their
 * cells, not to the player, and the new fill's record replaces the old one.
 */
package dev.dalreto.feedmepackages.consumption;

import dev.dalreto.feedmepackages.item.ItemVariantKey;
import dev.dalreto.feedmepackages.service.AccessGate;
import dev.dalreto.feedmepackages.storage.CacheLedger;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.TransientCraftingContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;

/**
 * Fills the crafting grid of the player's open menu for a recipe, from the grid, the inventory and
 * the worn cache. Safe to ask from either side.
 */
public final class CraftingService {
    private CraftingService() {}

    public enum Result { OK, INACTIVE, UNSUPPORTED, TOO_COMPLEX, MISSING, NO_SPACE }

    /** The inventory's 2x2 grid and the crafting table's 3x3 grid, whose grid starts at slot 1. */
    public static boolean supported(AbstractContainerMenu menu) {
        // Slot 1 must belong to a crafting container; grid reads the container from that slot.
        return (menu instanceof InventoryMenu || menu instanceof CraftingMenu)
                && menu.slots.size() > 1 && menu.getSlot(1).container instanceof CraftingContainer;
    }

    /** The live grid container of a supported menu. */
    public static TransientCraftingContainer grid(AbstractContainerMenu menu) {
        return (TransientCraftingContainer) menu.getSlot(1).container;
    }

    /** Spectators never craft from a cache. */
    public static boolean enabled(ServerPlayer player) {
        return !player.isSpectator();
    }

    /**
     * A cache cell offered to the fill: its index, one unit of it, how many are free in the cell,
     * and how many are left to the fill, counting the cell's units that an earlier fill put into
     * the grid.
     */
    private record Offer(int cell, ItemVariantKey variant, ItemStack prototype, int free, int[] left) {}

    /**
     * A maximum fill makes as many sets as possible; otherwise a grid that already holds the
     * recipe gets one set more than its smallest stack, and any other grid one set.
     */
    public static Result fill(ServerPlayer player, ResourceLocation recipeId, boolean maximum) {
        var menu = player.containerMenu;
        // A held cursor stack, or a menu that is no longer valid, refuses the fill before the
        // cache is touched.
        if (!supported(menu) || !menu.stillValid(player) || !menu.getCarried().isEmpty()) return Result.UNSUPPORTED;
        var access = AccessGate.resolve(player);
        if (!access.active() || !enabled(player)) return Result.INACTIVE;
        var handle = access.handle();
        // While another change is running on this cache, a second one is refused rather than
        // nested.
        if (CraftingReservations.operating(handle.cacheId())) return Result.INACTIVE;
        var found = player.level().getRecipeManager().byKey(recipeId);
        // Only crafting recipes are planned; the unchecked cast below relies on this check.
        if (found.isEmpty() || !(found.get().value() instanceof CraftingRecipe)) return Result.UNSUPPORTED;
        @SuppressWarnings("unchecked")
        var recipe = (RecipeHolder<CraftingRecipe>) found.get();
        return CraftingReservations.operate(handle.cacheId(), () -> {
            var grid = grid(menu);
            var ledger = CacheLedger.get(player.getServer());
            var before = ledger.find(handle.cacheId());
            var stored = new ArrayList<ItemStack>();
            // These are copies, so the live grid stays unchanged until the end.
            for (int i = 0; i < grid.getContainerSize(); i++) stored.add(grid.getItem(i).copy());
            // Units an earlier fill put into the grid are still the cache's, not the player's.
            var cells = before.state().cells();
            var inGrid = new int[cells.size()];
            CraftingReservations.filled(player, menu, handle.cacheId()).forEach((slot, earlier) -> {
                // Earlier units are credited to their cell only while it still filters the same
                // variant. The slot's copy then drops those units, so they are not counted as the
                // player's as well.
                if (earlier.cell() >= cells.size() || !earlier.variant().equals(cells.get(earlier.cell()).filter())) return;
                inGrid[earlier.cell()] += earlier.count();
                stored.get(slot).shrink(earlier.count());
            });
            var inventory = MaterialTransaction.copies(player.getInventory().items);
            var offers = new ArrayList<Offer>();
            for (int cell = 0; cell < cells.size(); cell++) {
                var filter = cells.get(cell).filter();
                // For example, amount 10 with 4 reserved and 3 already in the grid gives free 6
                // and left 9. A cell whose total comes to zero or less offers nothing.
                int free = cells.get(cell).amount() - CraftingReservations.reservedCache(handle.cacheId(), cell, null);
                if (filter == null || free + inGrid[cell] <= 0) continue;
                try {
                    offers.add(new Offer(cell, filter, filter.stack(player.registryAccess(), 1), free, new int[] {free + inGrid[cell]}));
                } catch (IllegalArgumentException unreadable) {
                    // A filter that no longer decodes offers nothing.
                }
            }
            var sources = MaterialTransaction.copies(stored);
            sources.addAll(MaterialTransaction.copies(inventory));
            // The planner sees each offer as one stack holding its whole left count.
            offers.forEach(offer -> sources.add(offer.prototype().copyWithCount(offer.left()[0])));
            int minimum = maximum || !recipe.value().matches(grid.asCraftInput(), player.level()) ? 1
                    : grid.getItems().stream().filter(stack -> !stack.isEmpty()).mapToInt(ItemStack::getCount).min().orElse(0) + 1;
            var choice = CraftingPlanner.solve(recipe, grid.getWidth(), grid.getHeight(), grid.getMaxStackSize(),
                    minimum, maximum, sources, player.level());
            switch (choice.error()) {
                case NONE -> {}
                case UNSUPPORTED -> { return Result.UNSUPPORTED; }
                case TOO_COMPLEX -> { return Result.TOO_COMPLEX; }
                default -> { return Result.MISSING; }
            }
            // Each wanted stack draws from the grid first, then the inventory, then the cache.
            Map<Integer, CraftingReservations.Supplied> supplied = new LinkedHashMap<>();
            var next = choice.grid();
            for (int slot = 0; slot < next.size(); slot++) {
                var wanted = next.get(slot);
                if (wanted.isEmpty()) continue;
                // take shrinks the copies only, so a failed plan leaves the real grid and
                // inventory as they were.
                int missing = take(stored, wanted, wanted.getCount());
                missing = take(inventory, wanted, missing);
                for (var offer : offers) {
                    if (missing == 0 || !ItemStack.isSameItemSameComponents(offer.prototype(), wanted)) continue;
                    int taken = Math.min(missing, offer.left()[0]);
                    if (taken == 0) continue;
                    offer.left()[0] -= taken;
                    missing -= taken;
                    // Several offers feeding the same slot merge into one record, keeping the
                    // first offer's cell and adding the counts.
                    supplied.merge(slot, new CraftingReservations.Supplied(offer.cell(), offer.variant(), taken),
                            (a, b) -> new CraftingReservations.Supplied(a.cell(), a.variant(), a.count() + b.count()));
                }
                // Any shortfall aborts before the cache is edited.
                if (missing > 0) return Result.MISSING;
            }
            // A cell gives what the plan takes beyond its units already in the grid, and takes back
            // those the plan no longer uses; what it cannot hold again is the player's.
            var edit = before.state().edit();
            boolean changed = false;
            for (var offer : offers) {
                // change is what the cell must give beyond its units already in the grid. With
                // free 6 and left 9, a plan taking 5 leaves 4, so change is 2 and 2 units are
                // extracted. A plan taking 1 leaves 8, so change is -2 and 2 units go back.
                int change = offer.free() - offer.left()[0];
                if (change > 0 && edit.extract(offer.cell(), change) != change) return Result.MISSING;
                // Units the cell cannot take back join stored, so they go to the inventory like
                // other unused grid items.
                if (change < 0) stored.add(offer.prototype().copyWithCount(-change - edit.insert(offer.cell(), offer.variant(), -change)));
                changed |= change != 0;
            }
            // Grid items the plan does not use go back into the inventory, or the fill is refused.
            for (var remainder : stored) {
                // A remainder that does not fit returns before the ledger, the inventory or the
                // grid is written.
                if (!MaterialTransaction.insert(inventory, remainder, player.getInventory().getMaxStackSize())) return Result.NO_SPACE;
            }
            // The ledger is written only when some cell changed.
            if (changed) ledger.replace(handle, before.state().revision(), before.withState(edit.finish()));
            for (int slot = 0; slot < inventory.size(); slot++) {
                // Only slots that differ from the live inventory are written back.
                if (!ItemStack.matches(inventory.get(slot), player.getInventory().items.get(slot))) {
                    player.getInventory().items.set(slot, inventory.get(slot));
                }
            }
            // Copies keep the plan's stacks out of the live grid.
            for (int slot = 0; slot < next.size(); slot++) grid.setItem(slot, next.get(slot).copy());
            player.getInventory().setChanged();
            // This record replaces any earlier one for the player.
            CraftingReservations.supplied(player, menu, handle.cacheId(), supplied);
            menu.broadcastChanges();
            return Result.OK;
        });
    }

    /** Shrinks matching stacks of the pool in place and returns what is still unmet. */
    private static int take(List<ItemStack> pool, ItemStack wanted, int amount) {
        // Earlier pool stacks are drained first; once amount reaches zero, the rest of the loop
        // changes nothing.
        for (var available : pool) {
            if (amount > 0 && !available.isEmpty() && ItemStack.isSameItemSameComponents(available, wanted)) {
                int taken = Math.min(amount, available.getCount());
                available.shrink(taken);
                amount -= taken;
            }
        }
        return amount;
    }
}
