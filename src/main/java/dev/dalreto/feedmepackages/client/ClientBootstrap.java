/*
 * Declares the mod's key mappings, registers them on the mod event bus on the client side only,
 * and at client setup queues registration of the panel, material, compatibility and pallet client
 * hooks.
 */
package dev.dalreto.feedmepackages.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.settings.IKeyConflictContext;
import net.neoforged.neoforge.client.settings.KeyConflictContext;

import org.lwjgl.glfw.GLFW;

@EventBusSubscriber(modid = "create_feed_me_packages", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class ClientBootstrap {
  private ClientBootstrap() {}

  /**
   * Middle mouse in GUI context; PALLET_SELECT reuses the same button in game context, so the two
   * do not clash.
   */
  public static final KeyMapping SELECT_TEMPLATE = new KeyMapping(
      "key.create_feed_me_packages.select_template", KeyConflictContext.GUI,
      InputConstants.Type.MOUSE, GLFW.GLFW_MOUSE_BUTTON_MIDDLE,
      "key.categories.create_feed_me_packages");

  public static final KeyMapping PALLET_SELECT = new KeyMapping(
      "key.create_feed_me_packages.pallet_select", KeyConflictContext.IN_GAME,
      InputConstants.Type.MOUSE, GLFW.GLFW_MOUSE_BUTTON_MIDDLE,
      "key.categories.create_feed_me_packages");

  public static final KeyMapping PALLET_MODE = new KeyMapping(
      "key.create_feed_me_packages.pallet_mode", KeyConflictContext.GUI,
      InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_TAB,
      "key.categories.create_feed_me_packages");

  /**
   * Active only while the panel is on screen, and conflicting only with itself, so its TAB binding
   * is not reported as clashing with PALLET_MODE's GUI TAB.
   */
  public static final IKeyConflictContext PANEL_CONTEXT = new IKeyConflictContext() {
    public boolean isActive() { return LogisticsPanel.panelOnScreen(); }
    public boolean conflicts(IKeyConflictContext other) { return other == this; }
  };
  public static final KeyMapping PANEL_FOLD = new KeyMapping(
      "key.create_feed_me_packages.panel_fold", PANEL_CONTEXT,
      InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_TAB,
      "key.categories.create_feed_me_packages");

  /**
   * Left unbound by default until the player assigns a key.
   */
  public static final KeyMapping PALLET_COLLECT = new KeyMapping(
      "key.create_feed_me_packages.pallet_collect", KeyConflictContext.GUI,
      InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_UNKNOWN,
      "key.categories.create_feed_me_packages");

  @SubscribeEvent
  public static void keys(RegisterKeyMappingsEvent event) {
    event.register(SELECT_TEMPLATE);
    event.register(PALLET_MODE);
    event.register(PALLET_SELECT);
    event.register(PANEL_FOLD);
    event.register(PALLET_COLLECT);
  }

  @SubscribeEvent
  public static void setup(FMLClientSetupEvent event) {
    // enqueueWork runs these registrations on the main thread instead of the parallel setup
    // thread.
    event.enqueueWork(() -> { LogisticsPanel.register(); ClientMaterials.register(); ClientCompatibility.register(); PalletClient.register(); });
  }
}
