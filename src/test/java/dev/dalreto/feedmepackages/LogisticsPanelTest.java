/*
 * Drives the logistics panel on the inventory screen through the ClientSide host and checks the
 * outcome on both sides. Each test starts a world in a temporary folder, gives a player a cache
 * and some items, connects a client, opens an InventoryScreen and ticks once. Input goes through
 * ClientSide click, release, scroll, drag, key and type calls, whose boolean results tell whether
 * the panel took the event or left it to the menu. Drawing is checked by posting a
 * ScreenEvent.Render.Post with a Drawn recorder. Server results are read from Worlds cache state,
 * client snapshots and the ledger, and each test ends by disconnecting the client.
 */
package dev.dalreto.feedmepackages;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.dalreto.feedmepackages.client.CellControlGeometry;
import dev.dalreto.feedmepackages.client.LogisticsPanel;
import dev.dalreto.feedmepackages.client.PanelLayout;
import dev.dalreto.feedmepackages.compat.emi.FmpEmiPlugin;
import dev.dalreto.feedmepackages.domain.CellSettings;
import dev.dalreto.feedmepackages.item.ItemVariantKey;

import dev.emi.emi.api.EmiDragDropHandler;
import dev.emi.emi.api.EmiExclusionArea;
import dev.emi.emi.api.EmiRegistry;
import dev.emi.emi.api.stack.EmiStack;

import host.ClientSide;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

/** The logistics panel beside the inventory screen, used through the client as a player uses it. */
class LogisticsPanelTest {
    /**
     * JUnit gives each test its own empty directory here, and Worlds.start runs the world in it,
     * so no test sees another's saved data.
     */
    @TempDir Path run;

    /**
     * Runs after every test, failed ones included, so the next test's ClientSide.connect does not
     * meet a leftover connection.
     */
    @AfterEach
    void disconnect() { ClientSide.disconnect(); }

    /** What the panel draws in one frame. */
    static final class Drawn extends GuiGraphics {
        /**
         * Every string passed to drawString during one frame, in call order; tests look for exact
         * values such as a cell's count.
         */
        final List<String> text = new ArrayList<>();
        /**
         * Copies are stored, so a stack changed after the frame does not change what the test sees
         * as drawn.
         */
        final List<ItemStack> items = new ArrayList<>();

        Drawn() { super(Minecraft.getInstance()); }

        @Override
        public int drawString(Font font, String string, int x, int y, int color, boolean dropShadow) {
            text.add(string);
            // The text is still drawn so that the caller gets the usual return value from the real
            // drawString.
            return super.drawString(font, string, x, y, color, dropShadow);
        }

        @Override
        public void renderItem(ItemStack stack, int x, int y) { items.add(stack.copy()); }
    }

    /**
     * Posts the same post-render event the screen fires after drawing, with the mouse at 0,0 and a
     * partial tick of 0, and hands back everything the panel drew in answer.
     */
    private static Drawn draw(InventoryScreen screen) {
        var drawn = new Drawn();
        NeoForge.EVENT_BUS.post(new ScreenEvent.Render.Post(screen, drawn, 0, 0, 0));
        return drawn;
    }

    /** The client joins, opens its inventory, and the panel opens its window on the next tick. */
    private static InventoryScreen inventory(ServerPlayer player) {
        var screen = new InventoryScreen(ClientSide.connect(player));
        Minecraft.getInstance().setScreen(screen);
        ClientSide.tick();
        return screen;
    }

    /**
     * Looks for the slot among the cells the panel currently shows; a folded panel or a hidden
     * cell fails the test at once instead of returning null.
     */
    private static PanelLayout.Rect cell(InventoryScreen screen, int slot) {
        for (var cell : LogisticsPanel.visibleCells(screen)) if (cell.slot() == slot) return cell.bounds();
        throw new AssertionError("Cell " + slot + " is not shown");
    }

