/*
 * A client-side state machine for the cache panel, kept in static fields because only one
 * container screen is tracked at a time. Each client tick compares the current screen with the
 * tracked one. A new supported screen ends the old window and begins one with a fresh UUID, while
 * a vanished or replaced menu just ends it, flushing dirty drafts and the typed address. While the
 * screen is shown, the tick sends Open whenever the requested first slot or the column count has
 * changed, plus at most one Settings packet. Snapshots replace the drawn view and reconcile
 * drafts; actions, settings and fills each block further sends of their kind until answered or
 * TIMEOUT ticks pass.
 */
package dev.dalreto.feedmepackages.client;

import com.mojang.blaze3d.platform.InputConstants;

import dev.dalreto.feedmepackages.FeedMePackages;
import dev.dalreto.feedmepackages.compat.fluidlogistics.FluidPackages;
import dev.dalreto.feedmepackages.compat.maid.MaidMenus;
import dev.dalreto.feedmepackages.consumption.CraftingService;
import dev.dalreto.feedmepackages.domain.CacheViewport;
import dev.dalreto.feedmepackages.domain.CellSettings;
import dev.dalreto.feedmepackages.domain.FluidCellControls;
import dev.dalreto.feedmepackages.domain.ReturnAddress;
import dev.dalreto.feedmepackages.fluid.FluidVariantKey;
import dev.dalreto.feedmepackages.interaction.CacheActions;
import dev.dalreto.feedmepackages.item.ItemVariantKey;
import dev.dalreto.feedmepackages.network.PanelPackets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.fluids.FluidUtil;
import net.neoforged.neoforge.network.PacketDistributor;

import org.lwjgl.glfw.GLFW;

/**
 * The cells of the accessed cache, drawn beside the player's inventory, crafting table or maid
 * menu. The server decides what is shown: the panel opens a window for the container screen and
 * draws the snapshots it gets back. Left click takes or deposits, right click opens a cell's
 * control box, the template key sets a filter, Tab folds the panel.
 */
public final class LogisticsPanel {
    private LogisticsPanel() {}

    /**
     * Tested by overlay() in insertion order; register adds the recipe viewer entry with
     * putIfAbsent, so an earlier recipeOverlay call with the same id keeps its own test.
     */
    private static final Map<String, Predicate<Screen>> OVERLAYS = new LinkedHashMap<>();
    /** Control box edits by cache slot, kept until the server has them. */
    private static final Map<Integer, CellControlDraft> DRAFTS = new LinkedHashMap<>();
    /**
     * Decoded templates keyed by "fluid:" or "item:" plus the encoded string; emptied when it
     * passes 512 entries and on logout.
     */
    private static final Map<String, TemplateBrowsers.Template> TEMPLATES = new HashMap<>();
    /**
     * Outlives the window: it tracks the final settings of closed windows until their receipts
     * arrive, and report reads it every tick.
     */
    private static final ClosingSettings CLOSING = new ClosingSettings();
    /** Closed windows whose final settings still await a receipt. */
    private static final List<UUID> CLOSED = new ArrayList<>();
    /** Ticks before an unanswered action, settings packet or fill stops blocking the next one. */
    private static final int TIMEOUT = 100;
    /** Fluid is placed only into the 36 main inventory slots. */
    private static final int MAIN_INVENTORY = 36;

    /**
     * The container screen the current window belongs to; null means no window is open.
     */
    private static AbstractContainerScreen<?> screen;
    /**
     * window names this client's view and is new per screen; session comes from snapshots and must
     * match on every action, settings and release packet.
     */
    private static UUID window, session;
    /**
     * Null until the server answers Open, and while null all input and drawing return early.
     */
    private static PanelPackets.Snapshot snapshot;
    private static boolean creative, folded;
    /**
     * tick counts client ticks and times every timeout; sequence is the last number handed out by
     * next().
     */
    private static int tick, sequence;
    /**
     * requestedFirst is where the user scrolled, sentFirst what Open last carried (-1 forces a
     * first Open), and sentColumns the column count sent with it.
     */
    private static int requestedFirst, sentFirst, sentColumns;
    /**
     * Sequence of the unanswered Act, or 0 when none is in flight; actionTick is when it was sent.
     */
    private static int action, actionTick;
    /**
     * Sequence, cache slot and send tick of the Settings packet in flight; prune keeps the draft
     * for settingsSlot until it is answered.
     */
    private static int settings, settingsSlot, settingsTick;
    private static boolean filling;
    private static int fillTick;
    /**
     * box is the cache slot whose control box is open, or -1; dragField is 2 for the lower thumb,
     * 3 for the upper thumb and -1 when no drag is in progress; dragStart is the thumb's value at
     * the press.
     */
    private static int box = -1, dragField = -1, dragStart;
    /**
     * Mouse x at the start of a thumb drag; the new value comes from the horizontal distance moved
     * since then.
     */
    private static double dragX;
    /**
     * pressConsumed records that the panel cancelled the last press, so its release and drags are
     * cancelled too.
     */
    private static boolean scrolling, pressConsumed, editing;
    /**
     * Text typed while editing, which goes to the server only on commit.
     */
    private static String address = "";
    /**
     * First half of a surrogate pair waiting for its second half; 0 when none.
     */
    private static char highSurrogate;
    /**
     * Template picked up by the template key, drawn at the cursor until it is dropped on a cell or
     * cleared.
     */
    private static TemplateBrowsers.Template armed = TemplateBrowsers.Template.EMPTY;

