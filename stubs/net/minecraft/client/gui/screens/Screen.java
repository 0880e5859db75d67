// Stand-in for Minecraft's Screen (not served here): its size, renderables and the input entry points, without drawing.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

public abstract class Screen {
    protected final Component title;
    protected final List<Renderable> renderables = new ArrayList<>();
    protected Minecraft minecraft;
    protected Font font;
    public int width;
    public int height;

    protected Screen(Component title) {
        this.title = title;
    }

    public Component getTitle() { return title; }

    /** Whether a shift key is held; the host sets it with the keyboard state. */
    public static boolean shiftDown;

    public static boolean hasShiftDown() { return shiftDown; }

    /** Called by Minecraft.setScreen: takes the size and builds the screen again. */
    public final void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        renderables.clear();
        init();
    }

    protected void init() {}

    protected <T extends Renderable> T addRenderableOnly(T renderable) {
        renderables.add(renderable);
        return renderable;
    }

    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        for (Renderable renderable : renderables) renderable.render(graphics, mouseX, mouseY, partialTick);
    }

    /** Called when another screen, or none, replaces this one. */
    public void removed() {}

    public void onClose() {
        Minecraft.getInstance().setScreen(null);
    }

    public boolean shouldCloseOnEsc() { return true; }
    public boolean isPauseScreen() { return true; }

    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (keyCode == GLFW.GLFW_KEY_ESCAPE && shouldCloseOnEsc()) {
            onClose();
            return true;
        }
        // Only Escape is handled, while Minecraft's Screen also moves focus with Tab and the arrow
        // keys and hands keys to its child widgets.
        return false;
    }

    public boolean keyReleased(int keyCode, int scanCode, int modifiers) { return false; }
    /**
     * Minecraft's Screen passes these mouse events to its child widgets, but this one has none and
     * always reports them unhandled.
     */
    public boolean mouseClicked(double mouseX, double mouseY, int button) { return false; }
    public boolean mouseReleased(double mouseX, double mouseY, int button) { return false; }

    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        return false;
    }

    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) { return false; }
    public void mouseMoved(double mouseX, double mouseY) {}
}
