/*
 * Lets the player pick a pallet material, either by pointer angle around the screen centre (spiral
 * mode) or by an arc that is dragged, wheeled or stepped with a paged grid below it (deck mode).
 * The constructor snapshots the cache, version and candidate list from PalletClient and starts
 * both trackers on the same index. Each render checks validity, refreshes candidates when
 * PalletClient's version moves, advances the deck by elapsed seconds and draws. Input handlers
 * move the trackers; confirm sends a choice only for a different material and always closes. The
 * armed flag needs a release of the select key before a select press can confirm.
 */
package dev.dalreto.feedmepackages.client;

import com.mojang.blaze3d.platform.InputConstants;

import dev.dalreto.feedmepackages.consumption.PalletService;
import dev.dalreto.feedmepackages.domain.PalletLayout;
import dev.dalreto.feedmepackages.domain.PalletSelector;
import dev.dalreto.feedmepackages.domain.PalletSpiral;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

/**
 * The pocket pallet's material selector. Spiral mode turns with the pointer around the centre;
 * deck mode is an arc dragged sideways, with a grid of every material below it. Nothing is sent
 * to the server until a choice is confirmed, because the server rate-limits selections.
 */
public class PalletScreen extends Screen {
    // Close to the centre the pointer angle is mostly noise, so spiral tracking pauses there.
    private static final double DEAD_ZONE = 8D;
    // Left-button travel in pixels above which a deck press is a drag rather than a click.
    private static final double CLICK_SLOP = 4D;

    /**
     * Cache identity captured at open; valid closes the screen as soon as PalletClient reports a
     * different one.
     */
    private final UUID cache;
    private final PalletSpiral pointer;
    private final PalletSelector deck;
    private List<PalletMaterial> candidates;
    /**
     * Last PalletClient version seen; refresh does nothing while it matches.
     */
    private long version;
    private boolean spiral;
    /**
     * Index of the first grid tile in deck mode, moved by the paging in renderDeck and by the
     * wheel over the grid.
     */
    private int first;
    /**
     * The deck selection the grid last paged to; -1 makes the next renderDeck re-check paging.
     */
    private int followed = -1;
    /**
     * Time of the previous render in milliseconds, used to give the deck its elapsed time.
     */
    private long frame = Util.getMillis();
    /**
     * Pointer position kept for highlighted; travel sums drag distance since the last left press.
     */
    private double mouseX, mouseY, travel;
    /**
     * True only between a deck-mode left press and its release, so stray drags and releases are
     * ignored.
     */
    private boolean pressed;
    // The select key opened this screen on its press, so it confirms only after a release.
    private boolean armed;

    public PalletScreen(boolean spiral) {
        super(Component.translatable("key.create_feed_me_packages.pallet_select"));
        this.spiral = spiral;
        cache = PalletClient.cache();
        version = PalletClient.version();
        candidates = PalletClient.candidates();
        // Starts on the current selection, or on the first material when it isn't in stock.
        int current = Math.max(0, candidates.indexOf(PalletClient.selected()));
        pointer = new PalletSpiral(candidates.size(), current);
        deck = new PalletSelector(candidates.size(), current);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Checked every frame: the selection only makes sense for the held pallet and this cache.
        if (!valid()) { onClose(); return; }
        refresh();
        this.mouseX = mouseX; this.mouseY = mouseY;
        super.render(g, mouseX, mouseY, partialTick);
        long now = Util.getMillis();
        // Elapsed time is passed in seconds, so a 50 ms frame advances the deck by 0.05.
        deck.advance((now - frame) / 1000D);
        frame = now;
        int labelY;
        if (spiral) {
            renderSpiral(g);
            labelY = height - 24;
        } else {
            var arc = PalletLayout.arc(width, height);
            renderDeck(g, arc);
            // Two text lines are drawn, at labelY and labelY + 11, so 24 px above the arc's top
            // leaves room for both.
            labelY = (int) (arc.cy() - arc.outer() - 7 * arc.unit()) - 24;
        }
        int current = highlighted();
        // highlighted returns -1 when no tracker has a selection, and then no label is drawn.
        if (current >= 0) label(g, candidates.get(current), labelY);
    }

    private boolean valid() {
        var player = minecraft.player;
        return player != null && PalletService.holding(player) && ClientMaterials.active() &&
                Objects.equals(PalletClient.cache(), cache);
    }

    /** Picks up stock changes; the trackers restart only when the list of materials changed. */
    private void refresh() {
        if (version == PalletClient.version()) return;
        version = PalletClient.version();
        var next = PalletClient.candidates();
        // A version change with the same materials, such as new amounts, keeps the trackers where
        // they are.
        if (next.equals(candidates)) return;
        int current = spiral ? pointer.selected() : deck.selected();
        // The highlighted material is remembered so the trackers can follow it to its new index.
        var kept = current < 0 ? PalletMaterial.EMPTY : candidates.get(current);
        candidates = next;
        int index = next.indexOf(kept);
        // If it vanished, the old index is clamped into the new list: index 5 with three materials
        // gives 2, and an empty list gives 0.
        track(index >= 0 ? index : Math.clamp(current, 0, Math.max(0, next.size() - 1)));
    }