    public static void register() {
        // Matching the class by name needs no reference to the recipe viewer's classes, so the
        // test works whether it is installed or not.
        OVERLAYS.putIfAbsent("jei", candidate -> candidate != null
                && candidate.getClass().getName().equals("mezz.jei.gui.recipes.RecipesGui"));
        PanelPackets.receiveSnapshots(LogisticsPanel::accept);
        PanelPackets.receiveResults(LogisticsPanel::result);
        PanelPackets.receiveReceipts(CLOSING::accept);
        // A fill answer for an earlier window leaves the current fill blocked.
        PanelPackets.receiveFills(fill -> { if (fill.window().equals(window)) filling = false; });
        PanelPackets.receiveCursor(cursor -> {
            var player = Minecraft.getInstance().player;
            // In creative the client owns the cursor, so the server tells it what an action left there.
            if (player != null && cursor.session().equals(session)) player.containerMenu.setCarried(cursor.stack());
        });
        NeoForge.EVENT_BUS.addListener(ClientTickEvent.Post.class, LogisticsPanel::tick);
        // On logout the window is dropped without sending Close or final settings, since the
        // connection is going away.
        NeoForge.EVENT_BUS.addListener(ClientPlayerNetworkEvent.LoggingOut.class, event -> {
            reset();
            CLOSING.clear();
            CLOSED.clear();
            TEMPLATES.clear();
        });
        NeoForge.EVENT_BUS.addListener(ScreenEvent.Render.Post.class, LogisticsPanel::render);
        NeoForge.EVENT_BUS.addListener(ScreenEvent.MouseButtonPressed.Pre.class, LogisticsPanel::pressed);
        NeoForge.EVENT_BUS.addListener(ScreenEvent.MouseButtonReleased.Pre.class, LogisticsPanel::released);
        NeoForge.EVENT_BUS.addListener(ScreenEvent.MouseDragged.Pre.class, LogisticsPanel::dragged);
        NeoForge.EVENT_BUS.addListener(ScreenEvent.MouseScrolled.Pre.class, LogisticsPanel::scrolled);
        NeoForge.EVENT_BUS.addListener(ScreenEvent.KeyPressed.Pre.class, LogisticsPanel::keyPressed);
        NeoForge.EVENT_BUS.addListener(ScreenEvent.CharacterTyped.Pre.class, LogisticsPanel::typed);
    }

    /** Also true while folded, so the fold key can unfold it. */
    public static boolean panelOnScreen() {
        // Identity with the open screen means an overlay covering it hides the panel while the
        // window stays open.
        return screen != null && snapshot != null && Minecraft.getInstance().screen == screen;
    }

    static boolean feedbackVisible(int index) {
        // Indices count only the cells the layout actually shows, which can be fewer than the
        // snapshot holds.
        return !folded && panelOnScreen() && index >= 0
                && index < PanelLayout.visible(snapshot.totalSlots(), snapshot.columnLimit(), snapshot.cells().size());
    }

    /** Sends the unsaved control box edits and the typed address while the menu is still open on the server. */
    public static void beforeContainerClose(AbstractContainerScreen<?> closing) {
        // After a successful end() the screen is null, so a second call for the same screen does
        // nothing.
        if (closing == null || closing != screen) return;
        try {
            end();
        } catch (RuntimeException failed) {
            FeedMePackages.LOGGER.warn("FMP panel could not save its settings on close", failed);
            // If saving throws part way through, reset still clears the window so the next tick
            // does not resend.
            reset();
        }
    }

    public static boolean recipeReady() {
        var mc = Minecraft.getInstance();
        // The menu identity check keeps a fill from reaching a menu the window was not opened for;
        // an overlay such as a recipe viewer may cover the screen.
        return screen != null && session != null && !filling && mc.player != null
                && screen.getMenu() == mc.player.containerMenu && (mc.screen == screen || overlay(mc.screen));
    }

    public static boolean fillRecipe(ResourceLocation recipe, boolean maximum) {
        if (!recipeReady()) return false;
        send(new PanelPackets.Fill(window, recipe, maximum));
        // filling blocks further fills until a fill answer for this window arrives or TIMEOUT
        // ticks pass.
        filling = true;
        fillTick = tick;
        return true;
    }

    /** A recipe viewer screen that covers the container screen without closing it keeps the window. */
    public static void recipeOverlay(String id, Predicate<Screen> isOverlay) {
        OVERLAYS.put(id, isOverlay);
    }

    public static List<PanelLayout.Rect> exclusions(Screen shown) {
        // Returns the areas the panel covers on the shown screen, plus the control box while it is
        // open, and nothing for any other screen.
        if (shown == null || shown != screen || !panelOnScreen()) return List.of();
        var layout = layout();
        var control = control(layout);
        return control == null ? List.of(layout.panel) : List.of(layout.panel, control);
    }

    public static List<PanelLayout.CellBox> visibleCells(Screen shown) {
        if (shown == null || shown != screen || !panelOnScreen()) return List.of();
        return layout().cells;
    }

    /** Asks the server to make the template the filter of a cell of the current snapshot. */
    public static boolean setTemplate(int slot, TemplateBrowsers.Template template) {
        var player = Minecraft.getInstance().player;
        // Refused when the slot is not in the current snapshot or the cursor holds a stack,
        // because a held stack would be sent along with the action.
        if (template == null || template.isEmpty() || player == null || view(slot) == null
                || !player.containerMenu.getCarried().isEmpty()) return false;
        String encoded;
        try {
            encoded = template.encoded(player.registryAccess());
        } catch (IllegalArgumentException unencodable) {
            return false;
        }
        // Fluid templates use the fluid ghost action; the two numbers are unused here and sent as
        // zero.
        return act(template.fluid().isEmpty() ? CacheActions.Action.SET_GHOST : CacheActions.Action.SET_FLUID_GHOST,
                slot, encoded, 0, 0);
    }

    // Window lifecycle.

    private static boolean shows(AbstractContainerScreen<?> candidate) {
        var menu = candidate.getMenu();
        // The creative inventory always gets the panel; other screens get it only for crafting or
        // maid menus.
        return candidate instanceof CreativeModeInventoryScreen || CraftingService.supported(menu) || MaidMenus.supports(menu);
    }

    private static boolean overlay(Screen candidate) {
        if (candidate == null) return false;
        for (var test : OVERLAYS.values()) {
            try {
                if (test.test(candidate)) return true;
            } catch (RuntimeException broken) {
                // A broken test only means this screen is not an overlay.
            }
        }
        return false;
    }

    private static void begin(AbstractContainerScreen<?> opened) {
        screen = opened;
        // A random id per screen lets the window checks in accept, result and the fill receiver
        // drop late answers meant for an earlier screen.
        window = UUID.randomUUID();
        // The creative inventory keeps its cursor on the client.
        creative = opened instanceof CreativeModeInventoryScreen;
        requestedFirst = 0;
        // -1 differs from requestedFirst, so the next tick sends the first Open.
        sentFirst = -1;
    }