    /** Right-clicks the cell and returns its control box. */
    private static PanelLayout.Rect controls(InventoryScreen screen, int slot) {
        var cell = cell(screen, slot);
        // Clicks 9 pixels in from the cell's top-left corner, and the panel must take the click;
        // the release follows so the press is not left held.
        assertTrue(ClientSide.click(cell.x() + 9, cell.y() + 9, GLFW.GLFW_MOUSE_BUTTON_RIGHT));
        ClientSide.release(cell.x() + 9, cell.y() + 9, GLFW.GLFW_MOUSE_BUTTON_RIGHT);
        var shown = LogisticsPanel.exclusions(screen);
        // Once the box is open, the exclusion list holds exactly the panel and then the box, so
        // index 1 is the box.
        assertEquals(2, shown.size());
        return shown.get(1);
    }

    /**
     * The field index picks a well inside the control box, and the scroll lands 4 pixels in from
     * its corner; a positive amount scrolls up and a negative one down, and the panel must take
     * it.
     */
    private static void scroll(PanelLayout.Rect control, int field, double amount) {
        var well = CellControlGeometry.field(control, field);
        assertTrue(ClientSide.scroll(well.x() + 4, well.y() + 4, amount));
    }

    /**
     * Reads the server's own cell settings from the cache, not the client's copy, so the
     * assertions show what actually reached the server.
     */
    private static CellSettings settings(ServerPlayer player, int slot) {
        return Worlds.cache(player).state().cells().get(slot).settings();
    }

    /**
     * Compares the resolved text of the translation key against every chat line the client player
     * has received, so the test does not depend on the message's wording.
     */
    private static boolean told(String key) {
        var expected = Component.translatable(key).getString();
        return Minecraft.getInstance().player.clientMessages().stream().anyMatch(line -> line.getString().equals(expected));
    }

    @Test
    void theInventoryScreenShowsTheCachesCellsLeftOfTheMenuAndFollowsTheServer() {
        try (var host = Worlds.start(run)) {
            var player = Worlds.wearer(host, "Steve");
            Worlds.store(player, 0, Items.STICK, 5);
            var screen = inventory(player);

            // With a cache and a stored item, the panel is up and shows nine cells.
            assertTrue(LogisticsPanel.panelOnScreen());
            assertEquals(9, LogisticsPanel.visibleCells(screen).size());
            var panel = LogisticsPanel.exclusions(screen).getFirst();
            // The panel lies wholly to the left of the menu: its right edge x + width is at or
            // before guiLeft.
            assertTrue(panel.x() + panel.width() <= screen.getGuiLeft());
            var drawn = draw(screen);
            assertTrue(drawn.items.stream().anyMatch(stack -> stack.is(Items.STICK)));
            assertTrue(drawn.text.contains("5"));

            // The server's next tick pushes the change.
            Worlds.store(player, 0, Items.STICK, 7);
            host.tick(1);
            assertTrue(draw(screen).text.contains("12"));
        }
    }

    @Test
    void withoutACacheNoPanelIsShownAndClicksReachTheMenu() {
        try (var host = Worlds.start(run)) {
            var screen = inventory(host.join("Alex"));
            // Alex joins without a pendant, so he has no cache, the panel stays off and no cells
            // are listed.
            assertFalse(LogisticsPanel.panelOnScreen());
            assertTrue(LogisticsPanel.visibleCells(screen).isEmpty());
            // Both the click and the Tab key return false, which means they went on to the menu.
            assertFalse(ClientSide.click(20, 50, GLFW.GLFW_MOUSE_BUTTON_LEFT));
            assertFalse(ClientSide.key(GLFW.GLFW_KEY_TAB));
        }
    }

