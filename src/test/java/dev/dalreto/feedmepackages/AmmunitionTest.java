/*
 * Tests the ammunition hooks of TaCZ and Superb Warfare against a player's cache. Each test starts
 * a world and fills a wearer's cache slots with Worlds.store. It then runs the hook the way the
 * gun mod would and checks that carried rounds are used first and the cache pays the rest. It also
 * checks that other items are left alone and that the cache_ammo advancement is granted. In the
 * TaCZ tests, Mods.load and Mods.shaped run before the player is created.
 */
package dev.dalreto.feedmepackages;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atsuishio.superbwarfare.data.gun.GunData;
import com.tacz.guns.api.item.IAmmo;
import com.tacz.guns.item.AmmoItem;
import com.tacz.guns.item.ModernKineticGunItem;

import dev.dalreto.feedmepackages.compat.sbw.SbwMaterials;
import dev.dalreto.feedmepackages.compat.tacz.TaczClientSources;
import dev.dalreto.feedmepackages.compat.tacz.TaczMaterials;

import java.nio.file.Path;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemStackHandler;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Guns of TaCZ and Superb Warfare find the cache's rounds after the ones their shooter carries. */
class AmmunitionTest {
    @TempDir Path run;

    /**
     * Runs after every test, so a client connection from the HUD test cannot carry over into the
     * next test.
     */
    @AfterEach
    void disconnect() { host.ClientSide.disconnect(); }

    /**
     * Looks up the cache_ammo advancement on the player's server and reports whether the player's
     * progress on it is complete.
     */
    private static boolean awarded(ServerPlayer player) {
        var advancement = player.getServer().getAdvancements()
                .get(ResourceLocation.fromNamespaceAndPath("create_feed_me_packages", "cache_ammo"));
        return player.getAdvancements().getOrStartProgress(advancement).isDone();
    }

    @Test
    void aTaczGunReloadsFromTheInventoryFirstAndThenFromTheCache() {
        try (var game = Worlds.start(run)) {
            Mods.load("tacz");
            Mods.shaped("MixinConsumptionShapes", "taczReady");
            var player = Worlds.wearer(game, "Steve");
            Worlds.store(player, 0, AmmoItem.ROUND, 50);
            Worlds.store(player, 1, Items.STONE, 5);
            var carried = new ItemStackHandler(2);
            carried.setStackInSlot(0, new ItemStack(AmmoItem.ROUND, 10));
            // AmmoItem accepts any gun stack that is not empty, so a stick passes as the gun.
            var gun = new ItemStack(Items.STICK);

            // What the gun's capability lookup gets back, searched as TaCZ searches it for 30 rounds.
            var sources = (IItemHandler) TaczMaterials.append(player, gun, carried, 30);
            int loaded = 0;
            // Worked numbers: the carried slot comes first and holds 10, so 10 are taken there and
            // the other 20 from the cache's 50, which leaves 30. The 5 stone never match AmmoItem
            // and stay.
            for (int slot = 0; slot < sources.getSlots() && loaded < 30; slot++) {
                var stack = sources.getStackInSlot(slot);
                if (stack.getItem() instanceof AmmoItem ammo && ammo.isAmmoOfGun(gun, stack))
                    loaded += sources.extractItem(slot, 30 - loaded, false).getCount();
            }
            assertEquals(30, loaded);
            assertTrue(carried.getStackInSlot(0).isEmpty());
            assertEquals(30, Worlds.amount(player, 0));
            assertEquals(5, Worlds.amount(player, 1));
            assertTrue(awarded(player));
        }
    }

    @Test
    void aSuperbWarfareGunInHandCountsAndTakesTheCachesRounds() {
        try (var game = Worlds.start(run)) {
            var player = Worlds.wearer(game, "Steve");
            Worlds.store(player, 0, Items.ARROW, 40);
            player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.STICK));
            var gun = new GunData(player.getMainHandItem());
            // A stale count of 7 is set first, so the refresh can be seen to reset it.
            gun.cachedBackupAmmo = 7;
            SbwMaterials.refreshCount(gun, player);
            // A cached count is read again while the holder has a cache.
            assertEquals(-1, gun.cachedBackupAmmo);

            // The cache's slots follow the one-slot handler passed in, so its 40 arrows are at
            // slot 1. Taking 15 leaves 25 in the cache.
            var sources = SbwMaterials.append(new ItemStackHandler(1), gun, player);
            assertEquals(40, sources.getStackInSlot(1).getCount());
            assertEquals(15, sources.extractItem(1, 15, false).getCount());
            assertEquals(25, Worlds.amount(player, 0));
            assertTrue(awarded(player));
        }
    }

    @Test
    void theTaczHudOfTheGunInHandCountsTheCachesRoundsAfterTheCarriedOnes() {
        try (var game = Worlds.start(run)) {
            Mods.load("tacz");
            Mods.shaped("MixinConsumptionShapes", "taczReady");
            Mods.shaped("MixinConsumptionShapes", "taczClientReady");
            var player = Worlds.wearer(game, "Steve");
            Worlds.store(player, 0, AmmoItem.ROUND, 50);
            player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModernKineticGunItem.RIFLE));
            // Inventory slot 9 holds 10 carried rounds and the cache holds 50, so the HUD should
            // count 60.
            player.getInventory().setItem(9, new ItemStack(AmmoItem.ROUND, 10));
            var client = host.ClientSide.connect(player);
            game.tick(20);
            host.ClientSide.tick();

            // TaCZ's ClientAmmoCount sums the matching rounds of the inventory its hook hands it.
            var gun = client.getMainHandItem();
            var inventory = TaczClientSources.hudSources(client.getInventory(), gun);
            int rounds = 0;
            for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
                var stack = inventory.getItem(slot);
                if (stack.getItem() instanceof IAmmo ammo && ammo.isAmmoOfGun(gun, stack)) rounds += stack.getCount();
            }
            assertEquals(60, rounds);
            // The reload animation plays for the gun in hand, as the cache can feed it.
            assertTrue(TaczClientSources.animationAmmo(gun));
        }
    }
}