    /** Saves what is unsent and closes the window on the server. */
    private static void end() {
        if (window != null) {
            // The address goes first, while window and session are still set.
            commitAddress();
            for (var draft : DRAFTS.values()) {
                if (!draft.dirty()) continue;
                var context = draft.context();
                // Each dirty draft gets a fresh sequence and carries the filter and revision it
                // was edited against.
                var request = new PanelPackets.FinalSettings(new PanelPackets.Settings(window, context.session(), next(),
                        context.slot(), context.filter(), context.filterRevision(), draft.value()));
                // ClosingSettings tracks one request per window; a second edited cell is still sent.
                if (CLOSING.begin(request, tick)) CLOSED.add(window);
                send(request);
            }
            // Close follows the final settings so they arrive first.
            send(new PanelPackets.Close(window));
        }
        // Reset runs even without a window, clearing anything half begun.
        reset();
    }

    private static void reset() {
        screen = null;
        window = session = null;
        snapshot = null;
        DRAFTS.clear();
        box = dragField = -1;
        action = settings = 0;
        filling = scrolling = pressConsumed = editing = false;
        address = "";
        armed = TemplateBrowsers.Template.EMPTY;
        CellFeedback.clear();
    }

    private static void tick(ClientTickEvent.Post event) {
        tick++;
        CLOSING.tick(tick);
        // report runs every tick, screen or not, so the outcome of a closed screen's settings
        // still reaches the player.
        report();
        var mc = Minecraft.getInstance();
        if (mc.player == null) return;
        var current = mc.screen;
        // Switching straight to another supported screen ends the old window first, so its drafts
        // go out under the old window id.
        if (current != screen && current instanceof AbstractContainerScreen<?> container && shows(container)) {
            end();
            begin(container);
        } else if (screen != null && (current != screen && !overlay(current) || screen.getMenu() != mc.player.containerMenu)) {
            // Closed without onClose, for example by the server.
            end();
        }
        // Everything below needs the panel's screen actually shown; under an overlay nothing is
        // sent, but the window stays.
        if (screen == null || current != screen) return;
        // An action sent at tick 200 blocks until tick 300 and is cleared at tick 301 if no answer
        // came.
        if (action != 0 && tick - actionTick > TIMEOUT) action = 0;
        if (filling && tick - fillTick > TIMEOUT) filling = false;
        // The column count follows the screen's left edge, so resizing the window changes it and
        // triggers a new Open.
        int columns = PanelLayout.columnsFor(MaidPanelAnchor.left(screen));
        if (requestedFirst != sentFirst || columns != sentColumns) {
            // The first slot is never sent negative.
            send(new PanelPackets.Open(window, Math.max(0, requestedFirst), columns));
            sentFirst = requestedFirst;
            sentColumns = columns;
        }
        sendSettings();
    }

    /** Tells the player when the settings of a closed screen were refused or never confirmed. */
    private static void report() {
        // An explicit iterator allows removing entries while walking the list.
        for (Iterator<UUID> it = CLOSED.iterator(); it.hasNext(); ) {
            var submission = CLOSING.get(it.next());
            // A missing entry or an applied one needs no message.
            if (submission == null || submission.state() == ClosingSettings.State.APPLIED) {
                it.remove();
            } else if (submission.state() != ClosingSettings.State.PENDING) {
                // The state's name in lower case ends the message key; PENDING entries stay for a
                // later tick.
                message("message.create_feed_me_packages.panel.settings_" + submission.state().name().toLowerCase(Locale.ROOT));
                it.remove();
            }
        }
    }

    /** One settings packet in flight at a time, because the snapshot acknowledges only the latest. */
    private static void sendSettings() {
        // On timeout every draft learns which sequence failed, and the block is lifted for the
        // next draft.
        if (settings != 0 && tick - settingsTick > TIMEOUT) {
            for (var draft : DRAFTS.values()) draft.timedOut(settings);
            settings = 0;
        }
        // Nothing goes out before a snapshot has supplied a session.
        if (settings != 0 || session == null) return;
        // Drafts are tried in the order their slots were first added to the map.
        for (var draft : DRAFTS.values()) {
            if (!draft.ready(tick)) continue;
            var context = draft.context();
            int sent = next();
            send(new PanelPackets.Settings(window, context.session(), sent, context.slot(), context.filter(),
                    context.filterRevision(), draft.value()));
            // The packet carries the whole settings, so both groups are in flight.
            draft.sentAll(sent);
            settings = sent;
            settingsSlot = context.slot();
            settingsTick = tick;
            // Only one draft is sent per round trip; the others wait for the acknowledgement or
            // the timeout.
            return;
        }
    }

    // Server answers.

    private static void accept(PanelPackets.Snapshot next) {
        // Snapshots for an earlier window are ignored.
        if (window == null || !window.equals(next.window())) return;
        // Feedback compares the old snapshot, which is null at first, with the new one before it
        // is replaced.
        CellFeedback.accept(snapshot, next, Util.getMillis());
        if (!Objects.equals(session, next.session())) {
            // Another session shows other cells, so nothing edited or in flight still applies.
            DRAFTS.clear();
            box = dragField = -1;
            action = settings = 0;
        }
        snapshot = next;
        session = next.session();
        // The server clamps the first slot; adopt it unless a newer scroll is waiting to go out.
        if (requestedFirst == sentFirst) requestedFirst = sentFirst = next.firstSlot();
        // The in-flight packet is cleared only when the snapshot acknowledges exactly its
        // sequence.
        if (settings != 0 && next.acknowledged() == settings) settings = 0;
        for (var it = DRAFTS.entrySet().iterator(); it.hasNext(); ) {
            var draft = it.next().getValue();
            var context = draft.context();
            var cell = view(context.slot());
            if (cell != null && (!cell.template().equals(context.filter()) || cell.filterRevision() != context.filterRevision())) {
                // The cell now holds another filter; its edits would be refused as stale.
                it.remove();
                continue;
            }
            // A draft whose slot scrolled out of view keeps its own value as the base.
            draft.snapshot(cell == null ? draft.value() : cell.settings(), next.acknowledged(), next.accepted());
        }
        // The box closes when its draft was dropped or its cell is no longer laid out.
        if (box >= 0 && (!DRAFTS.containsKey(box) || layout().cell(box) == null)) closeBox();
        prune();
    }

