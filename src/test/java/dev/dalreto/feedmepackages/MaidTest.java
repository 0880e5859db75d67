/*
 * Checks that a tamed maid wearing a pendant gets her own cache, and that every path into and out
 * of it works: meals and ammunition, packager requests, pickup, and deliveries by paper plane,
 * bee, Phantom courier and Biotech allay. Each test starts a world, spawns a maid for a joined
 * player with a pendant in her necklace slot, and fills cells by editing the cache state in
 * CacheLedger. Cell amounts are read back from the server. The tests call the hook entry points
 * directly with each mod's own objects, in the order the comments give. Optional mods are loaded
 * with Mods.load and their compatibility set up again with Mods.restart, Mods.forget or initialize
 * before use, and after each test the packager registry is cleared and the client disconnected.
 */
package dev.dalreto.feedmepackages;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.github.tartaricacid.touhoulittlemaid.inventory.container.MaidMainContainer;
import com.kreidev.cmpackagecouriers.CourierTarget;
import com.kreidev.cmpackagecouriers.plane.CardboardPlane;
import com.nobodiiiii.createbiotech.content.allay.item.allaycourier.AllayCourierItem;
import com.nobodiiiii.createbiotech.content.allay.logistics.courier.AllayCourierDeliveryService;
import com.nobodiiiii.createbiotech.content.allay.logistics.courier.AllayCourierReturnMode;
import com.nobodiiiii.createbiotech.content.allay.logistics.courier.AllayCourierTarget;
import com.nobodiiiii.createbiotech.content.allay.logistics.courier.AllayCourierTask;
import com.simibubi.create.content.logistics.box.PackageItem;
import com.simibubi.create.content.logistics.packagerLink.LogisticsNetworkRegistry;
import com.yision.phantom.logistics.courier.AirCourierDeliveryService;
import com.yision.phantom.logistics.courier.AirCourierTask;

import de.theidler.create_mobile_packages.blocks.bee_port.BeePortBlockEntity;
import de.theidler.create_mobile_packages.network_settings.NetworkHelper;
import de.theidler.create_mobile_packages.robo.VirtualRobo;

import dev.dalreto.feedmepackages.client.LogisticsPanel;
import dev.dalreto.feedmepackages.compat.biotech.BiotechCompatibility;
import dev.dalreto.feedmepackages.compat.biotech.BiotechMaidFlight;
import dev.dalreto.feedmepackages.compat.maid.MaidAccess;
import dev.dalreto.feedmepackages.compat.maid.MaidCompatibility;
import dev.dalreto.feedmepackages.compat.maid.MaidCouriers;
import dev.dalreto.feedmepackages.compat.maid.MaidInventorySource;
import dev.dalreto.feedmepackages.compat.maid.MaidPickup;
import dev.dalreto.feedmepackages.compat.maid.MaidReturn;
import dev.dalreto.feedmepackages.compat.maid.phantom.v102.MaidPhantomTasks;
import dev.dalreto.feedmepackages.compat.maid.phantom.v102.PhantomMaidTaskAccess;
import dev.dalreto.feedmepackages.compat.maid.phantom.v102.PhantomMaidTaskState;
import dev.dalreto.feedmepackages.compat.maid.phantom.v103.Phantom103Flight;
import dev.dalreto.feedmepackages.consumption.AmmoService;
import dev.dalreto.feedmepackages.domain.CellSettings;
import dev.dalreto.feedmepackages.interaction.CacheActions;
import dev.dalreto.feedmepackages.item.ItemVariantKey;
import dev.dalreto.feedmepackages.logistics.DispatchScope;
import dev.dalreto.feedmepackages.logistics.ParcelSeal;
import dev.dalreto.feedmepackages.network.CompatibilityStatus;
import dev.dalreto.feedmepackages.registry.FmpRegistries;
import dev.dalreto.feedmepackages.storage.CacheLedger;

import host.ClientSide;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ArrowItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.items.IItemHandler;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import org.lwjgl.glfw.GLFW;

import top.theillusivec4.curios.api.CuriosApi;

/** A tamed Touhou Little Maid wearing a pendant has a cache of her own. */
class MaidTest {
    /**
     * JUnit gives each test its own empty directory, which Worlds.start uses as the world's run
     * folder.
     */
    @TempDir Path run;

