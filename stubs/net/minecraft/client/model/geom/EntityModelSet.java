// Stand-in for Minecraft's EntityModelSet (not served here): the baked entity model parts, of which there are none.
package net.minecraft.client.model.geom;

public class EntityModelSet {
}
