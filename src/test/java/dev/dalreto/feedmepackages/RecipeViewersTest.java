/*
 * Tests that recipe viewers (EMI and JEI) and other mods' crafting transfers can draw items from
 * the wearer's cache. Most tests load the compatibility target with Mods.load and call Mods.shaped
 * with a MixinCraftingShapes flag before using that path. Each test stores items in a cache cell,
 * drives the path on the server or through a connected client, and checks that the cell drops by
 * what was taken. Client screens and state come from host.ClientSide, which is disconnected after
 * every test.
 */
package dev.dalreto.feedmepackages;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.dalreto.feedmepackages.client.ClientCompatibility;
import dev.dalreto.feedmepackages.client.ClientMaterials;
import dev.dalreto.feedmepackages.compat.emi.EmiCacheSources;
import dev.dalreto.feedmepackages.compat.emi.EmiSourcePreview;
import dev.dalreto.feedmepackages.compat.fxntstorage.FxntMaterials;
import dev.dalreto.feedmepackages.compat.jei.JeiCacheSources;
import dev.dalreto.feedmepackages.compat.sophisticated.SophisticatedAccess;
import dev.dalreto.feedmepackages.compat.sophisticated.SophisticatedMaterials;
import dev.dalreto.feedmepackages.consumption.CraftingService;
import dev.dalreto.feedmepackages.mixin.OptionalMixins;
import dev.dalreto.feedmepackages.network.CompatibilityStatus;

import dev.emi.emi.handler.InventoryRecipeHandler;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.core.NonNullList;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.p3pp3rf1y.sophisticatedbackpacks.common.gui.BackpackContainer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Recipe viewers and crafting storage fill grids with the cache's items. */
class RecipeViewersTest {
    @TempDir Path run;

    @AfterEach
    void disconnect() { host.ClientSide.disconnect(); }

    @Test
    void emiFillsTakeFromTheCacheAndItsRecipeScreensCountTheCache() throws Exception {
        try (var game = Worlds.start(run)) {
            Mods.load("emi");
            Mods.shaped("MixinCraftingShapes", "emiTransferReady");
            // What the plugin records for each EMI preview mixin it applies.
            var record = Class.forName("dev.dalreto.feedmepackages.mixin.MixinCraftingShapes")
                    .getDeclaredMethod("recordEmi", String.class, boolean.class, boolean.class);
            record.setAccessible(true);
            for (var mixin : List.of("EmiStandardSourcesMixin", "EmiRecipeSourcesMixin", "EmiInventorySourcesMixin"))
                record.invoke(null, "dev.dalreto.feedmepackages.mixin." + mixin, true, true);
            assertTrue(OptionalMixins.emiPreviewCompatible());
            var player = Worlds.wearer(game, "Steve");
            Worlds.store(player, 0, Items.DIAMOND, 40);

            // EMI's fill packet searches its slots for 32 diamonds; the cache adds one slot of its own.
            var source = EmiCacheSources.append(player, List.of(), new ItemStack(Items.DIAMOND, 32)).getFirst();
            assertEquals(32, source.getItem().getCount());
            assertTrue(source.mayPickup(player));
            // Acts as EMI does after a fill: 20 are left in the slot and 12 are taken, so the cell
            // drops from 40 to 28.
            var left = source.getItem().copy();
            left.setCount(20);
            source.setByPlayer(left);
            source.onTake(player, new ItemStack(Items.DIAMOND, 12));
            assertEquals(28, Worlds.amount(player, 0));

            // The client learns that EMI is ready and what the cache holds.
            var client = host.ClientSide.connect(player);
            // Twenty ticks carry the readiness flag and the cache contents to the client.
            game.tick(20);
            var slots = EmiSourcePreview.append(new InventoryRecipeHandler(), client.inventoryMenu, List.copyOf(client.inventoryMenu.slots));
            // The client preview adds exactly one slot after the menu's own, holding the 28 left
            // in the cache.
            assertEquals(client.inventoryMenu.slots.size() + 1, slots.size());
            assertTrue(ItemStack.matches(new ItemStack(Items.DIAMOND, 28), slots.getLast().getItem()));
        }
    }

