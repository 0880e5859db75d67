// Stand-in for Minecraft's DefaultedRegistry (not served here): unknown locations give the default value.
package net.minecraft.core;

public interface DefaultedRegistry<T> extends Registry<T> {
}