    /** Drafts with nothing left to send are dropped, except the one in the open box. */
    private static void prune() {
        // The open box's draft stays so editing can continue, and the in-flight draft stays until
        // its acknowledgement is handled.
        DRAFTS.entrySet().removeIf(entry -> entry.getKey() != box && !entry.getValue().dirty()
                && !(settings != 0 && settingsSlot == entry.getKey()));
    }

    private static void result(PanelPackets.ActionResult answer) {
        // Answers to older actions or other windows are ignored; clearing action lets the next one
        // go.
        if (!answer.window().equals(window) || answer.sequence() != action) return;
        action = 0;
        var result = answer.result();
        // OK and STALE stay silent; any other result shows a message keyed by its lower-case name.
        if (result != CacheActions.Result.OK && result != CacheActions.Result.STALE) {
            message("message.create_feed_me_packages.panel." + result.name().toLowerCase(Locale.ROOT));
        }
    }

    // Input.

    private static boolean active(Screen shown) {
        return shown != null && shown == screen && snapshot != null;
    }

    private static void pressed(ScreenEvent.MouseButtonPressed.Pre event) {
        // Cleared on every press so a release that follows an unconsumed press reaches the menu.
        pressConsumed = false;
        if (!active(event.getScreen())) return;
        double x = event.getMouseX(), y = event.getMouseY();
        int button = event.getButton();
        var layout = layout();
        // The template key is checked first when it is bound to a mouse button, before the box or
        // panel can take the press.
        if (ClientBootstrap.SELECT_TEMPLATE.isActiveAndMatches(InputConstants.Type.MOUSE.getOrCreate(button))
                && select(layout, x, y)) {
            consume(event);
            return;
        }
        // Recorded before closeBox so a right click on the open cell closes its box without
        // reopening it.
        int opened = box;
        var control = control(layout);
        if (control != null && control.contains(x, y)) {
            // Only the left button acts inside the box, but any button pressed there is consumed.
            if (button == GLFW.GLFW_MOUSE_BUTTON_LEFT) pressBox(control, x, y);
            consume(event);
            return;
        }
        // Any press outside the box closes it, which also queues its edits to be sent.
        closeBox();
        if (editing && (layout.address == null || !layout.address.contains(x, y))) commitAddress();
        // While fluid is held, cells cannot be used; a press that holdPressed does not take passes
        // on to the menu.
        if (holding()) {
            if (holdPressed(layout, x, y, button)) consume(event);
            return;
        }
        if (!layout.panel.contains(x, y)) return;
        consume(event);
        // A press on the folded panel only unfolds it.
        if (layout.folded) {
            folded = false;
            return;
        }
        if (layout.address.contains(x, y)) {
            if (!editing) {
                editing = true;
                // Editing starts from the server's address, not from leftover text.
                address = snapshot.address();
            }
            return;
        }
        if (layout.pickup != null && layout.pickup.contains(x, y)) {
            // Sends 0 while the snapshot reports pickup on and 1 while it is off.
            act(CacheActions.Action.MAID_PICKUP, 0, "", snapshot.maidPickup() ? 0 : 1, 0);
            return;
        }
        if (layout.scrollbar != null && layout.scrollbar.contains(x, y)) {
            // The scrollbar jumps to the pressed position, and dragging continues from there.
            scrolling = true;
            requestedFirst = layout.firstAt(y);
            return;
        }
        var cell = layout.cellAt(x, y);
        // Gaps between cells still consume the press.
        if (cell == null) return;
        var view = view(cell.slot());
        if (button == GLFW.GLFW_MOUSE_BUTTON_RIGHT) {
            // A second right click on the same cell only closes its box.
            if (cell.slot() != opened) openBox(cell.slot(), view);
        } else if (button == GLFW.GLFW_MOUSE_BUTTON_LEFT) {
            click(cell.slot(), view);
        }
    }

    private static void consume(ScreenEvent.MouseButtonPressed.Pre event) {
        event.setCanceled(true);
        pressConsumed = true;
    }

    /** Only a press the panel took has its release and drags hidden, so the menu's own drags finish. */
    private static void released(ScreenEvent.MouseButtonReleased.Pre event) {
        if (!pressConsumed) return;
        // Scrolling and thumb drags end with the release of the press that started them.
        pressConsumed = scrolling = false;
        dragField = -1;
        event.setCanceled(true);
    }

    private static void dragged(ScreenEvent.MouseDragged.Pre event) {
        // Drags are cancelled only for presses the panel consumed, so menu drags that started
        // elsewhere finish normally.
        if (!pressConsumed || !active(event.getScreen())) return;
        event.setCanceled(true);
        if (scrolling) {
            var layout = layout();
            if (layout.scrollbar != null) requestedFirst = layout.firstAt(event.getMouseY());
        } else if (dragField >= 0) {
            var cell = view(box);
            if (cell == null) return;
            // Horizontal distance since the press; the value is derived from dragStart plus this
            // distance.
            double delta = event.getMouseX() - dragX;
            // Fluid values are snapped to whole buckets, item values are stepped by stack size.
            int value = cell.fluid()
                    ? bucket(CellControlGeometry.draggedValue(dragStart, delta, cell.capacity()), cell.capacity())
                    : CellControlGeometry.draggedValue(dragStart, delta, cell.capacity(), unit(cell));
            edit(dragField, value);
        }
    }

