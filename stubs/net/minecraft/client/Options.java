// Stand-in for Minecraft's client Options (not served here): the use key and the list of all key mappings.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import net.neoforged.neoforge.client.settings.KeyConflictContext;
import org.lwjgl.glfw.GLFW;

public class Options {
    public final KeyMapping keyUse = new KeyMapping("key.use", KeyConflictContext.UNIVERSAL,
            InputConstants.Type.MOUSE, GLFW.GLFW_MOUSE_BUTTON_RIGHT, "key.categories.gameplay");
    /**
     * Holds only the use key, unlike Minecraft's full list.
     */
    public KeyMapping[] keyMappings = {keyUse};
}
