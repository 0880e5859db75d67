// Stand-in for Minecraft's EnderEyeItem (not served here): the eye of ender.
package net.minecraft.world.item;

/**
 * Unlike Minecraft, this stub neither fills portal frames nor is thrown.
 */
public class EnderEyeItem extends Item {
    public EnderEyeItem(Properties properties) { super(properties); }
}