    private static void scrolled(ScreenEvent.MouseScrolled.Pre event) {
        if (!active(event.getScreen()) || event.getScrollDeltaY() == 0) return;
        double x = event.getMouseX(), y = event.getMouseY();
        int direction = event.getScrollDeltaY() > 0 ? 1 : -1;
        var layout = layout();
        var control = control(layout);
        if (control != null && control.contains(x, y)) {
            // Fields 0 to 3 are batch, return batch, lower and upper, matching wheel's switch.
            for (int field = 0; field < 4; field++) {
                if (CellControlGeometry.field(control, field).contains(x, y)) wheel(field, direction);
            }
            event.setCanceled(true);
        } else if (layout.panel.contains(x, y)) {
            // A folded panel still swallows the wheel so the screen underneath does not scroll.
            if (!layout.folded) {
                // Wheel up shows earlier rows; steps build on the last request so fast scrolling adds up.
                requestedFirst = CacheViewport.first(snapshot.totalSlots(),
                        Math.max(0, requestedFirst) - direction * layout.columns, snapshot.columnLimit());
            }
            event.setCanceled(true);
        }
    }

    private static void keyPressed(ScreenEvent.KeyPressed.Pre event) {
        if (!active(event.getScreen())) return;
        var key = InputConstants.getKey(event.getKeyCode(), event.getScanCode());
        // The fold key works even while typing and saves the address first.
        if (ClientBootstrap.PANEL_FOLD.isActiveAndMatches(key)) {
            commitAddress();
            closeBox();
            folded = !folded;
            event.setCanceled(true);
            return;
        }
        if (editing) {
            switch (event.getKeyCode()) {
                case GLFW.GLFW_KEY_BACKSPACE -> {
                    // Removing a whole code point deletes a surrogate pair in one step.
                    if (!address.isEmpty()) address = address.substring(0, address.offsetByCodePoints(address.length(), -1));
                }
                case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> commitAddress();
                // Escape still closes the screen, which saves the address first.
                case GLFW.GLFW_KEY_ESCAPE -> { return; }
                default -> { }
            }
            // Typing must not reach the menu, where E closes it and digits swap hotbar slots.
            event.setCanceled(true);
            return;
        }
        // A keyboard-bound template key uses the cursor position that TemplateBrowsers reports.
        if (ClientBootstrap.SELECT_TEMPLATE.isActiveAndMatches(key)
                && select(layout(), TemplateBrowsers.cursorX(), TemplateBrowsers.cursorY())) {
            event.setCanceled(true);
        }
    }

    private static void typed(ScreenEvent.CharacterTyped.Pre event) {
        if (!editing || !active(event.getScreen())) return;
        char typed = event.getCodePoint();
        event.setCanceled(true);
        // Characters outside the basic plane arrive as two halves; appendInput drops lone halves.
        if (Character.isHighSurrogate(typed)) {
            highSurrogate = typed;
            return;
        }
        // A low half with no stored high half is passed on alone.
        String text = Character.isLowSurrogate(typed) && highSurrogate != 0 ? "" + highSurrogate + typed : String.valueOf(typed);
        highSurrogate = 0;
        address = ReturnAddress.appendInput(address, text);
    }

    /**
     * The template key takes the material under the mouse into hand, and over a cell makes the
     * template in hand its filter. Returns whether the key was used.
     */
    private static boolean select(PanelLayout layout, double x, double y) {
        var cell = layout.cellAt(x, y);
        if (cell != null) {
            // The armed template is cleared only when the request went out, so a refused one can
            // be tried again.
            if (!armed.isEmpty() && setTemplate(cell.slot(), armed)) armed = TemplateBrowsers.Template.EMPTY;
            return true;
        }
        var control = control(layout);
        // A press on the panel or box that is not on a cell is still used, so the key does nothing
        // behind it.
        if (layout.panel.contains(x, y) || control != null && control.contains(x, y)) return true;
        var hovered = TemplateBrowsers.hovered(screen);
        // Material hovered in the menu or a browser becomes armed.
        if (!hovered.isEmpty()) {
            armed = hovered;
            return true;
        }
        if (armed.isEmpty()) return false;
        // With nothing hovered, the key disarms; when nothing was armed, it reports the key as
        // unused.
        armed = TemplateBrowsers.Template.EMPTY;
        return true;
    }

    /** Left click: take with an empty cursor, deposit or fill with a carried stack; shift clears an empty filter. */
    private static void click(int slot, PanelPackets.CellView cell) {
        // The player is present because click runs only from a press on the shown panel.
        var carried = Minecraft.getInstance().player.containerMenu.getCarried();
        boolean shift = Screen.hasShiftDown();
        if (carried.isEmpty()) {
            // An unfiltered empty cell does nothing for an empty cursor.
            if (cell.template().isEmpty()) return;
            if (cell.amount() == 0) {
                if (shift) act(CacheActions.Action.CLEAR_FILTER, slot, "", 0, 0);
            } else if (cell.fluid()) {
                // The fluid is held until it is placed into a container in the inventory.
                act(CacheActions.Action.TAKE_FLUID, slot, "", shift ? FluidCellControls.GROUP : FluidCellControls.BUCKET, 0);
            } else {
                // Items are taken one stack of the cell's item at a time.
                act(CacheActions.Action.TAKE, slot, "", unit(cell), 0);
            }
        } else if (cell.fluid() || cell.template().isEmpty() && containsFluid(carried)) {
            act(containsFluid(carried) ? CacheActions.Action.DEPOSIT_FLUID : CacheActions.Action.FILL_FLUID, slot, "", 0, 0);
        } else {
            // Anything else is deposited as an item.
            act(CacheActions.Action.DEPOSIT, slot, "", 0, 0);
        }
    }

    private static boolean containsFluid(ItemStack stack) {
        try {
            // A one-item copy makes the stack size irrelevant and leaves the carried stack
            // untouched.
            return FluidUtil.getFluidHandler(stack.copyWithCount(1)).map(handler -> {
                for (int tank = 0; tank < handler.getTanks(); tank++) if (!handler.getFluidInTank(tank).isEmpty()) return true;
                return false;
            }).orElse(false);
        } catch (RuntimeException | LinkageError broken) {
            // A container whose capability fails is treated as an item.
            return false;
        }
    }

    private static boolean holding() {
        // A hold counts only with a nonzero sequence and a real cache slot.
        return snapshot != null && snapshot.hold().sequence() != 0 && snapshot.hold().slot() >= 0;
    }