    @AfterEach
    void forgetPackagers() {
        // Clearing the registry keeps packagers made by Worlds.packager in one test from being
        // found by later ones.
        LogisticsNetworkRegistry.clear();
        ClientSide.disconnect();
    }

    /** The owner's maid, wearing a fresh pendant; her mod is looked for once per game. */
    private static EntityMaid maid(ServerPlayer owner) {
        // The maid mod is loaded and MaidCompatibility set up again only while it is not ready, so
        // later tests in the same run skip both steps.
        if (!MaidCompatibility.ready()) {
            Mods.load("touhou_little_maid");
            Mods.restart(MaidCompatibility.class, "initialized", MaidCompatibility::initialize);
        }
        // Touhou Little Maid's slot data gives maids a necklace slot.
        CuriosApi.setEntitySlots(Map.of("minecraft:player", List.of("necklace"), "touhou_little_maid:maid", List.of("necklace")));
        // Setting her owner's UUID is what makes her his maid.
        var maid = new EntityMaid(owner.serverLevel());
        maid.setOwnerUUID(owner.getUUID());
        owner.serverLevel().addFreshEntity(maid);
        // A fresh pendant stack goes into necklace slot 0 on every call, so each maid gets her own
        // cache.
        CuriosApi.getCuriosInventory(maid).orElseThrow().setEquippedCurio("necklace", 0, FmpRegistries.PENDANT.toStack());
        return maid;
    }

    /** Filters her cell with the item, stores the amount and sets the cell's controls. */
    private static void cell(EntityMaid maid, int slot, Item item, int amount, CellSettings settings) {
        // Resolving her through MaidAccess gives the handle whose cache id is looked up in the
        // ledger.
        var access = MaidAccess.resolve(maid);
        var ledger = CacheLedger.get(maid.getServer());
        var before = ledger.find(access.handle().cacheId());
        var variant = ItemVariantKey.of(new ItemStack(item), maid.registryAccess());
        // The edit starts from the cache's current state: it sets the filter, then inserts the
        // amount under that variant, then sets the controls if any were given.
        var edit = before.state().edit();
        edit.filter(slot, variant);
        edit.insert(slot, variant, amount);
        // With null settings the cell's controls are left as they were.
        if (settings != null) edit.settings(slot, settings);
        // replace gets the revision that was read before the edit, together with the edited state.
        ledger.replace(access.handle(), before.state().revision(), before.withState(edit.finish()));
    }

    /**
     * Reads the cell's amount from the server ledger through her cache id, so it counts only what
     * is really in her cache.
     */
    private static int amount(EntityMaid maid, int slot) {
        var cache = MaidAccess.resolve(maid).handle().cacheId();
        return CacheLedger.get(maid.getServer()).find(cache).state().cells().get(slot).amount();
    }

    /** A box of the stack addressed to her, sealed for her first cell as the packager hook seals her requests. */
    private static ItemStack sealedFor(EntityMaid maid, ItemStack stack) {
        var ledger = CacheLedger.get(maid.getServer());
        var address = MaidAccess.address(maid);
        var box = PackageItem.containing(List.of(stack));
        PackageItem.addAddress(box, address);
        var state = ledger.find(MaidAccess.resolve(maid).handle().cacheId()).state();
        // The seal names her cache, her UUID, a one-item key for the stack and the filter revision
        // of cell 0, with fresh random ids elsewhere, so it matches her first cell's current
        // filter.
        var seal = new ParcelSeal(UUID.randomUUID(), state.id(), maid.getUUID(), UUID.randomUUID(),
                ItemVariantKey.of(stack.copyWithCount(1), maid.registryAccess()).encoded(),
                state.cells().get(0).filterRevision(), address, false, "");
        // onCreated is called while the dispatch scope for the seal is open, and
        // try-with-resources closes the scope afterwards even if sealing throws.
        try (var scope = new DispatchScope(ledger, maid.registryAccess(), seal)) {
            DispatchScope.onCreated(box);
        }
        return box;
    }

