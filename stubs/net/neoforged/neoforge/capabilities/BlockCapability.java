// Stand-in for NeoForge's BlockCapability (not served here): names something a block position can offer, such
// as a fluid handler, asked with a context such as the side. Levels keep what is registered for a position.
package net.neoforged.neoforge.capabilities;

import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;

public final class BlockCapability<T, C> {
    private final ResourceLocation name;
    private final Class<T> typeClass;
    private final Class<C> contextClass;

    private BlockCapability(ResourceLocation name, Class<T> typeClass, Class<C> contextClass) {
        this.name = name;
        this.typeClass = typeClass;
        this.contextClass = contextClass;
    }

    public static <T, C> BlockCapability<T, C> create(ResourceLocation name, Class<T> typeClass, Class<C> contextClass) {
        // Always a new object here, so one name twice gives two capabilities; NeoForge returns the
        // existing one for that name.
        return new BlockCapability<>(name, typeClass, contextClass);
    }

    /** Asked with the side it is reached from, or null. */
    public static <T> BlockCapability<T, Direction> createSided(ResourceLocation name, Class<T> typeClass) {
        return create(name, typeClass, Direction.class);
    }

    public ResourceLocation name() { return name; }
    public Class<T> typeClass() { return typeClass; }
    public Class<C> contextClass() { return contextClass; }

    @Override public String toString() { return "BlockCapability[" + name + "]"; }
}
