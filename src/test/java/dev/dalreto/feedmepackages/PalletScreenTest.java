/*
 * Client-side tests of the pallet's selector screen, driven through posted input events and
 * ClientSide calls. Each test starts a host in a temporary directory and gives a player a pallet
 * and a cache with 10 stone in cell 0 and 5 dirt in cell 1. It then joins the client, opens the
 * selector with the middle button and checks the outcome on both sides. The server side is read
 * through PalletService.choice and the cache amounts, and the client side through
 * PalletClient.selected and the HUD. Placements go through PalletTest.hook registered on the event
 * bus, and the listener is always unregistered in a finally block so it cannot reach later tests.
 */
package dev.dalreto.feedmepackages;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.dalreto.feedmepackages.client.PalletClient;
import dev.dalreto.feedmepackages.client.PalletScreen;
import dev.dalreto.feedmepackages.consumption.PalletService;
import dev.dalreto.feedmepackages.item.ItemVariantKey;
import dev.dalreto.feedmepackages.registry.FmpRegistries;

import host.ClientSide;
import host.ModHost;

import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

/** The pocket pallet's material selector, opened by the select key and used with the mouse and keys. */
class PalletScreenTest {
    @TempDir Path run;

    @AfterEach
    void disconnect() {
        // Resets PalletClient's mode, because the second test shows that the mode picked in one
        // opening is kept for the next one.
        ClientSide.disconnect();
        PalletClient.mode(true);
    }

    /** The client joins and learns the cache's stock on the server's next tick. */
    private static void join(ModHost host, ServerPlayer player) {
        ClientSide.connect(player);
        // The server ticks first, so the stock it sends is already there when the client ticks.
        host.tick(1);
        ClientSide.tick();
    }

    /** The middle button pressed in the world, as the game posts it; true when it was taken. */
    private static boolean pressSelect() {
        var press = new InputEvent.MouseButton.Pre(GLFW.GLFW_MOUSE_BUTTON_MIDDLE, GLFW.GLFW_PRESS);
        NeoForge.EVENT_BUS.post(press);
        // Cancelled means the pallet took the press, so the world never sees the middle click.
        return press.isCanceled();
    }

    /**
     * The stone floor that holder lays at (0,63,0) is the block that onTopOfGround aims at, and
     * the dirt in cell 1 is the material the tests pick.
     */
    private static ServerPlayer stocked(ModHost host) {
        var player = PalletTest.holder(host);
        Worlds.store(player, 0, Items.STONE, 10);
        Worlds.store(player, 1, Items.DIRT, 5);
        join(host, player);
        return player;
    }

    /**
     * Choices are compared by their encoded key string, which both the server's record and the
     * selection packets carry.
     */
    private static String encoded(ServerPlayer player, Item item) {
        return ItemVariantKey.of(new ItemStack(item), player.registryAccess()).encoded();
    }

    @Test
    void theSpiralPicksTheMaterialThatTheServerThenPlaces() throws Exception {
        try (var host = Worlds.start(run)) {
            var player = stocked(host);
            assertTrue(pressSelect());
            var screen = assertInstanceOf(PalletScreen.class, Minecraft.getInstance().screen);

            // A sixth of a turn around the centre moves the spiral on by one material.
            double cx = screen.width / 2D, cy = screen.height / 2D;
            // The pointer starts at radius 40 and angle 0, then moves to (cx+20, cy+34.64), which
            // is still radius 40 but at 60 degrees. That is a sixth of a turn, which moves the
            // pick from stone to dirt.
            double x = cx + 20, y = cy + 40 * Math.sin(Math.PI / 3);
            screen.mouseMoved(cx + 40, cy);
            screen.mouseMoved(x, y);
            ClientSide.render((int) x, (int) y);
            assertTrue(ClientSide.click(x, y, GLFW.GLFW_MOUSE_BUTTON_LEFT));
            // The click both closes the screen and sends the pick, and the server and the client
            // must agree it is dirt.
            assertNull(Minecraft.getInstance().screen);
            assertEquals(encoded(player, Items.DIRT), PalletService.choice(player).encoded());
            assertTrue(PalletClient.selected().is(Items.DIRT));

            var listener = PalletTest.hook();
            NeoForge.EVENT_BUS.addListener(BlockEvent.EntityPlaceEvent.class, listener);
            try {
                // Aimed at the top of the stone at y 63, the dirt lands at y 64. Cell 1 drops from
                // 5 to 4 and cell 0 keeps its 10 stone.
                assertEquals(InteractionResult.CONSUME, PalletService.use(PalletTest.onTopOfGround(player)));
            } finally {
                NeoForge.EVENT_BUS.unregister(listener);
            }
            assertTrue(host.server().overworld().getBlockState(new BlockPos(0, 64, 0)).getBlock() == Blocks.DIRT);
            assertEquals(4, Worlds.amount(player, 1));
            assertEquals(10, Worlds.amount(player, 0));
        }
    }

