// Stand-in for Minecraft's EntityType (not served here): a kind of entity, with its id and its size.
package net.minecraft.world.entity;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;

public class EntityType<T extends Entity> {
    public static final EntityType<Entity> MARKER = new EntityType<>(ResourceLocation.withDefaultNamespace("marker"), 0.0F, 0.0F);
    public static final EntityType<ItemEntity> ITEM = new EntityType<>(ResourceLocation.withDefaultNamespace("item"), 0.25F, 0.25F);
    public static final EntityType<Player> PLAYER = new EntityType<>(ResourceLocation.withDefaultNamespace("player"), 0.6F, 1.8F, 1.62F);

    private final ResourceLocation id;
    private final float width;
    private final float height;
    private final float eyeHeight;

    /** The eyes sit at 85% of the height, as for most entities. */
    public EntityType(ResourceLocation id, float width, float height) { this(id, width, height, height * 0.85F); }

    public EntityType(ResourceLocation id, float width, float height, float eyeHeight) {
        this.id = id;
        this.width = width;
        this.height = height;
        this.eyeHeight = eyeHeight;
    }

    public float getWidth() { return width; }
    public float getHeight() { return height; }
    public float getEyeHeight() { return eyeHeight; }

    /** The id's path, as Minecraft names entity types in messages. */
    public String toShortString() { return id.getPath(); }

    @Override public String toString() { return "entity." + id.toLanguageKey(); }
}
