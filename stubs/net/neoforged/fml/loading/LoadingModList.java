// Stand-in for FML's early mod list (not served here): the same ids as ModList, available before mods are built.
package net.neoforged.fml.loading;

import java.util.List;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.moddiscovery.ModInfo;

public final class LoadingModList {
    private static final LoadingModList INSTANCE = new LoadingModList();
    private static volatile List<ModInfo> mods = List.of();

    public static LoadingModList get() { return INSTANCE; }
    public static void set(List<String> ids) {
        mods = ids.stream().map(ModInfo::new).toList();
        ModList.set(new java.util.HashSet<>(ids));
    }

    public List<ModInfo> getMods() { return mods; }
}
