/*
 * Checks two bridges to other logistics mods: a supply request served through Factory Logistics,
 * and a FluidLogistics package poured into a fluid cell. Both tests build a ParcelSeal and open a
 * DispatchScope around the mod's packaging hook, so the box is stamped while the scope is open.
 * ReceiveService.receive then takes the box in, and the tests compare the cache amounts before and
 * after.
 */
package dev.dalreto.feedmepackages;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.simibubi.create.content.logistics.box.PackageItem;

import dev.dalreto.feedmepackages.compat.FactoryLogistics;
import dev.dalreto.feedmepackages.compat.fluidlogistics.FluidPackages;
import dev.dalreto.feedmepackages.domain.CellSettings;
import dev.dalreto.feedmepackages.fluid.FluidVariantKey;
import dev.dalreto.feedmepackages.interaction.CacheActions;
import dev.dalreto.feedmepackages.item.ItemVariantKey;
import dev.dalreto.feedmepackages.logistics.DispatchScope;
import dev.dalreto.feedmepackages.logistics.ParcelSeal;
import dev.dalreto.feedmepackages.logistics.ReceiveService;
import dev.dalreto.feedmepackages.network.CompatibilityStatus;
import dev.dalreto.feedmepackages.registry.FmpRegistries;

import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.fluids.FluidStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.zznty.create_factory_abstractions.generic.support.GenericPackageTarget;

/** Requests and parcels that travel through other logistics mods. */
class LogisticsIntegrationsTest {
    @TempDir Path run;

    @AfterEach
    void disconnect() { host.ClientSide.disconnect(); }

    @Test
    void aLowCellIsRequestedThroughFactoryLogisticsAndItsStampedBoxIsTakenIn() {
        try (var game = Worlds.start(run)) {
            Mods.load("create_factory_logistics");
            Mods.shaped("MixinTransportShapes", "factoryReady");
            assertEquals(CompatibilityStatus.State.READY, CompatibilityStatus.factory());
            var player = Worlds.wearer(game, "Steve");
            var network = UUID.randomUUID();
            // The only stock on the network is behind Factory Logistics, not a Create packager.
            var target = new GenericPackageTarget(network, new ItemStack(Items.DIAMOND, 64));
            Worlds.store(player, 0, Items.DIAMOND, 10);
            // The first setting, 40, is the level the cell is kept at: with 10 stored, the request
            // is for 30.
            Worlds.supply(player, network, 0, new CellSettings(40, -1, 1, -1, 1));
            game.tick(20);

            var box = target.outbox.getFirst();
            assertEquals("@Steve", PackageItem.getAddress(box));
            // The box carries 40 − 10 = 30 diamonds, the same as the order's remaining count.
            assertEquals(30, PackageItem.getContents(box).getStackInSlot(0).getCount());
            var state = Worlds.cache(player).state();
            var order = state.orders().values().iterator().next();
            assertEquals(30, order.remaining());

            // Factory Logistics writes the box's order fields; the hook after that seals it for the open request.
            var seal = new ParcelSeal(UUID.randomUUID(), state.id(), player.getUUID(), order.id(),
                    ItemVariantKey.of(new ItemStack(Items.DIAMOND), player.registryAccess()).encoded(),
                    state.cells().get(0).filterRevision(), "@Steve", false, "");
            // stamp runs while the scope is open, and try-with-resources closes the scope straight
            // after.
            try (var scope = new DispatchScope(Worlds.ledger(game), player.registryAccess(), seal)) {
                FactoryLogistics.stamp(box);
            }
            assertTrue(ReceiveService.receive(player, box));
            // Taking the box in brings the cell to 10 + 30 = 40.
            assertEquals(40, Worlds.amount(player, 0));
        }
    }

    @Test
    void aSealedFluidLogisticsPackagePoursIntoTheCachesFluidCell() {
        try (var game = Worlds.start(run)) {
            Mods.load("fluidlogistics");
            var player = Worlds.wearer(game, "Steve");
            var window = UUID.randomUUID();
            Worlds.openPanel(player, window);
            player.containerMenu.setCarried(new ItemStack(Items.WATER_BUCKET));
            // Depositing a water bucket puts 1000 water in fluid cell 1, giving it the contents
            // and filter revision the seal below refers to.
            assertEquals(CacheActions.Result.OK, Worlds.act(player, window, 1, CacheActions.Action.DEPOSIT_FLUID, 1, "", 0, 0));

            // A package FluidLogistics made for the cell's water, sealed as the packager hook seals it.
            var water = new FluidStack(Fluids.WATER, 500);
            var box = FluidPackages.create(water);
            PackageItem.addAddress(box, "@Steve");
            var record = Worlds.cache(player);
            // No request was placed here, so the order id is a fresh random one.
            var seal = new ParcelSeal(UUID.randomUUID(), record.state().id(), player.getUUID(), UUID.randomUUID(),
                    FluidVariantKey.of(water, player.registryAccess()).encoded(),
                    record.fluids().state().cells().get(1).filterRevision(), "@Steve", false, "");
            try (var scope = DispatchScope.fluid(Worlds.ledger(game), player.registryAccess(), seal)) {
                DispatchScope.onCreated(box);
            }
            // Creating the package inside the fluid scope attached the fluid seal to it.
            assertTrue(box.has(FmpRegistries.FLUID_PARCEL_SEAL.get()));

            assertTrue(ReceiveService.receive(player, box));
            assertTrue(box.isEmpty());
            // The box is emptied into the cell: 1000 + 500 = 1500.
            assertEquals(1500, Worlds.cache(player).fluids().state().cells().get(1).amount());
        }
    }
}