    /**
     * While fluid is held, a left click on a main inventory slot fills its container; a right
     * click, or any click on the panel, lets go of the fluid.
     */
    private static boolean holdPressed(PanelLayout layout, double x, double y, int button) {
        var hold = snapshot.hold();
        var player = Minecraft.getInstance().player;
        var slot = screen.getSlotUnderMouse();
        // Only the 36 main player inventory slots that hold an item qualify; armor, offhand and
        // other containers pass.
        if (button == GLFW.GLFW_MOUSE_BUTTON_LEFT && slot != null && slot.container == player.getInventory()
                && slot.getContainerSlot() >= 0 && slot.getContainerSlot() < MAIN_INVENTORY && slot.hasItem()) {
            try {
                act(CacheActions.Action.PLACE_FLUID, hold.slot(),
                        ItemVariantKey.of(slot.getItem(), player.registryAccess()).encoded(), slot.getContainerSlot(), hold.sequence());
            } catch (IllegalArgumentException unencodable) {
                // An item the server could not name cannot be filled either.
            }
            // True even when encoding failed, so the click never reaches the menu.
            return true;
        }
        // A left click outside the panel on anything else passes through, and the fluid stays
        // held.
        if (button != GLFW.GLFW_MOUSE_BUTTON_RIGHT && !layout.panel.contains(x, y)) return false;
        // Release is sent directly and neither waits for nor blocks a pending action.
        send(new PanelPackets.Release(session, hold.sequence()));
        return true;
    }

    private static boolean act(CacheActions.Action kind, int slot, String template, int first, int second) {
        var player = Minecraft.getInstance().player;
        // One action at a time: the next one must see the cursor the last one left.
        if (player == null || window == null || session == null || action != 0) return false;
        int sent = next();
        send(new PanelPackets.Act(window, sent, new CacheActions.Intent(kind, slot, template, first, second, session),
                player.containerMenu.getCarried(), creative));
        action = sent;
        actionTick = tick;
        return true;
    }

    // Control box.

    private static void openBox(int slot, PanelPackets.CellView cell) {
        if (cell == null || cell.template().isEmpty()) return;
        // computeIfAbsent keeps an existing draft, so reopening a box keeps its unsent edits.
        DRAFTS.computeIfAbsent(slot, ignored -> new CellControlDraft(
                new CellControlDraft.Context(session, slot, cell.template(), cell.filterRevision()), cell.settings()));
        box = slot;
    }

    /** A closed box sends its edits at once instead of waiting for the pause. */
    private static void closeBox() {
        if (box < 0) return;
        var draft = DRAFTS.get(box);
        if (draft != null && draft.dirty()) draft.immediate();
        box = dragField = -1;
        prune();
    }

    private static PanelLayout.Rect control(PanelLayout layout) {
        if (box < 0 || layout.folded) return null;
        var cell = layout.cell(box);
        // The box is placed from the cell's bounds and the screen size.
        return cell == null ? null : PanelLayout.control(cell.bounds(), screen.width, screen.height);
    }

    /** A thumb starts a drag; the parcel slot resets the cell's pending request. */
    private static void pressBox(PanelLayout.Rect control, double x, double y) {
        var cell = view(box);
        var draft = DRAFTS.get(box);
        if (cell == null || draft == null) return;
        var value = draft.value();
        int capacity = cell.capacity();
        // An unset lower bound is drawn at 0 and an unset upper bound at capacity.
        int lower = Math.max(0, value.lower()), upper = value.upper() < 0 ? capacity : value.upper();
        // Upper thumb above the track, lower thumb below it, each 5 px with a pixel of slack.
        if (near(CellControlGeometry.thumb(control, upper, capacity), control.y() + 35, x, y)) {
            dragField = 3;
            // Dragging starts from the thumb's current value.
            dragStart = upper;
        } else if (near(CellControlGeometry.thumb(control, lower, capacity), control.y() + 43, x, y)) {
            dragField = 2;
            dragStart = lower;
        } else if (CellControlGeometry.field(control, 4).contains(x, y)) {
            act(CacheActions.Action.RESET_REQUEST, box, "", 0, 0);
            return;
        } else {
            return;
        }
        dragX = x;
    }

    private static boolean near(int centerX, int centerY, double x, double y) {
        // Within 3 pixels on each axis, a 7 by 7 target.
        return Math.abs(x - centerX) <= 3 && Math.abs(y - centerY) <= 3;
    }

    /**
     * Batches step by stacks (single items with shift), thresholds by stacks with upper going past
     * capacity to unlimited; fluids always step by buckets.
     */
    private static void wheel(int field, int direction) {
        var cell = view(box);
        var draft = DRAFTS.get(box);
        if (cell == null || draft == null) return;
        var value = draft.value();
        int unit = unit(cell);
        // Shift steps by single items, and only for item cells.
        int step = !cell.fluid() && Screen.hasShiftDown() ? 1 : unit;
        // Fluid capacity is rounded down to whole buckets: if a bucket were 1000, a capacity of
        // 2500 would give 2000.
        int capacity = Math.max(0, cell.fluid() ? cell.capacity() / unit * unit : cell.capacity());
        int requested = switch (field) {
            case 0 -> CellControlDraft.wheel(value.batch(), direction, step, 1, batchLimit(cell), false);
            case 1 -> CellControlDraft.wheel(value.returnBatch(), direction, step, 1, batchLimit(cell), false);
            // Unset counts as zero, so one step up from unset reaches the first stack.
            case 2 -> CellControlDraft.wheel(Math.max(0, value.lower()), direction, step, 0, capacity, false);
            // The final true lets the upper bound step past capacity to unlimited.
            default -> CellControlDraft.wheel(value.upper(), direction, step, 0, capacity, true);
        };
        edit(field, requested);
    }

    private static void edit(int field, int requested) {
        var cell = view(box);
        var draft = DRAFTS.get(box);
        if (cell == null || draft == null) return;
        CellSettings next = CellControlDraft.adjust(draft.value(), field, requested, Math.max(0, cell.capacity()), unit(cell));
        // Unchanged values leave the draft and its timer alone.
        if (!next.equals(draft.value())) draft.changed(next, tick);
    }

    /** Fluid thresholds are whole buckets. */
    private static int bucket(int value, int capacity) {
        // If a bucket were 1000, 2600 rounds to 3000, then is capped at the capacity floored to
        // buckets, for example 2000 for a capacity of 2500.
        int buckets = Math.round(value / (float) FluidCellControls.BUCKET) * FluidCellControls.BUCKET;
        return Math.min(buckets, capacity / FluidCellControls.BUCKET * FluidCellControls.BUCKET);
    }