    /** A Phantom courier's task for a player, with the maid state FMP's flight mixin adds to every task. */
    private static final class MarkedTask extends AirCourierTask implements PhantomMaidTaskAccess {
        private final PhantomMaidTaskState state = new PhantomMaidTaskState();

        MarkedTask(ItemStack box, UUID receiver, ResourceKey<Level> dimension) {
            // The task gets a random id, the box, the receiver and the dimension; the other three
            // arguments are null.
            super(UUID.randomUUID(), box, receiver, dimension, null, null, null);
        }

        /**
         * The same state object is returned on every call, so whatever a hook records on it stays
         * with the task.
         */
        @Override public PhantomMaidTaskState fmp$maidState() { return state; }
    }

    /** Touhou Little Maid's slot search: the first slot that matches. */
    private static int findStackSlot(IItemHandler inventory, Predicate<ItemStack> accepts) {
        // Scans the slots in order and returns the first match, or -1 when no slot matches.
        for (int slot = 0; slot < inventory.getSlots(); slot++) if (accepts.test(inventory.getStackInSlot(slot))) return slot;
        return -1;
    }

    @Test
    void aMaidEatsAndShootsFromHerCacheOnceHerBackpackHasNone() {
        try (var game = Worlds.start(run)) {
            var maid = maid(game.join("Steve"));
            assertEquals(CompatibilityStatus.State.READY, CompatibilityStatus.maid());
            // Cell 0 holds 3 bread and cell 1 holds 10 arrows, and her backpack holds neither.
            cell(maid, 0, Items.BREAD, 3, null);
            cell(maid, 1, Items.ARROW, 10, null);

            // The meal task searches her backpack, as wrapped for it, and eats what it found.
            var pantry = MaidInventorySource.meal(maid, maid.getAvailableBackpackInv());
            // The wrapped pantry reports a slot that the cache backs, so taking one bread lowers
            // cell 0 from 3 to 2.
            int slot = MaidInventorySource.find(pantry, stack -> stack.getFoodProperties(maid) != null, MaidTest::findStackSlot);
            assertTrue(pantry.extractItem(slot, 1, false).is(Items.BREAD));
            assertEquals(2, amount(maid, 0));

            // The bow task shoots her own arrow before the cache's.
            maid.backpack.setStackInSlot(0, new ItemStack(Items.ARROW));
            Predicate<ItemStack> arrows = stack -> stack.getItem() instanceof ArrowItem;
            // The quiver is wrapped again for each shot: the first shot takes her own arrow and
            // empties backpack slot 0, and the second takes one from the cache, from 10 to 9.
            for (int shot = 0; shot < 2; shot++) {
                var quiver = MaidInventorySource.bow(maid, maid.getAvailableInv(true));
                assertTrue(quiver.extractItem(MaidInventorySource.find(quiver, arrows, MaidTest::findStackSlot), 1, false).is(Items.ARROW));
            }
            assertTrue(maid.backpack.getStackInSlot(0).isEmpty());
            assertEquals(9, amount(maid, 1));
            // With nothing of her own, a bow or crossbow is handed one arrow charged to the cache.
            assertTrue(AmmoService.maidCandidate(maid, new ItemStack(Items.BOW), ItemStack.EMPTY).is(Items.ARROW));
            assertEquals(8, amount(maid, 1));
        }
    }

    @Test
    void aMaidsLowCellIsRequestedForHerAndHerOwnerHandsHerThePackage() {
        try (var game = Worlds.start(run)) {
            var owner = game.join("Steve");
            var maid = maid(owner);
            var network = UUID.randomUUID();
            var packager = Worlds.packager(game, network, new ItemStack(Items.COBBLESTONE, 100));
            // Her pendant stack is tagged with the packager's network id.
            CuriosApi.getCuriosInventory(maid).orElseThrow().findCurios(stack -> true).getFirst().stack()
                    .set(FmpRegistries.NETWORK.get(), network);
            // The cell holds 10 cobblestone under these settings; after the hand-over it holds 32,
            // so the request asked for 22.
            cell(maid, 0, Items.COBBLESTONE, 10, new CellSettings(32, -1, 1, -1, 1));
            // Forty server ticks pass before the packager's outbox is read.
            game.tick(40);

            var box = packager.outbox().getFirst();
            // The first box out of the packager is addressed to her.
            assertEquals(MaidAccess.address(maid), PackageItem.getAddress(box));
            owner.setItemInHand(InteractionHand.MAIN_HAND, box);
            var interaction = new PlayerInteractEvent.EntityInteract(owner, InteractionHand.MAIN_HAND, maid);
            NeoForge.EVENT_BUS.post(interaction);
            // The event is cancelled and the owner's hand is emptied, so the box goes into her
            // cache instead of the normal interaction.
            assertTrue(interaction.isCanceled());
            assertTrue(owner.getMainHandItem().isEmpty());
            assertEquals(32, amount(maid, 0));
        }
    }

