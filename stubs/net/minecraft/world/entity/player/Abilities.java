// Stand-in for Minecraft's player Abilities (not served here).
package net.minecraft.world.entity.player;

public class Abilities {
    public boolean instabuild;
    public boolean mayBuild = true;
}