    /** Item cells count in stacks and fluid cells in buckets. */
    private static int unit(PanelPackets.CellView cell) {
        // At least 1, so an item reporting a zero stack size still steps.
        return cell.fluid() ? FluidCellControls.BUCKET : Math.max(1, template(cell).item().getMaxStackSize());
    }

    private static int batchLimit(PanelPackets.CellView cell) {
        // Items batch up to nine stacks, 576 for an item stacking to 64; fluids follow the package
        // capacity.
        return cell.fluid() ? FluidCellControls.maximum(FluidPackages.capacity()) : 9 * unit(cell);
    }

    private static void commitAddress() {
        if (!editing) return;
        editing = false;
        highSurrogate = 0;
        // Only a changed, valid address is sent; editing ends either way, so invalid text is
        // dropped.
        if (snapshot != null && session != null && !address.equals(snapshot.address()) && ReturnAddress.valid(address)) {
            send(new PanelPackets.Address(window, session, address));
        }
    }

    // Drawing.

    private static void render(ScreenEvent.Render.Post event) {
        if (!active(event.getScreen())) return;
        var g = event.getGuiGraphics();
        var font = Minecraft.getInstance().font;
        int mouseX = event.getMouseX(), mouseY = event.getMouseY();
        var layout = layout();
        var panel = layout.panel;
        frame(g, panel);
        if (layout.folded) {
            // A folded panel shows only the arrow.
            g.drawString(font, "<", panel.x() + 3, panel.y() + 6, 0xFF404040, false);
        } else {
            PanelLayout.CellBox hovered = null;
            for (int i = 0; i < layout.cells.size(); i++) {
                var shown = layout.cells.get(i);
                // The last cell containing the mouse is the hovered one.
                if (shown.bounds().contains(mouseX, mouseY)) hovered = shown;
                cell(g, font, i, shown, shown == hovered);
            }
            if (layout.scrollbar != null) {
                var bar = layout.scrollbar;
                g.fill(bar.x(), bar.y(), bar.x() + bar.width(), bar.y() + bar.height(), 0xFF373737);
                var thumb = layout.thumb();
                g.fill(thumb.x(), thumb.y(), thumb.x() + thumb.width(), thumb.y() + thumb.height(), 0xFFC6C6C6);
            }
            addressField(g, font, layout.address);
            if (layout.pickup != null) pickupSwitch(g, font, layout.pickup);
            var control = control(layout);
            var cell = view(box);
            var draft = DRAFTS.get(box);
            if (control != null && cell != null && draft != null) {
                CellControlArtwork.render(g, control, draft.value(), cell.capacity(), cell.pending(),
                        template(cell).item(), cell.fluid(), batchLimit(cell));
            }
            // The tooltip is suppressed over the box, during a thumb drag, or while a template is
            // armed or fluid is held.
            if (hovered != null && (control == null || !control.contains(mouseX, mouseY)) && dragField < 0
                    && armed.isEmpty() && !holding()) tooltip(g, font, view(hovered.slot()), mouseX, mouseY);
        }
        // What the cursor holds for the panel follows the mouse above everything else.
        g.pose().pushPose();
        // Lifted to z 300 so it draws above the items and labels placed below it.
        g.pose().translate(0, 0, 300);
        if (holding()) {
            var hold = snapshot.hold();
            template(hold.template(), true).render(g, mouseX - 8, mouseY - 8);
            label(g, font, CellControlArtwork.fluidQuantity(hold.amount()), mouseX + 9, mouseY + 1);
        } else if (!armed.isEmpty()) {
            armed.render(g, mouseX - 8, mouseY - 8);
        }
        g.pose().popPose();
    }

    /** A vanilla-style raised frame. */
    private static void frame(GuiGraphics g, PanelLayout.Rect r) {
        int x = r.x(), y = r.y(), right = x + r.width(), bottom = y + r.height();
        g.fill(x, y, right, bottom, 0xFF000000);
        g.fill(x + 1, y + 1, right - 1, bottom - 1, 0xFFC6C6C6);
        g.fill(x + 1, y + 1, right - 1, y + 2, 0xFFFFFFFF);
        g.fill(x + 1, y + 1, x + 2, bottom - 1, 0xFFFFFFFF);
        g.fill(x + 2, bottom - 2, right - 1, bottom - 1, 0xFF555555);
        g.fill(right - 2, y + 2, right - 1, bottom - 1, 0xFF555555);
    }

    private static void cell(GuiGraphics g, Font font, int index, PanelLayout.CellBox shown, boolean hovered) {
        int x = shown.bounds().x(), y = shown.bounds().y();
        var cell = snapshot.cells().get(index);
        // A sunken slot like the menu's own.
        g.fill(x, y, x + 18, y + 18, 0xFF373737);
        g.fill(x + 1, y + 1, x + 18, y + 18, 0xFFFFFFFF);
        // Read-only cells get a reddish tint.
        g.fill(x + 1, y + 1, x + 17, y + 17, cell.readOnly() ? 0xFF8B6B6B : 0xFF8B8B8B);
        template(cell).render(g, x + 1, y + 1);
        g.pose().pushPose();
        // Lifted to z 200 so the ghost and count draw above the item.
        g.pose().translate(0, 0, 200);
        if (cell.amount() == 0 && !cell.template().isEmpty()) {
            // An empty filtered cell shows its filter as a ghost.
            g.fill(x + 1, y + 1, x + 17, y + 17, 0x808B8B8B);
        } else if (cell.amount() > 0) {
            label(g, font, cell.fluid() ? CellControlArtwork.fluidQuantity(cell.amount()) : count(cell.amount()), x + 17, y + 10);
        }
        g.pose().popPose();
        CellFeedback.render(g, index, x, y);
        // The cell whose box is open is outlined in brass, and a hovered cell in white.
        if (shown.slot() == box) CellBorders.outline(g, x, y, PanelLayout.CELL, PalletArtwork.BRASS);
        else if (hovered) CellBorders.outline(g, x, y, PanelLayout.CELL, 0xFFFFFFFF);
    }