    @Test
    void whatAMaidPicksUpGoesIntoHerCacheOnceHerOwnerSwitchesItOnOnHerPanelAndAnotherMaidIsRefused() {
        try (var game = Worlds.start(run)) {
            var owner = Worlds.wearer(game, "Steve");
            var maid = maid(owner);
            cell(maid, 0, Items.COBBLESTONE, 2, null);
            // The maid menu is set on both the server player and the client player, so the panel
            // shows her cache and not the owner's.
            owner.containerMenu = new MaidMainContainer(1, owner.getInventory(), maid);
            var client = ClientSide.connect(owner);
            client.containerMenu = new MaidMainContainer(1, client.getInventory(), maid);
            // A bare container screen over that menu, with an empty background, is enough for the
            // panel to attach to.
            var screen = new AbstractContainerScreen<>(client.containerMenu, client.getInventory(), Component.literal("Maid")) {
                @Override protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {}
            };
            Minecraft.getInstance().setScreen(screen);
            ClientSide.tick();

            // The panel shows her cache, with her pickup switch below the address.
            var drawn = new LogisticsPanelTest.Drawn();
            NeoForge.EVENT_BUS.post(new ScreenEvent.Render.Post(screen, drawn, 0, 0, 0));
            assertTrue(drawn.text.contains("2"));
            assertTrue(drawn.text.contains(Component.translatable("gui.create_feed_me_packages.panel.maid_pickup").getString()));
            var panel = LogisticsPanel.exclusions(screen).getFirst();
            // The click lands 8 pixels in from the panel's bottom-left corner, where the pickup
            // switch sits, and turns pickup on for her.
            assertTrue(ClientSide.click(panel.x() + 8, panel.y() + panel.height() - 8, GLFW.GLFW_MOUSE_BUTTON_LEFT));
            assertTrue(MaidPickup.enabled(maid));
            assertEquals(Boolean.TRUE, Worlds.snapshot(owner).maidPickup());

            var ground = new ItemEntity(maid.level(), 0, 64, 0, new ItemStack(Items.COBBLESTONE, 7));
            maid.level().addFreshEntity(ground);
            // The capture is taken before her own pickup runs and is passed to after once the
            // stack is in her backpack.
            var capture = MaidPickup.before(maid, ground, false);
            // Her native pickup puts the stack into her inventory.
            maid.backpack.insertItem(0, ground.getItem().copy(), false);
            MaidPickup.after(maid, capture, true);
            // The 7 cobblestone picked up are moved into cell 0, which goes from 2 to 9, and her
            // backpack slot is emptied again.
            assertEquals(9, amount(maid, 0));
            assertTrue(maid.backpack.getStackInSlot(0).isEmpty());

            // A maid who is not his has no switch for him.
            var stray = new EntityMaid(owner.serverLevel());
            owner.serverLevel().addFreshEntity(stray);
            owner.containerMenu = new MaidMainContainer(1, owner.getInventory(), stray);
            var window = Worlds.snapshot(owner).window();
            assertEquals(CacheActions.Result.INVALID_REQUEST, Worlds.act(owner, window, 99, CacheActions.Action.MAID_PICKUP, 0, "", 1, 0));
            assertFalse(MaidPickup.enabled(stray));
        }
    }

