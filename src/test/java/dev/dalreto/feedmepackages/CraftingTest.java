/*
 * Exercises filling the player's 2×2 crafting grid from cache stock, both through the panel's Fill
 * packet and through the recipe-viewer hook. It also checks that a cancelled fill returns what it
 * reserved. Every test calls the recipes helper first, because that helper replaces the server's
 * recipes with two test recipes. CraftingReservations.cancel returns only the units drawn from the
 * cache and leaves anything taken from the inventory in the grid. The last test covers
 * MaterialTransaction, which takes all or nothing and commits only while the cache record still
 * matches what it read.
 */
package dev.dalreto.feedmepackages;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.dalreto.feedmepackages.compat.jei.JeiCacheSources;
import dev.dalreto.feedmepackages.consumption.CraftingReservations;
import dev.dalreto.feedmepackages.consumption.CraftingService;
import dev.dalreto.feedmepackages.consumption.MaterialTransaction;
import dev.dalreto.feedmepackages.network.PanelPackets;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.NonNullList;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Crafting grid fills drawn from the cache, and the transactions integrations draw through. */
class CraftingTest {
    @TempDir Path run;

    /**
     * Despite its name, this is a 1×2 shaped recipe in which a diamond above a stick yields an
     * ender pearl.
     */
    private static final ResourceLocation TORCH = ResourceLocation.fromNamespaceAndPath("test", "diamond_on_a_stick");

    @AfterEach
    void disconnect() { host.ClientSide.disconnect(); }

    private static final ResourceLocation BRICKS = ResourceLocation.fromNamespaceAndPath("test", "cobblestone_bricks");

    /**
     * The first argument to NonNullList.of is the list's default element and not an entry. That
     * leaves TORCH with two ingredients for its 1×2 shape and BRICKS with four cobblestone for
     * 2×2. replaceRecipes leaves these two as the only recipes a fill can match.
     */
    private static void recipes(host.ModHost host) {
        var ingredients = NonNullList.of(Ingredient.EMPTY, Ingredient.of(Items.DIAMOND), Ingredient.of(Items.STICK));
        var cobblestone = Ingredient.of(Items.COBBLESTONE);
        host.server().getRecipeManager().replaceRecipes(List.of(
                new RecipeHolder<>(TORCH, new ShapedRecipe(1, 2, ingredients, new ItemStack(Items.ENDER_PEARL))),
                new RecipeHolder<>(BRICKS, new ShapedRecipe(2, 2, NonNullList.of(Ingredient.EMPTY, cobblestone, cobblestone,
                        cobblestone, cobblestone), new ItemStack(Items.STONE)))));
    }

    /** The server's answers and slot updates reach the client. */
    private static void sync(host.ModHost game) {
        // Each round ticks the server before the client, so anything the server sends during a
        // tick is read by the client in the same round.
        for (int tick = 0; tick < 2; tick++) {
            game.tick(1);
            host.ClientSide.tick();
        }
    }

    /** The client's hook for a recipe viewer's fill: true when it predicted a cache-backed fill and sent it. */
    private static boolean viewerFill(host.ModHost host, LocalPlayer client, ResourceLocation recipe) {
        // The return value only says whether the client sent a fill. The server's outcome is read
        // afterwards from the last FillResult it sent to the player.
        boolean sent = JeiCacheSources.fill(client.containerMenu, host.server().getRecipeManager().byKey(recipe).orElseThrow(),
                client, false, true);
        sync(host);
        return sent;
    }

    private static LocalPlayer client(host.ModHost game, ServerPlayer player) {
        var client = host.ClientSide.connect(player);
        // Opening the inventory screen makes client.containerMenu the inventory menu, whose
        // crafting grid the viewer fill targets.
        Minecraft.getInstance().setScreen(new InventoryScreen(client));
        sync(game);
        return client;
    }