    private void track(int index) {
        pointer.reset(candidates.size(), index);
        deck.reset(candidates.size(), index);
        // Forces the grid to re-page to the restarted deck selection on the next deck render.
        followed = -1;
    }

    private void renderSpiral(GuiGraphics g) {
        var view = PalletLayout.spiral(candidates.size(), pointer.position(), pointer.phase(), width, height);
        for (var tile : view.tiles()) {
            var material = candidates.get(tile.index());
            int size = (int) Math.round(tile.size());
            // Tile coordinates are centres, so half the size is taken off to get the top-left
            // corner.
            int x = (int) Math.round(tile.x() - tile.size() / 2), y = (int) Math.round(tile.y() - tile.size() / 2);
            // The frame colour prefers the tracked tile, then the player's current selection, and
            // otherwise steel.
            int color = tile.current() ? PalletArtwork.BRASS : PalletClient.selected(material) ? 0xFFB3975D : PalletArtwork.STEEL;
            g.fill(x, y, x + size, y + size, PalletArtwork.fade(tile.current() ? 0x28B9944A : 0x2812191C, tile.opacity()));
            g.renderOutline(x, y, size, size, PalletArtwork.fade(color, tile.opacity()));
            // Item icons can't be faded, so the faint ends of the spiral show frames only.
            if (tile.opacity() >= 0.35F) icon(g, material, tile.x(), tile.y(), tile.size() / 24);
        }
    }

    private void renderDeck(GuiGraphics g, PalletLayout.Arc arc) {
        double position = deck.position();
        PalletArtwork.drive(g, arc, position);
        int count = candidates.size();
        if (count > 0) {
            // The selector's anchor is unbounded, so slots past either end repeat the list.
            double reach = PalletArtwork.HALF_ARC / PalletArtwork.STEP + 1;
            double scale = Math.max(1D, (arc.outer() - arc.inner()) / 28);
            for (long slot = (long) Math.floor(position - reach); slot <= (long) Math.ceil(position + reach); slot++) {
                // Offset of the slot from the centre in arc units: at position 2.5, slot 3 sits
                // half a STEP to one side.
                double u = (slot - position) * PalletArtwork.STEP;
                // Opacity falls from 1 at the centre to 0.4 at HALF_ARC and stays there beyond.
                double alpha = 1 - 0.6 * Math.min(1D, Math.abs(u) / PalletArtwork.HALF_ARC);
                PalletArtwork.arcFrame(g, arc, u - PalletArtwork.STEP / 2 + PalletArtwork.GAP,
                        u + PalletArtwork.STEP / 2 - PalletArtwork.GAP, slot == deck.anchor(), alpha);
                if (Math.abs(u) <= PalletArtwork.HALF_ARC)
                    icon(g, candidates.get(Math.floorMod(slot, count)), arc.x(arc.mid(), u), arc.y(arc.mid(), u), scale);
            }
        }
        PalletArtwork.marker(g, arc);
        // The grid pages to the deck's selection when the deck moves, and otherwise stays where
        // the wheel left it.
        int selected = deck.selected();
        if (selected != followed) {
            followed = selected;
            var view = grid();
            // Paging happens only when the selection is off the visible tiles, so a wheel-paged
            // grid is left alone while it stays in view.
            if (selected >= 0 && (selected < view.first() || selected >= view.first() + view.tiles().size())) first = selected;
        }
        int current = highlighted();
        for (var tile : grid().tiles()) {
            var material = candidates.get(tile.index());
            PalletArtwork.gridFrame(g, tile.x(), tile.y(), tile.index() == current, PalletClient.selected(material));
            material.render(g, tile.x() + 4, tile.y() + 4);
        }
    }

    // Icons are 16 px and centred on (x, y); scale grows them with their frame.
    private static void icon(GuiGraphics g, PalletMaterial material, double x, double y, double scale) {
        g.pose().pushPose();
        g.pose().translate(x, y, 0);
        g.pose().scale((float) scale, (float) scale, 1);
        material.render(g, -8, -8);
        g.pose().popPose();
    }

    private void label(GuiGraphics g, PalletMaterial material, int y) {
        String name = material.getHoverName().getString();
        long amount = PalletClient.amount(material);
        // Fluid amounts are in mB.
        String quantity = material.fluid().isEmpty() ? Long.toString(amount)
                : CellControlArtwork.fluidQuantity((int) Math.min(Integer.MAX_VALUE, amount));
        g.drawString(font, name, (width - font.width(name)) / 2, y, 0xFFEEEEEE, true);
        g.drawString(font, quantity, (width - font.width(quantity)) / 2, y + 11, 0xFFA0A0A0, true);
    }

    private PalletLayout.View grid() {
        return PalletLayout.grid(candidates.size(), first, width, height);
    }

