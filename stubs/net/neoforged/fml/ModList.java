// Stand-in for FML's ModList (not served here): the ids of the mods that the host loaded.
package net.neoforged.fml;

import java.util.Set;

public final class ModList {
    private static volatile ModList current = new ModList(Set.of());
    private final Set<String> ids;

    private ModList(Set<String> ids) { this.ids = Set.copyOf(ids); }

    public static ModList get() { return current; }
    public static void set(Set<String> ids) { current = new ModList(ids); }

    public boolean isLoaded(String modId) { return ids.contains(modId); }
}
