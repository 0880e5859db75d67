/*
 * Server-side tests of the pocket pallet. A held pallet, a stone floor and a cache stocked through
 * Worlds are set up, and a selection packet sent as the client records the chosen material.
 * PalletService.use or PalletUse then places or uses that material while the cache pays for it.
 * The file also provides holder, onTopOfGround and hook, which PalletScreenTest reuses. hook
 * replays the placement hooks by reading WorldPlacement's thread-local lease, so it only works
 * while a use is running on the same thread and the listener is registered.
 */
package dev.dalreto.feedmepackages;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.dalreto.feedmepackages.consumption.PalletService;
import dev.dalreto.feedmepackages.consumption.PalletUse;
import dev.dalreto.feedmepackages.consumption.WorldPlacement;
import dev.dalreto.feedmepackages.item.ItemVariantKey;
import dev.dalreto.feedmepackages.network.PalletNetwork;
import dev.dalreto.feedmepackages.registry.FmpRegistries;
import dev.dalreto.feedmepackages.service.AccessGate;

import java.nio.file.Path;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The pocket pallet: choosing a material, placing blocks from the cache, and native use of other materials. */
class PalletTest {
    @TempDir Path run;

    @AfterEach
    void disconnect() { host.ClientSide.disconnect(); }

    static ServerPlayer holder(host.ModHost host) {
        // Worlds.wearer gives the player cache access, which a plain host.join does not.
        var player = Worlds.wearer(host, "Steve");
        // The player stands two blocks from the target so the placed block does not collide with
        // them.
        player.setPos(0.5, 64, 2.5);
        player.setItemInHand(InteractionHand.MAIN_HAND, FmpRegistries.POCKET_PALLET.toStack());
        // Flag 3 is Minecraft's usual update-neighbours plus send-to-clients, so the floor behaves
        // like a normally placed block.
        host.server().overworld().setBlock(new BlockPos(0, 63, 0), Blocks.STONE.defaultBlockState(), 3);
        return player;
    }

    private static void choose(ServerPlayer player, ItemStack material) {
        host.ClientSide.connect(player);
        var cache = AccessGate.resolve(player).handle().cacheId();
        // Sequence 1 and the cache id from AccessGate go with the encoded material key. Fluids use
        // the same packet with a "fluid:" prefix.
        PacketDistributor.sendToServer(new PalletNetwork.Selection(1, cache,
                ItemVariantKey.of(material, player.registryAccess()).encoded()));
    }