    @Test
    void theTemplateKeyTakesAHoveredItemAndMakesItACellsFilter() {
        try (var host = Worlds.start(run)) {
            var player = Worlds.wearer(host, "Steve");
            Worlds.store(player, 0, Items.STICK, 5);
            player.getInventory().setItem(0, new ItemStack(Items.DIAMOND, 3));
            var screen = inventory(player);
            var diamond = screen.getMenu().slots.stream()
                    .filter(slot -> slot.container == Minecraft.getInstance().player.getInventory() && slot.getContainerSlot() == 0)
                    .findFirst().orElseThrow();
            int middle = GLFW.GLFW_MOUSE_BUTTON_MIDDLE;

            // A cell that holds something keeps its filter, and the player is told why.
            screen.hoveredSlot = diamond;
            assertTrue(ClientSide.click(screen.getGuiLeft() + diamond.x + 8, screen.getGuiTop() + diamond.y + 8, middle));
            screen.hoveredSlot = null;
            // Cell 0 already holds sticks, so the drop there is still taken as input, but the
            // filter is refused and a chat message explains why.
            assertTrue(ClientSide.click(cell(screen, 0).x() + 9, cell(screen, 0).y() + 9, middle));
            assertTrue(told("message.create_feed_me_packages.panel.filter_occupied"));

            screen.hoveredSlot = diamond;
            // The diamond is picked up as a template again before it is dropped on cell 2, which
            // is empty.
            ClientSide.click(screen.getGuiLeft() + diamond.x + 8, screen.getGuiTop() + diamond.y + 8, middle);
            screen.hoveredSlot = null;
            assertTrue(ClientSide.click(cell(screen, 2).x() + 9, cell(screen, 2).y() + 9, middle));

            // The expected key is built from a one-diamond stack with the server player's registry
            // access, the same encoding used for the server filter and the client's template.
            var encoded = ItemVariantKey.of(new ItemStack(Items.DIAMOND), player.registryAccess()).encoded();
            assertEquals(encoded, Worlds.cache(player).state().cells().get(2).filter().encoded());
            assertEquals(encoded, Worlds.snapshot(player).cells().get(2).template());
            assertTrue(draw(screen).items.stream().anyMatch(stack -> stack.is(Items.DIAMOND)));
            // The diamonds stay in the inventory: a template is only a filter.
            assertEquals(3, player.getInventory().getItem(0).getCount());
        }
    }

    @Test
    void anEmiStackDroppedOnACellBecomesItsFilter() {
        try (var host = Worlds.start(run)) {
            var player = Worlds.wearer(host, "Steve");
            Worlds.store(player, 0, Items.STICK, 5);
            var screen = inventory(player);
            // EMI hands its registry to the plugin and later calls the drop handler the plugin added.
            var handlers = new ArrayList<EmiDragDropHandler<Screen>>();
            // The registry stub keeps only the drag-and-drop handlers and ignores stack removals
            // and exclusion areas.
            new FmpEmiPlugin().register(new EmiRegistry() {
                @Override public void removeEmiStacks(Predicate<EmiStack> predicate) {}
                @Override public void addGenericExclusionArea(EmiExclusionArea<Screen> area) {}
                @Override public void addGenericDragDropHandler(EmiDragDropHandler<Screen> handler) { handlers.add(handler); }
            });
            // The plugin must add exactly one handler.
            assertEquals(1, handlers.size());
            var diamond = EmiStack.of(new ItemStack(Items.DIAMOND));

            var panel = LogisticsPanel.exclusions(screen).getFirst();
            // A drop 40 pixels to the right of the panel's right edge is not on any cell, so the
            // handler returns false.
            assertFalse(handlers.getFirst().dropStack(screen, diamond, panel.x() + panel.width() + 40, panel.y() + 9));
            var target = cell(screen, 2);
            assertTrue(handlers.getFirst().dropStack(screen, diamond, target.x() + 9, target.y() + 9));
            ClientSide.tick();

            var encoded = ItemVariantKey.of(new ItemStack(Items.DIAMOND), player.registryAccess()).encoded();
            assertEquals(encoded, Worlds.cache(player).state().cells().get(2).filter().encoded());
            assertEquals(encoded, Worlds.snapshot(player).cells().get(2).template());
            assertTrue(draw(screen).items.stream().anyMatch(stack -> stack.is(Items.DIAMOND)));
        }
    }

