package dev.dalreto.feedmepackages;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.dalreto.feedmepackages.consumption.CraftingReservations;
import dev.dalreto.feedmepackages.consumption.CraftingService;
import dev.dalreto.feedmepackages.consumption.MaterialTransaction;
import dev.dalreto.feedmepackages.network.PanelPackets;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.NonNullList;
import net.minecraft.resources.ResourceLocation;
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

    private static final ResourceLocation TORCH = ResourceLocation.fromNamespaceAndPath("test", "diamond_on_a_stick");

    @AfterEach
    void disconnect() { host.ClientSide.disconnect(); }

    private static void recipes(host.ModHost host) {
        var ingredients = NonNullList.of(Ingredient.EMPTY, Ingredient.of(Items.DIAMOND), Ingredient.of(Items.STICK));
        host.server().getRecipeManager().replaceRecipes(List.of(
                new RecipeHolder<>(TORCH, new ShapedRecipe(1, 2, ingredients, new ItemStack(Items.ENDER_PEARL)))));
    }

    @Test
    void aGridFillTakesFromTheCacheAndACancelledOneGivesItBack() {
        try (var host = Worlds.start(run)) {
            recipes(host);
            var player = Worlds.wearer(host, "Steve");
            Worlds.store(player, 0, Items.DIAMOND, 10);
            Worlds.store(player, 1, Items.STICK, 10);
            player.getInventory().setItem(0, new ItemStack(Items.STICK, 1));
            var window = UUID.randomUUID();
            Worlds.openPanel(player, window);

            PacketDistributor.sendToServer(new PanelPackets.Fill(window, TORCH, false));
            assertEquals(CraftingService.Result.OK, Worlds.last(player, PanelPackets.FillResult.class).result());
            var grid = CraftingService.grid(player.inventoryMenu);
            assertTrue(grid.getItem(0).is(Items.DIAMOND));
            assertTrue(grid.getItem(2).is(Items.STICK));
            // The inventory's stick is used before the cache's.
            assertTrue(player.getInventory().getItem(0).isEmpty());
            assertEquals(9, Worlds.amount(player, 0));
            assertEquals(10, Worlds.amount(player, 1));
            assertEquals(List.of(1, 0, 0, 0), Worlds.last(player, PanelPackets.Materials.class).supplied());

            PacketDistributor.sendToServer(new PanelPackets.Fill(window, TORCH, true));
            assertEquals(10, grid.getItem(0).getCount());
            assertEquals(10, grid.getItem(2).getCount());
            assertEquals(0, Worlds.amount(player, 0));
            assertEquals(1, Worlds.amount(player, 1));

            CraftingReservations.cancel(player, player.inventoryMenu);
            assertEquals(10, Worlds.amount(player, 0));
            assertEquals(10, Worlds.amount(player, 1));
            assertTrue(grid.getItem(0).isEmpty());
            // The stick that came from the inventory stays in the grid.
            assertEquals(1, grid.getItem(2).getCount());
        }
    }

    @Test
    void fillsRefuseMissingMaterialsUnknownRecipesAndAFullCursor() {
        try (var host = Worlds.start(run)) {
            recipes(host);
            var player = Worlds.wearer(host, "Steve");
            Worlds.store(player, 0, Items.DIAMOND, 10);
            assertEquals(CraftingService.Result.MISSING, CraftingService.fill(player, TORCH, false));
            assertEquals(CraftingService.Result.UNSUPPORTED,
                    CraftingService.fill(player, ResourceLocation.fromNamespaceAndPath("test", "none"), false));
            Worlds.store(player, 1, Items.STICK, 1);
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
            assertFalse(transaction.takeCache(cobble, 41));
            assertTrue(transaction.takeCache(cobble, 30));
            assertEquals(10, transaction.cacheAvailable(cobble));
            assertEquals(List.of(Items.COBBLESTONE), transaction.candidates(stack -> true).stream().map(ItemStack::getItem).toList());
            assertTrue(transaction.commit());
            assertEquals(10, Worlds.amount(player, 0));

            var stale = MaterialTransaction.open(player).orElseThrow();
            assertTrue(stale.takeCache(cobble, 5));
            Worlds.store(player, 0, Items.COBBLESTONE, 1);
            assertFalse(stale.commit());
            assertEquals(11, Worlds.amount(player, 0));
        }
    }
}