    @Test
    void aGridFillTakesFromTheCacheAndACancelledOneGivesItBack() {
        try (var host = Worlds.start(run)) {
            recipes(host);
            var player = Worlds.wearer(host, "Steve");
            Worlds.store(player, 0, Items.DIAMOND, 10);
            Worlds.store(player, 1, Items.STICK, 10);
            // A single stick in the inventory shows which source a fill draws from first.
            player.getInventory().setItem(0, new ItemStack(Items.STICK, 1));
            var window = UUID.randomUUID();
            Worlds.openPanel(player, window);

            // false asks for one craft's worth, and the later true fills as far as the stock
            // allows.
            PacketDistributor.sendToServer(new PanelPackets.Fill(window, TORCH, false));
            assertEquals(CraftingService.Result.OK, Worlds.last(player, PanelPackets.FillResult.class).result());
            var grid = CraftingService.grid(player.inventoryMenu);
            assertTrue(grid.getItem(0).is(Items.DIAMOND));
            assertTrue(grid.getItem(2).is(Items.STICK));
            // The inventory's stick is used before the cache's.
            assertTrue(player.getInventory().getItem(0).isEmpty());
            assertEquals(9, Worlds.amount(player, 0));
            assertEquals(10, Worlds.amount(player, 1));
            // supplied counts cache units per grid slot: the diamond in slot 0 came from the
            // cache, and the stick in slot 2 came from the inventory, so it counts 0.
            assertEquals(List.of(1, 0, 0, 0), Worlds.last(player, PanelPackets.Materials.class).supplied());

            // Diamonds limit the full fill at 10, all from the cache. Slot 2 already holds the
            // inventory stick, so 9 more sticks come from the cache, leaving 1.
            PacketDistributor.sendToServer(new PanelPackets.Fill(window, TORCH, true));
            assertEquals(10, grid.getItem(0).getCount());
            assertEquals(10, grid.getItem(2).getCount());
            assertEquals(0, Worlds.amount(player, 0));
            assertEquals(1, Worlds.amount(player, 1));

            // The cancel returns the 10 diamonds and 9 sticks drawn from the cache, bringing both
            // cells back to 10.
            CraftingReservations.cancel(player, player.inventoryMenu);
            assertEquals(10, Worlds.amount(player, 0));
            assertEquals(10, Worlds.amount(player, 1));
            assertTrue(grid.getItem(0).isEmpty());
            // The stick that came from the inventory stays in the grid.
            assertEquals(1, grid.getItem(2).getCount());
        }
    }

    @Test
    void aSecondFillCountsTheGridsCacheUnitsAsTheCachesAndACancelGivesEveryOneBack() {
        try (var host = Worlds.start(run)) {
            recipes(host);
            var player = Worlds.wearer(host, "Steve");
            Worlds.store(player, 0, Items.COBBLESTONE, 8);
            var client = client(host, player);
            assertTrue(viewerFill(host, client, BRICKS));
            // The first brick fill takes one cobblestone per grid slot, so 8 − 4 = 4 remain.
            assertEquals(4, Worlds.amount(player, 0));

            // The second fill treats the four cache units already in the grid as cache stock. The
            // grid ends with 2 per slot, every slot reports 2 supplied, and the cell is empty.
            assertTrue(viewerFill(host, client, BRICKS));
            assertEquals(CraftingService.Result.OK, Worlds.last(player, PanelPackets.FillResult.class).result());
            var grid = CraftingService.grid(player.inventoryMenu);
            for (int slot = 0; slot < 4; slot++) assertEquals(2, grid.getItem(slot).getCount());
            assertEquals(0, Worlds.amount(player, 0));
            assertEquals(List.of(2, 2, 2, 2), Worlds.last(player, PanelPackets.Materials.class).supplied());

            CraftingReservations.cancel(player, player.inventoryMenu);
            // All 8 units, both fills' worth, return to the cache.
            assertEquals(8, Worlds.amount(player, 0));
            for (int slot = 0; slot < 4; slot++) assertTrue(grid.getItem(slot).isEmpty());
        }
    }