    @Test
    void wheelAndThumbEditsReachTheServerFourTicksAfterTheLastChange() {
        try (var host = Worlds.start(run)) {
            var player = Worlds.wearer(host, "Steve");
            Worlds.store(player, 0, Items.STICK, 5);
            var screen = inventory(player);
            var before = settings(player, 0);
            int capacity = Worlds.snapshot(player).cells().get(0).capacity();
            var control = controls(screen, 0);

            // One notch up on field 2 sets the lower bound that the server later holds as 64.
            scroll(control, 2, 1);
            // Three ticks pass, one short of the four-tick delay, so nothing is sent before the
            // drag counts as a fresh change.
            for (int i = 0; i < 3; i++) ClientSide.tick();
            // The upper thumb, at the right end while unlimited, is dragged a quarter of the track to the left.
            int x = CellControlGeometry.thumb(control, capacity, capacity), y = control.y() + 35;
            int quarter = CellControlGeometry.SPAN / 4;
            assertTrue(ClientSide.click(x, y, GLFW.GLFW_MOUSE_BUTTON_LEFT));
            assertTrue(ClientSide.drag(x - quarter, y, GLFW.GLFW_MOUSE_BUTTON_LEFT, -quarter, 0));
            assertTrue(ClientSide.release(x - quarter, y, GLFW.GLFW_MOUSE_BUTTON_LEFT));
            // After the release, three ticks still leave the server unchanged, which shows the
            // delay counts from the last change and not from the earlier scroll.
            for (int i = 0; i < 3; i++) {
                ClientSide.tick();
                assertEquals(before, settings(player, 0));
            }
            // The fourth tick after the drag sends the scroll and the drag together.
            ClientSide.tick();
            var saved = settings(player, 0);
            assertEquals(64, saved.lower());
            // The expected upper bound is worked out with the same draggedValue the panel uses,
            // from capacity, a quarter-track pull to the left, capacity, and the lower bound 64.
            int expected = CellControlGeometry.draggedValue(capacity, -quarter, capacity, 64);
            assertEquals(expected, saved.upper());
            assertTrue(expected > 64 && expected < capacity);
            // The client's snapshot must agree with the server after the send.
            assertEquals(saved, Worlds.snapshot(player).cells().get(0).settings());
        }
    }

    @Test
    void closingTheScreenSavesUnsentSettingsAndTheTypedAddress() {
        try (var host = Worlds.start(run)) {
            var player = Worlds.wearer(host, "Steve");
            Worlds.store(player, 0, Items.STICK, 5);
            var screen = inventory(player);
            int capacity = Worlds.snapshot(player).cells().get(0).capacity();
            // Down from unlimited is the capacity; a second right click closes the box without a tick to send it.
            scroll(controls(screen, 0), 3, -1);
            ClientSide.click(cell(screen, 0).x() + 9, cell(screen, 0).y() + 9, GLFW.GLFW_MOUSE_BUTTON_RIGHT);
            // With the box closed, only the panel's rectangle is left in the exclusion list.
            assertEquals(1, LogisticsPanel.exclusions(screen).size());
            var field = LogisticsPanel.exclusions(screen).getFirst();
            // The address field runs along the bottom of the panel.
            assertTrue(ClientSide.click(field.x() + 8, field.y() + field.height() - 8, GLFW.GLFW_MOUSE_BUTTON_LEFT));
            // Each character must be taken by the address field, so none of them reaches the menu.
            for (char typed : "Dock".toCharArray()) assertTrue(ClientSide.type(typed));

            // What the closing hook on AbstractContainerScreen.onClose calls, before the screen goes.
            LogisticsPanel.beforeContainerClose(screen);
            screen.onClose();
            assertFalse(LogisticsPanel.panelOnScreen());
            // The upper bound equals capacity even though no tick ran after the scroll, so the
            // close path sent it.
            assertEquals(capacity, settings(player, 0).upper());
            // The typed address is stored in the ledger as the cache's return address.
            assertEquals("Dock", Worlds.ledger(host).returnAddress(Worlds.cache(player).state().id()));
            // The receipt was read, so the settings are never reported as unconfirmed.
            for (int i = 0; i < 110; i++) ClientSide.tick();
            assertTrue(Minecraft.getInstance().player.clientMessages().isEmpty());
        }
    }

