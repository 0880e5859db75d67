// Stand-in for Minecraft's Blocks (not served here): the few vanilla blocks the stand-in world and items use.
package net.minecraft.world.level.block;

public final class Blocks {
    private Blocks() {}

    /**
     * These are plain, unregistered Block objects here; Minecraft registers each under its name.
     */
    public static final Block AIR = new Block(true);
    public static final Block STONE = new Block(false);
    public static final Block DIRT = new Block(false);
    public static final Block COBBLESTONE = new Block(false);
    public static final Block OAK_LOG = new Block(false);
    public static final Block DRAGON_EGG = new Block(false);
    public static final Block WATER = new Block(true);
    public static final Block LAVA = new Block(true);
}
