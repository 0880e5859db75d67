// Stand-in for Minecraft's ArrowItem (not served here): ammunition for bows and crossbows.
package net.minecraft.world.item;

/**
 * Unlike Minecraft's ArrowItem, this stub cannot make an arrow entity.
 */
public class ArrowItem extends Item {
    public ArrowItem(Properties properties) { super(properties); }
}
