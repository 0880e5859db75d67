// Stand-in for Minecraft's client (not served here): one instance whose world, player and screen the host sets.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;
import java.util.function.Function;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Overlay;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    public ClientLevel level;
    public LocalPlayer player;
    public Entity cameraEntity;
    public MultiPlayerGameMode gameMode;
    public Screen screen;
    public Options options = new Options();
    public Font font = new Font();
    public final MouseHandler mouseHandler = new MouseHandler();
    private final Window window = new Window();
    private final ItemRenderer itemRenderer = new ItemRenderer();
    private final ModelManager modelManager = new ModelManager();
    private final BlockEntityRenderDispatcher blockEntityRenderDispatcher = new BlockEntityRenderDispatcher();
    private final EntityModelSet entityModels = new EntityModelSet();
    private DeltaTracker timer = DeltaTracker.ZERO;
    private Overlay overlay;

    private Minecraft() {}

    public static Minecraft getInstance() { return INSTANCE; }

    /** Closes the current screen, as removed(), then opens the next one at the window's GUI size. */
    public void setScreen(Screen next) {
        Screen old = screen;
        if (old != null && old != next) old.removed();
        // A null screen stays null here, while Minecraft opens the title screen instead when no
        // level is loaded, and a death screen when the player is dead.
        screen = next;
        if (next != null) next.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
    }

    public Window getWindow() { return window; }
    public Overlay getOverlay() { return overlay; }
    public void setOverlay(Overlay overlay) { this.overlay = overlay; }
    public DeltaTracker getTimer() { return timer; }
    public void setTimer(DeltaTracker timer) { this.timer = timer; }
    public ItemRenderer getItemRenderer() { return itemRenderer; }
    public ModelManager getModelManager() { return modelManager; }
    public BlockEntityRenderDispatcher getBlockEntityRenderDispatcher() { return blockEntityRenderDispatcher; }
    public EntityModelSet getEntityModels() { return entityModels; }

    /** Every texture maps to a sprite that covers the whole atlas. */
    public Function<ResourceLocation, TextureAtlasSprite> getTextureAtlas(ResourceLocation atlas) {
        return texture -> new TextureAtlasSprite();
    }
}
