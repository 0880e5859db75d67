// Stand-in for Minecraft's KeyMapping with NeoForge's conflict contexts (not served here): a bound key, its pressed state and queued clicks.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.settings.IKeyConflictContext;

public class KeyMapping {
    private static final List<KeyMapping> ALL = new ArrayList<>();

    private final String name;
    private final IKeyConflictContext conflictContext;
    private InputConstants.Key key;
    private boolean down;
    private int clickCount;

    public KeyMapping(String name, IKeyConflictContext conflictContext, InputConstants.Type type, int keyCode,
            String category) {
        this.name = name;
        this.conflictContext = conflictContext;
        // The category is dropped and no default key is kept, unlike vanilla, which stores both.
        this.key = type.getOrCreate(keyCode);
        ALL.add(this);
    }

    /** Presses or releases every mapping bound to the key whose context is active. */
    public static void set(InputConstants.Key key, boolean down) {
        for (KeyMapping mapping : bound(key)) mapping.setDown(down);
    }

    /** Queues one click on every mapping bound to the key whose context is active. */
    public static void click(InputConstants.Key key) {
        for (KeyMapping mapping : bound(key)) mapping.clickCount++;
    }

    private static List<KeyMapping> bound(InputConstants.Key key) {
        return ALL.stream().filter(mapping -> mapping.key.equals(key) && mapping.conflictContext.isActive()).toList();
    }

    public String getName() { return name; }
    public IKeyConflictContext getKeyConflictContext() { return conflictContext; }
    public InputConstants.Key getKey() { return key; }
    public void setKey(InputConstants.Key key) { this.key = key; }
    public boolean isDown() { return down; }
    public void setDown(boolean down) { this.down = down; }

    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    public boolean isActiveAndMatches(InputConstants.Key key) {
        // No key modifier is checked, since none is kept; NeoForge also requires the mapping's
        // modifier to be active.
        return !key.equals(InputConstants.UNKNOWN) && key.equals(this.key) && conflictContext.isActive();
    }

    public Component getTranslatedKeyMessage() { return key.getDisplayName(); }
}