    @Test
    void theSelectKeyConfirmsOnlyAfterItsReleaseAndTheDeckModeIsKept() {
        try (var host = Worlds.start(run)) {
            var player = stocked(host);
            pressSelect();
            int middle = GLFW.GLFW_MOUSE_BUTTON_MIDDLE;
            // The press that opened the selector is still held; a repeat chooses nothing.
            assertTrue(ClientSide.click(0, 0, middle));
            assertInstanceOf(PalletScreen.class, Minecraft.getInstance().screen);
            // Tab switches to deck mode and Right steps the deck from stone to dirt. Both keys are
            // taken by the screen while the middle button is still down.
            assertTrue(ClientSide.key(GLFW.GLFW_KEY_TAB));
            assertTrue(ClientSide.key(GLFW.GLFW_KEY_RIGHT));
            // Only a release followed by a new press confirms the pick.
            ClientSide.release(0, 0, middle);
            ClientSide.click(0, 0, middle);
            assertNull(Minecraft.getInstance().screen);
            assertEquals(encoded(player, Items.DIRT), PalletService.choice(player).encoded());

            // Reopened in deck mode, where the wheel steps the deck; Escape leaves without choosing.
            pressSelect();
            // The wheel is taken in deck mode, but the choice it moves to is dropped by Escape, so
            // the server's choice stays dirt.
            assertTrue(ClientSide.scroll(10, 10, -1));
            assertTrue(ClientSide.key(GLFW.GLFW_KEY_ESCAPE));
            assertNull(Minecraft.getInstance().screen);
            assertEquals(encoded(player, Items.DIRT), PalletService.choice(player).encoded());
        }
    }

    @Test
    void theHudShowsTheChosenMaterialWhileThePalletIsHeldAndPlacesFromIt() throws Exception {
        try (var host = Worlds.start(run)) {
            var player = stocked(host);
            pressSelect();
            // Tab, Right and Enter pick dirt with the keyboard alone. The teardown's mode reset
            // means Tab enters deck mode here too.
            ClientSide.key(GLFW.GLFW_KEY_TAB);
            ClientSide.key(GLFW.GLFW_KEY_RIGHT);
            ClientSide.key(GLFW.GLFW_KEY_ENTER);
            assertNull(Minecraft.getInstance().screen);

            // Two placements in a row: the client predicts each, and the server places each from the cache.
            var listener = PalletTest.hook();
            NeoForge.EVENT_BUS.addListener(BlockEvent.EntityPlaceEvent.class, listener);
            try {
                // The first pass hits the stone at y 63 and places at y 64. The second pass hits
                // that new dirt and places at y 65.
                for (int y = 63; y <= 64; y++) {
                    var hit = new BlockHitResult(Vec3.atCenterOf(new BlockPos(0, y, 0)), Direction.UP, new BlockPos(0, y, 0), false);
                    // The client player's use only has to consume the action, because it predicts
                    // the result. The server player's use must return CONSUME.
                    assertTrue(PalletService.use(new UseOnContext(Minecraft.getInstance().player, InteractionHand.MAIN_HAND, hit)).consumesAction(), "client, y=" + y);
                    assertEquals(InteractionResult.CONSUME, PalletService.use(new UseOnContext(player, InteractionHand.MAIN_HAND, hit)));
                    host.tick(1);
                    ClientSide.tick();
                }
            } finally {
                NeoForge.EVENT_BUS.unregister(listener);
            }
            // Two placements take cell 1 from 5 down to 3.
            assertEquals(3, Worlds.amount(player, 1));

            var hud = new LogisticsPanelTest.Drawn();
            NeoForge.EVENT_BUS.post(new RenderGuiEvent.Post(hud));
            // The HUD draws exactly one icon and one line of text.
            assertEquals(1, hud.items.size());
            assertTrue(hud.items.getFirst().is(Items.DIRT));
            // Its name follows, cut to the room left beside the icon.
            var name = new ItemStack(Items.DIRT).getHoverName().getString();
            assertEquals(1, hud.text.size());
            assertFalse(hud.text.getFirst().isEmpty());
            assertTrue(name.startsWith(hud.text.getFirst()));

            // Put away, the pallet leaves the HUD alone.
            player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            // The hand is emptied on the server player, and one client tick is enough for the HUD
            // to stop drawing.
            ClientSide.tick();
            var empty = new LogisticsPanelTest.Drawn();
            NeoForge.EVENT_BUS.post(new RenderGuiEvent.Post(empty));
            assertTrue(empty.items.isEmpty() && empty.text.isEmpty());
        }
    }

    @Test
    void withoutACacheTheSelectorStaysClosedAndThePlayerIsTold() {
        try (var host = Worlds.start(run)) {
            // host.join gives a player with no worn pendant, unlike Worlds.wearer, so there is no
            // cache to open.
            var player = host.join("Alex");
            player.setItemInHand(InteractionHand.MAIN_HAND, FmpRegistries.POCKET_PALLET.toStack());
            join(host, player);
            // The press is still taken even though no screen opens. The refusal is shown as a
            // client chat message.
            assertTrue(pressSelect());
            assertNull(Minecraft.getInstance().screen);
            var told = Component.translatable("message.create_feed_me_packages.pallet.no_access").getString();
            assertTrue(Minecraft.getInstance().player.clientMessages().stream().anyMatch(line -> line.getString().equals(told)));
        }
    }
}