    @Test
    void cacheUnitsThatAnotherRecipeDisplacesGoBackToTheCacheSoAFullInventoryIsNoObstacle() {
        try (var host = Worlds.start(run)) {
            recipes(host);
            var player = Worlds.wearer(host, "Steve");
            Worlds.store(player, 0, Items.COBBLESTONE, 4);
            Worlds.store(player, 1, Items.DIAMOND, 10);
            Worlds.store(player, 2, Items.STICK, 10);
            var client = client(host, player);
            assertTrue(viewerFill(host, client, BRICKS));
            // Full dirt stacks in all 36 main inventory slots leave no room for displaced
            // cobblestone.
            for (int slot = 0; slot < 36; slot++) player.getInventory().setItem(slot, new ItemStack(Items.DIRT, 64));
            sync(host);

            // Switching to TORCH displaces the four cobblestone back into the cache, which is 4
            // again. It draws one diamond and one stick, leaving 9 of each, and the dirt stays in
            // place.
            assertTrue(viewerFill(host, client, TORCH));
            assertEquals(CraftingService.Result.OK, Worlds.last(player, PanelPackets.FillResult.class).result());
            assertEquals(4, Worlds.amount(player, 0));
            assertEquals(9, Worlds.amount(player, 1));
            assertEquals(9, Worlds.amount(player, 2));
            for (int slot = 0; slot < 36; slot++) assertTrue(player.getInventory().getItem(slot).is(Items.DIRT));

            CraftingReservations.cancel(player, player.inventoryMenu);
            assertEquals(10, Worlds.amount(player, 1));
            assertEquals(10, Worlds.amount(player, 2));
        }
    }

    @Test
    void fillsRefuseMissingMaterialsUnknownRecipesAndAFullCursor() {
        try (var host = Worlds.start(run)) {
            recipes(host);
            var player = Worlds.wearer(host, "Steve");
            Worlds.store(player, 0, Items.DIAMOND, 10);
            // Only diamonds are stored, so TORCH lacks its stick, while an unknown recipe id is
            // refused as UNSUPPORTED.
            assertEquals(CraftingService.Result.MISSING, CraftingService.fill(player, TORCH, false));
            assertEquals(CraftingService.Result.UNSUPPORTED,
                    CraftingService.fill(player, ResourceLocation.fromNamespaceAndPath("test", "none"), false));
            Worlds.store(player, 1, Items.STICK, 1);
            // With a stick stored the recipe could be met, so this UNSUPPORTED comes from the item
            // held on the cursor. Nothing was drawn, and the diamonds stay at 10.
            player.containerMenu.setCarried(new ItemStack(Items.DIAMOND));
            assertEquals(CraftingService.Result.UNSUPPORTED, CraftingService.fill(player, TORCH, false));
            assertEquals(10, Worlds.amount(player, 0));
        }
    }

    @Test
    void aTransactionTakesAllOrNothingAndOnlyAgainstTheRecordItRead() {
        try (var host = Worlds.start(run)) {
            var player = Worlds.wearer(host, "Steve");
            Worlds.store(player, 0, Items.COBBLESTONE, 40);
            var transaction = MaterialTransaction.open(player).orElseThrow();
            var cobble = new ItemStack(Items.COBBLESTONE);
            assertEquals(40, transaction.cacheAvailable(cobble));
            // The failed take of 41 reserves nothing, so the take of 30 that follows leaves 40 −
            // 30 = 10 available.
            assertFalse(transaction.takeCache(cobble, 41));
            assertTrue(transaction.takeCache(cobble, 30));
            assertEquals(10, transaction.cacheAvailable(cobble));
            // candidates lists the item kinds in stock that the predicate accepts.
            assertEquals(List.of(Items.COBBLESTONE), transaction.candidates(stack -> true).stream().map(ItemStack::getItem).toList());
            assertTrue(transaction.commit());
            // The commit writes the take to the cache: 40 − 30 = 10.
            assertEquals(10, Worlds.amount(player, 0));

            var stale = MaterialTransaction.open(player).orElseThrow();
            assertTrue(stale.takeCache(cobble, 5));
            // Storing one more after the transaction opened changes the record it read, 10 to 11.
            // The commit then fails and its take of 5 is never applied.
            Worlds.store(player, 0, Items.COBBLESTONE, 1);
            assertFalse(stale.commit());
            assertEquals(11, Worlds.amount(player, 0));
        }
    }
}
