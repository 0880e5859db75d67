// Stand-in for Minecraft's RegistryAccess (not served here): the registries of a running game; the stand-in
// registries are global, so one instance serves every side.
package net.minecraft.core;

public interface RegistryAccess extends HolderLookup.Provider {
    RegistryAccess EMPTY = new RegistryAccess() {};
}