    @Test
    void aPaperPlaneFindsAMaidByHerAddressAndItsSealedParcelLandsInHerCache() {
        try (var game = Worlds.start(run)) {
            var maid = maid(game.join("Steve"));
            Mods.load("cmpackagecouriers");
            Mods.shaped("MixinTransportShapes", "maidPaperReady");
            Mods.restart(MaidCouriers.class, "initialized", MaidCouriers::initialize);
            // Paper plane compatibility must report ready before the test goes on.
            assertEquals(CompatibilityStatus.State.READY, CompatibilityStatus.paper());
            cell(maid, 0, Items.DIAMOND, 1, null);
            // Ten ticks pass before her address is looked up as a courier target.
            game.tick(10);
            var address = MaidAccess.address(maid);
            var target = CourierTarget.getActiveTarget(address);

            var box = PackageItem.containing(List.of(new ItemStack(Items.DIAMOND, 9)));
            PackageItem.addAddress(box, address);
            var state = CacheLedger.get(game.server()).find(MaidAccess.resolve(maid).handle().cacheId()).state();
            var seal = new ParcelSeal(UUID.randomUUID(), state.id(), maid.getUUID(), UUID.randomUUID(),
                    ItemVariantKey.of(new ItemStack(Items.DIAMOND), maid.registryAccess()).encoded(),
                    state.cells().get(0).filterRevision(), address, false, "");
            try (var scope = new DispatchScope(CacheLedger.get(game.server()), maid.registryAccess(), seal)) {
                DispatchScope.onCreated(box);
            }
            // Launched toward where she was; each tick first turns the plane toward her.
            var plane = new CardboardPlane(box, target, new Vec3(0, 80, 40), Level.OVERWORLD);
            maid.setPos(3, 64, 3);
            MaidCouriers.paperTick(plane, game.server());
            plane.tick(game.server());
            // The plane's arrival must report the delivery, and the 9 sealed diamonds join the 1
            // already there, making 10.
            assertTrue(MaidCouriers.paperArrive(plane, game.server()));
            assertEquals(10, amount(maid, 0));
        }
    }

    @Test
    void aBeeFlyingBackToAMaidStillKnowsHerAfterTheWorldIsSavedAndLoaded() {
        var bee = new VirtualRobo(UUID.randomUUID());
        var saved = new CompoundTag();
        UUID maid;
        try (var game = Worlds.start(run)) {
            maid = maid(game.join("Steve")).getUUID();
            // What her bee port records when it sends a bee for her.
            MaidReturn.register(bee.getId(), maid);
            // Her bee port's record for the bee is written into the saved tag.
            MaidReturn.writeReturn(bee, saved);
        }
        // Once the first world is closed the return record is gone, so in the second world only
        // the saved tag can bring it back.
        assertNull(MaidReturn.maid(bee.getId()));
        try (var game = Worlds.start(run)) {
            MaidReturn.readReturn(bee, saved);
            assertEquals(maid, MaidReturn.maid(bee.getId()));
        }
    }

    @Test
    void aBeeFromAPortOnHerOwnersNetworkCarriesHerSealedParcelIntoHerCache() {
        try (var game = Worlds.start(run)) {
            var owner = game.join("Steve");
            var maid = maid(owner);
            Mods.load("create_mobile_packages");
            Mods.shaped("MixinTransportShapes", "maidBeeReady");
            Mods.restart(MaidCouriers.class, "initialized", MaidCouriers::initialize);
            var network = UUID.randomUUID();
            CuriosApi.getCuriosInventory(maid).orElseThrow().findCurios(stack -> true).getFirst().stack()
                    .set(FmpRegistries.NETWORK.get(), network);
            // The owner joins the same network as her pendant and the port.
            NetworkHelper.join(network, owner.getUUID());
            cell(maid, 0, Items.DIAMOND, 1, null);
            maid.setPos(2, 64, 2);
            var port = new BeePortBlockEntity(new BlockPos(10, 64, 10), network);
            maid.level().setBlockEntity(port);

            // The port's sendItem, whose hook sends the bee toward her.
            assertTrue(MaidCouriers.beeSend(port, sealedFor(maid, new ItemStack(Items.DIAMOND, 9)), 0));
            var bee = port.sent.getFirst();
            // The bee's updateTarget, its flight and its delivery step, each after its hook.
            assertTrue(MaidCouriers.beeTarget(bee));
            bee.fly();
            MaidCouriers.beeArrive(bee);
            // The 9 diamonds land in her cell, 1 + 9 = 10, the bee is left empty and heads home.
            assertEquals(10, amount(maid, 0));
            assertTrue(bee.getItemStack().isEmpty());
            assertTrue(bee.returnsHome());
        }
    }