    private static void addressField(GuiGraphics g, Font font, PanelLayout.Rect r) {
        g.fill(r.x(), r.y(), r.x() + r.width(), r.y() + r.height(), editing ? 0xFFFFFFFF : 0xFFA0A0A0);
        g.fill(r.x() + 1, r.y() + 1, r.x() + r.width() - 1, r.y() + r.height() - 1, 0xFF000000);
        // The cursor blinks every 6 ticks while typing.
        String text = editing ? address + (tick / 6 % 2 == 0 ? "_" : "") : snapshot.address();
        if (text.isEmpty()) {
            text = font.plainSubstrByWidth(Component.translatable("gui.create_feed_me_packages.panel.return_address").getString(), r.width() - 4);
            g.drawString(font, text, r.x() + 2, r.y() + 2, 0xFF707070, false);
            return;
        }
        // The end of a long address stays visible, where typing happens.
        while (font.width(text) > r.width() - 4) text = text.substring(text.offsetByCodePoints(0, 1));
        g.drawString(font, text, r.x() + 2, r.y() + 2, 0xFFE0E0E0, false);
    }

    /** A check box, filled while the maid's pickups go into her cache, and its label. */
    private static void pickupSwitch(GuiGraphics g, Font font, PanelLayout.Rect r) {
        g.fill(r.x(), r.y() + 1, r.x() + 10, r.y() + 11, 0xFF373737);
        g.fill(r.x() + 1, r.y() + 2, r.x() + 9, r.y() + 10, snapshot.maidPickup() ? 0xFF5EA04A : 0xFF8B8B8B);
        var text = font.plainSubstrByWidth(Component.translatable("gui.create_feed_me_packages.panel.maid_pickup").getString(), r.width() - 13);
        g.drawString(font, text, r.x() + 13, r.y() + 2, 0xFF404040, false);
    }

    private static void tooltip(GuiGraphics g, Font font, PanelPackets.CellView cell, int x, int y) {
        if (cell == null || cell.template().isEmpty()) return;
        var template = template(cell);
        var name = template.fluid().isEmpty() ? template.item().getHoverName() : template.fluid().getHoverName();
        String stock = cell.fluid()
                ? CellControlArtwork.fluidQuantity(cell.amount()) + " / " + CellControlArtwork.fluidQuantity(cell.capacity())
                : cell.amount() + " / " + cell.capacity();
        g.renderComponentTooltip(font, List.of(name, Component.literal(stock)), x, y);
    }

    /** Right-aligned at right, shrunk to fit a cell. */
    private static void label(GuiGraphics g, Font font, String text, int right, int top) {
        // Text 24 pixels wide gets scale 16/24, about 0.67, and its scaled right edge lands on
        // right.
        float scale = Math.min(1F, 16F / Math.max(1, font.width(text)));
        g.pose().pushPose();
        g.pose().translate(right - font.width(text) * scale, top, 1);
        g.pose().scale(scale, scale, 1);
        g.drawString(font, text, 0, 0, 0xFFFFFFFF, true);
        g.pose().popPose();
    }

    private static String count(int amount) {
        // Truncated: 1500 shows as "1k" and 2_500_000 as "2M".
        return amount < 1_000 ? Integer.toString(amount) : amount < 1_000_000 ? amount / 1_000 + "k" : amount / 1_000_000 + "M";
    }

    // Helpers.

    private static PanelLayout layout() {
        // Rebuilt from the snapshot and the screen's current position on every call, so nothing
        // stale is kept.
        return PanelLayout.of(MaidPanelAnchor.left(screen), screen.getGuiTop(), snapshot.columnLimit(), snapshot.totalSlots(),
                snapshot.firstSlot(), snapshot.cells().size(), folded, snapshot.maidPickup() != null);
    }

    /** The snapshot's view of a cache slot, or null when it is not in the snapshot. */
    private static PanelPackets.CellView view(int slot) {
        if (snapshot == null) return null;
        // With firstSlot 18, slot 20 is index 2; slots before or after the window give null.
        int index = slot - snapshot.firstSlot();
        return index < 0 || index >= snapshot.cells().size() ? null : snapshot.cells().get(index);
    }

    private static TemplateBrowsers.Template template(PanelPackets.CellView cell) {
        return template(cell.template(), cell.fluid());
    }

    /** Decoded once per template, since parsing every frame would be slow. */
    private static TemplateBrowsers.Template template(String encoded, boolean fluid) {
        var player = Minecraft.getInstance().player;
        if (encoded.isEmpty() || player == null) return TemplateBrowsers.Template.EMPTY;
        var key = (fluid ? "fluid:" : "item:") + encoded;
        var known = TEMPLATES.get(key);
        if (known != null) return known;
        // Past 512 entries the whole map is emptied rather than evicting single entries.
        if (TEMPLATES.size() > 512) TEMPLATES.clear();
        var registries = player.registryAccess();
        TemplateBrowsers.Template decoded;
        try {
            decoded = fluid ? TemplateBrowsers.Template.of(FluidVariantKey.decode(encoded, registries).stack(registries, 1))
                    : TemplateBrowsers.Template.of(ItemVariantKey.decode(encoded, registries).stack(registries, 1));
        } catch (IllegalArgumentException unreadable) {
            // A filter this client cannot read shows as an empty cell.
            decoded = TemplateBrowsers.Template.EMPTY;
        }
        // Failed decodes are cached as EMPTY too, so they are not retried every frame.
        TEMPLATES.put(key, decoded);
        return decoded;
    }

    /** Sequences are positive; zero means nothing in flight. */
    private static int next() {
        // Wraps from Integer.MAX_VALUE to 1, so 0 and negative numbers are never handed out.
        sequence = sequence == Integer.MAX_VALUE ? 1 : sequence + 1;
        return sequence;
    }

    private static void send(CustomPacketPayload payload) {
        PacketDistributor.sendToServer(payload);
    }

    private static void message(String key) {
        var player = Minecraft.getInstance().player;
        // True shows the message above the hotbar instead of in chat.
        if (player != null) player.displayClientMessage(Component.translatable(key), true);
    }
}
