// Stand-in for Minecraft's HolderLookup (not served here): access to the registries while reading or writing data.
package net.minecraft.core;

public interface HolderLookup<T> {
    interface Provider {
    }
}