    /** The material a confirm would choose: in deck mode a hovered grid tile wins over the deck. */
    private int highlighted() {
        if (spiral) return pointer.selected();
        for (var tile : grid().tiles()) if (tile.contains(mouseX, mouseY)) return tile.index();
        return deck.selected();
    }

    private void confirm(int index) {
        // Re-sending the current selection would only spend the server's rate limit.
        if (index >= 0 && index < candidates.size() && !PalletClient.selected(candidates.get(index)))
            PalletClient.choose(candidates.get(index));
        // The screen closes whether or not anything was sent.
        onClose();
    }

    private void toggle() {
        int current = spiral ? pointer.selected() : deck.selected();
        spiral = !spiral;
        // PalletClient is told the new mode.
        PalletClient.mode(spiral);
        // Both trackers restart on the same material, so switching keeps the highlight.
        track(Math.max(0, current));
    }

    // PALLET_SELECT is IN_GAME and so inactive inside a screen; its key is compared directly.
    private static boolean selectKey(InputConstants.Key key) {
        return ClientBootstrap.PALLET_SELECT.getKey().equals(key);
    }

    @Override
    public void mouseMoved(double mouseX, double mouseY) {
        this.mouseX = mouseX; this.mouseY = mouseY;
        if (!spiral) return;
        // Pointer position relative to the screen centre.
        double x = mouseX - width / 2D, y = mouseY - height / 2D;
        // Moving to the origin stops tracking, so leaving the dead zone starts fresh.
        if (Math.hypot(x, y) < DEAD_ZONE) pointer.move(0, 0);
        else pointer.move(x, y);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Returning true keeps a press that closed the screen from reaching the world.
        if (selectKey(InputConstants.Type.MOUSE.getOrCreate(button))) {
            if (armed) confirm(highlighted());
            return true;
        }
        if (button != GLFW.GLFW_MOUSE_BUTTON_LEFT) return false;
        // Stored before confirming, since highlighted reads the stored pointer position.
        this.mouseX = mouseX; this.mouseY = mouseY;
        // The spiral has nothing to drag and confirms at once; the deck waits for the release.
        if (spiral) confirm(highlighted());
        else { pressed = true; travel = 0; }
        return true;
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (spiral || !pressed || button != GLFW.GLFW_MOUSE_BUTTON_LEFT) return false;
        travel += Math.hypot(dragX, dragY);
        // The deck moves with the pointer like a grabbed strip: dragging right brings earlier
        // materials to the centre.
        deck.drag(-dragX / PalletLayout.arc(width, height).pixelsPerCell());
        return true;
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // The release of a select mouse button arms it, so its next press confirms.
        if (selectKey(InputConstants.Type.MOUSE.getOrCreate(button))) { armed = true; return true; }
        if (button != GLFW.GLFW_MOUSE_BUTTON_LEFT || !pressed) return false;
        pressed = false;
        this.mouseX = mouseX; this.mouseY = mouseY;
        // A press that moved at most 4 px counts as a click; a longer drag leaves the deck where
        // it was dropped without confirming.
        if (travel <= CLICK_SLOP) confirm(highlighted());
        return true;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (spiral || scrollY == 0) return false;
        var view = grid();
        // Over the grid the wheel pages it by rows; anywhere else it steps the deck.
        if (!view.tiles().isEmpty() && mouseY >= view.tiles().getFirst().y())
            first = Math.clamp(view.first() - (long) Math.signum(scrollY) * view.step(), 0, view.maximum());
        else deck.step(scrollY > 0 ? -1 : 1);
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        var key = InputConstants.getKey(keyCode, scanCode);
        // Key repeats arrive here too; armed keeps a held select key from confirming.
        if (selectKey(key)) {
            if (armed) confirm(highlighted());
            return true;
        }
        // Handled before the default Tab focus navigation.
        if (ClientBootstrap.PALLET_MODE.isActiveAndMatches(key)) { toggle(); return true; }
        // Enter confirms at once and does not wait for the armed flag.
        if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) { confirm(highlighted()); return true; }
        // Arrow keys step the deck only; in spiral mode they fall through to the default handling.
        if (!spiral && (keyCode == GLFW.GLFW_KEY_LEFT || keyCode == GLFW.GLFW_KEY_RIGHT)) {
            deck.step(keyCode == GLFW.GLFW_KEY_LEFT ? -1 : 1);
            return true;
        }
        // Escape closes without choosing.
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean keyReleased(int keyCode, int scanCode, int modifiers) {
        if (selectKey(InputConstants.getKey(keyCode, scanCode))) { armed = true; return true; }
        return super.keyReleased(keyCode, scanCode, modifiers);
    }

    @Override
    public void removed() {
        // The select key may still be down or have queued clicks; released here, it can't reach
        // the world as a pick-block once the screen is gone.
        PalletClient.releaseKey(ClientBootstrap.PALLET_SELECT.getKey());
        // Runs whenever the screen goes away, whether by confirm, escape or failed validity.
        super.removed();
    }
}