    @Test
    void jeiHandsARecipeTheInventoryCannotFillToThePanelWhichFillsItFromTheCache() {
        try (var game = Worlds.start(run)) {
            var id = ResourceLocation.fromNamespaceAndPath("test", "diamond_on_a_stick");
            // NonNullList.of takes the default element first, so the ingredients are diamond then
            // stick. In a 1-by-2 shape that is diamond over stick.
            var ingredients = NonNullList.of(Ingredient.EMPTY, Ingredient.of(Items.DIAMOND), Ingredient.of(Items.STICK));
            game.server().getRecipeManager().replaceRecipes(List.of(
                    new RecipeHolder<>(id, new ShapedRecipe(1, 2, ingredients, new ItemStack(Items.ENDER_PEARL)))));
            var player = Worlds.wearer(game, "Steve");
            Worlds.store(player, 0, Items.DIAMOND, 10);
            Worlds.store(player, 1, Items.STICK, 10);
            var client = host.ClientSide.connect(player);
            Minecraft.getInstance().setScreen(new InventoryScreen(client));
            // Two rounds of server and client ticks let the client receive the cache state before
            // JEI is asked to fill.
            for (int tick = 0; tick < 2; tick++) {
                game.tick(1);
                host.ClientSide.tick();
            }

            var recipe = game.server().getRecipeManager().byKey(id).orElseThrow();
            assertTrue(JeiCacheSources.fill(client.containerMenu, recipe, client, false, true));
            var grid = CraftingService.grid(player.inventoryMenu);
            // In the 2-by-2 inventory grid, the first column's rows are grid indices 0 and 2, so
            // that is where the diamond and stick land.
            assertTrue(grid.getItem(0).is(Items.DIAMOND));
            assertTrue(grid.getItem(2).is(Items.STICK));
            // Each ingredient came from the cache, one apiece: 10 became 9 in both cells.
            assertEquals(9, Worlds.amount(player, 0));
            assertEquals(9, Worlds.amount(player, 1));
        }
    }

    @Test
    void aCreateStorageTransferPlacesTheCachesItemsWhereTheInventoryRunsShort() {
        try (var game = Worlds.start(run)) {
            Mods.load("fxntstorage");
            Mods.shaped("MixinCraftingShapes", "fxntTransferReady");
            var player = Worlds.wearer(game, "Steve");
            Worlds.store(player, 0, Items.DIAMOND, 10);
            // One diamond sits in the inventory and ten in the cache, so a request for three must
            // use both.
            player.getInventory().setItem(0, new ItemStack(Items.DIAMOND, 1));
            var diamond = Ingredient.of(Items.DIAMOND);
            // Menu slot 0 is the crafting result, so slots 1 to 4 are the 2-by-2 grid.
            var grid = player.inventoryMenu.slots.subList(1, 5);
            // JEI's check on the client and the craftable count on the server both see the cache beside the inventory.
            var client = host.ClientSide.connect(player);
            game.tick(20);
            assertTrue(ClientCompatibility.fxntSourcesAvailable());
            var preview = FxntMaterials.preview(client.getInventory(), ClientMaterials.craftingStacks(), List.of(diamond));
            // The cache's offer is the preview's last slot and shows all 10 stored.
            assertEquals(10, preview.getItem(preview.getContainerSize() - 1).getCount());
            var counted = FxntMaterials.countView(player.getInventory(), List.of(diamond));
            assertEquals(10, counted.getItem(counted.getContainerSize() - 1).getCount());

            // Collecting three for the first grid slot: the inventory's one, then two from the cache's offer.
            try (var transfer = FxntMaterials.prepare(diamond, 0, 3, player.getInventory(), grid)) {
                var inventory = transfer.inventory();
                // Takes the inventory's only diamond first, then 2 from the cache's slot at the
                // end, making 3.
                var collected = inventory.removeItem(0, 3);
                collected.grow(inventory.removeItem(inventory.getContainerSize() - 1, 2).getCount());
                transfer.place(grid.getFirst(), collected, grid.getFirst()::setByPlayer);
                assertTrue(transfer.placed());
            }
            // Checked after the try block, so these see the state once the transfer has been
            // closed. The cache dropped from 10 to 8 and the inventory slot is empty.
            assertEquals(3, grid.getFirst().getItem().getCount());
            assertTrue(player.getInventory().getItem(0).isEmpty());
            assertEquals(8, Worlds.amount(player, 0));
        }
    }

    @Test
    void aSophisticatedCraftingUpgradeRefillsItsGridFromTheCacheWhenTheBackpackRunsOut() {
        try (var game = Worlds.start(run)) {
            Mods.load("sophisticatedbackpacks");
            Mods.shaped("MixinCraftingShapes", "sophisticatedReady");
            SophisticatedAccess.initialize();
            assertEquals(CompatibilityStatus.State.READY, CompatibilityStatus.sophisticated());
            var player = Worlds.wearer(game, "Steve");
            Worlds.store(player, 0, Items.DIAMOND, 10);
            var backpack = new BackpackContainer(1, player);
            // Making the backpack the open menu lets the crafting upgrade be found through it.
            player.containerMenu = backpack;
            // The upgrade's native refill from the backpack came up empty.
            var wrapper = backpack.getOpenOrFirstCraftingContainer(RecipeType.CRAFTING).orElseThrow().getUpgradeWrapper();

            // The refill takes one diamond from the cache, so 10 become 9.
            assertTrue(SophisticatedMaterials.refill(wrapper, player, new ItemStack(Items.DIAMOND)));
            assertEquals(9, Worlds.amount(player, 0));
        }
    }
}