    @Test
    void settingsTheServerRefusesOnCloseAreReported() {
        try (var host = Worlds.start(run)) {
            var player = Worlds.wearer(host, "Steve");
            Worlds.store(player, 0, Items.STICK, 5);
            var screen = inventory(player);
            // Server settings are kept from before the scroll so the test can show they were left
            // untouched.
            var before = settings(player, 0);
            scroll(controls(screen, 0), 2, 1);
            // The pendant comes off before the screen closes.
            var pendant = Worlds.pendant(player);
            // Without the pendant the server has no cache to apply the change to.
            Worlds.wear(player, ItemStack.EMPTY);
            LogisticsPanel.beforeContainerClose(screen);
            screen.onClose();
            // One client tick passes after the close before the test looks for the refusal
            // message.
            ClientSide.tick();
            assertTrue(told("message.create_feed_me_packages.panel.settings_rejected"));
            // The pendant goes back on so that the cache can be read, and its settings are still
            // the ones from before.
            Worlds.wear(player, pendant);
            assertEquals(before, settings(player, 0));
        }
    }

    @Test
    void tabFoldsAndUnfoldsThePanelAndThePanelKeepsItsInputFromTheMenu() {
        try (var host = Worlds.start(run)) {
            var player = Worlds.wearer(host, "Steve");
            var screen = inventory(player);
            var panel = LogisticsPanel.exclusions(screen).getFirst();
            // A click, a release and a scroll on the panel's corner are all taken by the panel.
            assertTrue(ClientSide.click(panel.x() + 2, panel.y() + 2, GLFW.GLFW_MOUSE_BUTTON_LEFT));
            assertTrue(ClientSide.release(panel.x() + 2, panel.y() + 2, GLFW.GLFW_MOUSE_BUTTON_LEFT));
            assertTrue(ClientSide.scroll(panel.x() + 2, panel.y() + 2, 1));
            // A click inside the menu is not taken, so the panel does not swallow the menu's
            // input.
            assertFalse(ClientSide.click(screen.getGuiLeft() + 20, screen.getGuiTop() + 20, GLFW.GLFW_MOUSE_BUTTON_LEFT));

            // Tab folds the panel: it stays on screen but shows no cells, and its only rectangle
            // is a tab smaller than the panel in both width and height.
            assertTrue(ClientSide.key(GLFW.GLFW_KEY_TAB));
            assertTrue(LogisticsPanel.panelOnScreen());
            assertTrue(LogisticsPanel.visibleCells(screen).isEmpty());
            var tab = LogisticsPanel.exclusions(screen).getFirst();
            assertTrue(tab.width() < panel.width() && tab.height() < panel.height());

            // A second Tab unfolds it and brings back all nine cells.
            assertTrue(ClientSide.key(GLFW.GLFW_KEY_TAB));
            assertEquals(9, LogisticsPanel.visibleCells(screen).size());
            // Folded again, a click on the tab unfolds it too.
            ClientSide.key(GLFW.GLFW_KEY_TAB);
            // Folded again by Tab, the panel unfolds when its tab is clicked 2 pixels in from its
            // corner.
            assertTrue(ClientSide.click(tab.x() + 2, tab.y() + 2, GLFW.GLFW_MOUSE_BUTTON_LEFT));
            assertEquals(9, LogisticsPanel.visibleCells(screen).size());
        }
    }
}