    @Test
    void aPhantomCourierBoundForAMaidFliesToHerAndItsParcelLandsInHerCache() {
        try (var game = Worlds.start(run)) {
            var maid = maid(game.join("Steve"));
            Mods.load("createphantom");
            Mods.shaped("MixinTransportShapes", "phantom103FlightReady");
            // Forgetting the enabled flag makes Phantom103Flight check again now that the mod is
            // loaded.
            Mods.forget(Phantom103Flight.class, "enabled");
            cell(maid, 0, Items.DIAMOND, 1, null);
            var box = sealedFor(maid, new ItemStack(Items.DIAMOND, 9));
            var task = new MarkedTask(box, maid.getUUID(), Level.OVERWORLD);
            // The hook after forPackageToPlayer remembers the maid the address names.
            assertTrue(MaidPhantomTasks.remember(task, MaidAccess.find(game.server(), PackageItem.getAddress(box))));

            assertEquals(AirCourierDeliveryService.TargetState.AVAILABLE, Phantom103Flight.availability(task, game.server()));
            var flight = (AirCourierTask.FlightTarget) Phantom103Flight.flightTarget(task, game.server());
            // The courier lands at her position raised by 0.55 times her bounding-box height.
            assertEquals(maid.position().add(0, maid.getBbHeight() * 0.55, 0), flight.landing());
            // Delivering must succeed and takes her cell from 1 to 10 diamonds.
            assertTrue(Phantom103Flight.deliver(task, game.server()));
            assertEquals(10, amount(maid, 0));
        }
    }

    @Test
    void aBiotechAllayFindsAMaidByHerAddressAndStaysWithHerOnceItsParcelLandsInHerCache() {
        try (var game = Worlds.start(run)) {
            var owner = game.join("Steve");
            var maid = maid(owner);
            Mods.load("create_biotech");
            Mods.shaped("MixinTransportShapes", "biotechReady");
            BiotechCompatibility.initialize();
            // Biotech compatibility must report ready before the test goes on.
            assertEquals(CompatibilityStatus.State.READY, CompatibilityStatus.biotech());
            cell(maid, 0, Items.DIAMOND, 1, null);
            var box = sealedFor(maid, new ItemStack(Items.DIAMOND, 9));
            var level = (ServerLevel) maid.level();
            maid.setPos(2, 64, 2);
            var launch = new Vec3(0, 70, 20);

            // Biotech's dispatch leaves the reserved address to FMP and launches the allay at whom it names.
            assertTrue(BiotechCompatibility.reservedAddress(box));
            // The address resolves to a player target that carries her UUID.
            var target = (AllayCourierTarget.PlayerTarget) BiotechCompatibility.resolve(level, box, launch);
            assertEquals(maid.getUUID(), target.playerId());
            // The task is built with the target's UUID and dimension, the owner's UUID, and a
            // return-when-unable mode.
            var task = AllayCourierTask.forPackageToPlayer(UUID.randomUUID(), box, level, target.playerId(), target.dimension(),
                    launch, Vec3.ZERO, null, null, null, owner.getUUID(), AllayCourierReturnMode.RETURN_WHEN_UNABLE);
            // The hooks after forPackageToPlayer, before resolveTarget and around doFinishDeliveryAt's handover.
            BiotechCompatibility.markTarget(task, level, box);
            // Once the task is marked, the flight resolves to a target and not to null.
            assertNotNull(BiotechMaidFlight.resolve(task, game.server()));
            // Delivery happens at her position, the package counts as delivered, and her cell goes
            // from 1 to 10.
            var result = (AllayCourierDeliveryService.DeliveryResult) BiotechMaidFlight.deliver(task, game.server(), level, maid.position());
            assertTrue(result.packageDelivered());
            assertEquals(10, amount(maid, 0));
            // The carrier fits in her backpack, so it does not fly home.
            assertFalse(result.returnCarrier());
            assertTrue(maid.backpack.getStackInSlot(0).is(AllayCourierItem.CARRIER));
        }
    }
}