    static UseOnContext onTopOfGround(ServerPlayer player) {
        var pos = new BlockPos(0, 63, 0);
        // The hit is on the top face of (0,63,0), so every placement lands at (0,64,0).
        return new UseOnContext(player, InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
    }

    /**
     * What the placement hooks on NeoForge's CommonHooks do: the material's result is reported with the
     * stack and snapshots as the use left them, then the cache decides whether the placement event stands.
     */
    static Consumer<BlockEvent.EntityPlaceEvent> hook() throws ReflectiveOperationException {
        // CURRENT is a private static ThreadLocal, so it is read by reflection.
        var current = WorldPlacement.class.getDeclaredField("CURRENT");
        current.setAccessible(true);
        return event -> {
            try {
                // The lease is the one the running use stored on this thread, and its context and
                // material fields are read by name.
                var lease = ((ThreadLocal<?>) current.get(null)).get();
                var context = (UseOnContext) field(lease, "context");
                var material = (ItemStack) field(lease, "material");
                var level = context.getLevel();
                int before = material.getCount();
                // The material shrinks by one and the event's snapshot is captured, as a real
                // placement would leave them, before the result is reported.
                material.shrink(1);
                level.capturedBlockSnapshots.add(event.getBlockSnapshot());
                WorldPlacement.observed(context, InteractionResult.CONSUME);
                // The snapshots are cleared and the count restored after reporting, so the held
                // stack ends unchanged. The charge shows up only in the cache amounts the tests
                // check.
                level.capturedBlockSnapshots.clear();
                material.setCount(before);
                // veto is told whether an earlier listener already cancelled, and it decides
                // whether the event ends cancelled.
                if (WorldPlacement.veto(context, event.isCanceled())) event.setCanceled(true);
            } catch (ReflectiveOperationException broken) {
                throw new IllegalStateException(broken);
            }
        };
    }

    private static Object field(Object owner, String name) throws ReflectiveOperationException {
        // getDeclaredField only searches the lease's own class, not its superclasses.
        var field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    void theChosenBlockIsPlacedFromTheCacheAndChargedOnce() throws Exception {
        try (var host = Worlds.start(run)) {
            var player = holder(host);
            Worlds.store(player, 0, Items.STONE, 10);
            choose(player, new ItemStack(Items.STONE));
            assertTrue(PalletService.choice(player) != null);

            var listener = hook();
            NeoForge.EVENT_BUS.addListener(BlockEvent.EntityPlaceEvent.class, listener);
            try {
                assertEquals(InteractionResult.CONSUME, PalletService.use(onTopOfGround(player)));
            } finally {
                NeoForge.EVENT_BUS.unregister(listener);
            }
            assertTrue(host.server().overworld().getBlockState(new BlockPos(0, 64, 0)).getBlock() == Blocks.STONE);
            // One placement charges exactly one stone, from 10 to 9, and the pallet stays in the
            // hand.
            assertEquals(9, Worlds.amount(player, 0));
            assertTrue(player.getMainHandItem().is(FmpRegistries.POCKET_PALLET.get()));
        }
    }

    @Test
    void aPlacementThatAnotherModCancelsIsRolledBackAndNothingIsCharged() throws Exception {
        try (var host = Worlds.start(run)) {
            var player = holder(host);
            Worlds.store(player, 0, Items.STONE, 10);
            choose(player, new ItemStack(Items.STONE));
            Consumer<BlockEvent.EntityPlaceEvent> protection = event -> event.setCanceled(true);
            var listener = hook();
            // The protection listener is registered before the hook, so the event is already
            // cancelled when the hook passes isCanceled to veto.
            NeoForge.EVENT_BUS.addListener(BlockEvent.EntityPlaceEvent.class, protection);
            NeoForge.EVENT_BUS.addListener(BlockEvent.EntityPlaceEvent.class, listener);
            try {
                // The use fails, the target stays air and the cache keeps all 10 stone.
                assertEquals(InteractionResult.FAIL, PalletService.use(onTopOfGround(player)));
            } finally {
                NeoForge.EVENT_BUS.unregister(protection);
                NeoForge.EVENT_BUS.unregister(listener);
            }
            assertTrue(host.server().overworld().getBlockState(new BlockPos(0, 64, 0)).isAir());
            assertEquals(10, Worlds.amount(player, 0));
        }
    }

    @Test
    void nativeUseOfADrinkOrABucketChargesOneUnitAndGivesTheContainerBack() {
        try (var host = Worlds.start(run)) {
            var player = holder(host);
            Worlds.store(player, 0, Items.WATER_BUCKET, 2);
            choose(player, new ItemStack(Items.WATER_BUCKET));
            // intercept answers true, so the pallet takes over this right-click.
            assertTrue(PalletUse.intercept(player, InteractionHand.MAIN_HAND));
            // The hooks run vanilla's use with the material in the hand; emptying a bucket puts a bucket there.
            var result = PalletUse.perform(player, material -> {
                PalletUse.hand(player, EquipmentSlot.MAINHAND, new ItemStack(Items.BUCKET));
                return InteractionResult.CONSUME;
            });
            assertEquals(InteractionResult.CONSUME, result);
            assertEquals(1, Worlds.amount(player, 0));
            assertTrue(player.getInventory().items.stream().anyMatch(stack -> stack.is(Items.BUCKET)));
            // A use that leaves the material as it was charges nothing.
            PalletUse.perform(player, material -> InteractionResult.PASS);
            assertEquals(1, Worlds.amount(player, 0));
        }
    }

    @Test
    void aChosenFluidIsPouredFromTheCacheOneBucketAtATime() {
        try (var host = Worlds.start(run)) {
            var player = holder(host);
            var window = java.util.UUID.randomUUID();
            Worlds.openPanel(player, window);
            player.containerMenu.setCarried(new ItemStack(Items.WATER_BUCKET));
            // Sequence 1 deposits the carried water bucket into cell 1 as fluid, and the carried
            // stack is emptied afterwards.
            Worlds.act(player, window, 1, dev.dalreto.feedmepackages.interaction.CacheActions.Action.DEPOSIT_FLUID, 1, "", 0, 0);
            player.containerMenu.setCarried(ItemStack.EMPTY);
            var water = dev.dalreto.feedmepackages.fluid.FluidVariantKey.of(
                    new net.neoforged.neoforge.fluids.FluidStack(net.minecraft.world.level.material.Fluids.WATER, 1000), player.registryAccess());
            PacketDistributor.sendToServer(new PalletNetwork.Selection(1, AccessGate.resolve(player).handle().cacheId(), "fluid:" + water.encoded()));
            assertTrue(PalletService.choice(player).fluid() != null);

            assertTrue(PalletService.use(onTopOfGround(player)).consumesAction());
            assertTrue(host.server().overworld().getBlockState(new BlockPos(0, 64, 0)).getBlock() == Blocks.WATER);
            // One pour uses up the single bucket that cell 1 held.
            assertEquals(0, Worlds.cache(player).fluids().state().cells().get(1).amount());
        }
    }
}
