/*
 * Makes other mods look present after the host has started, so tests can reach code paths that
 * depend on them. It adds ids to the loader's mod list, then uses reflection to reset static
 * fields in classes that already decided a mod was missing. Callers load the ids first, so that a
 * rerun start or a cleared cache sees them in the list.
 */
package dev.dalreto.feedmepackages;

import java.util.ArrayList;
import java.util.List;

import net.neoforged.fml.loading.LoadingModList;
import net.neoforged.fml.loading.moddiscovery.ModInfo;

/** Other mods as the loader and the mixin plugin see them once their jars are present. */
final class Mods {
    private Mods() {}

    /** The ids join the loaded mods, as the loader lists every jar it found; the host lists them once it started. */
    static void load(String... ids) {
        // The ids are copied into an ArrayList because Stream.toList() returns an unmodifiable
        // list. Duplicates are not filtered, so an id loaded twice is listed twice.
        var loaded = new ArrayList<>(LoadingModList.get().getMods().stream().map(ModInfo::getModId).toList());
        loaded.addAll(List.of(ids));
        LoadingModList.set(loaded);
    }

    /**
     * The verdict that OptionalMixins reaches from a present mod's bytecode while mixins are prepared,
     * which the host never does.
     */
    static void shaped(String shapes, String verdict) {
        set("dev.dalreto.feedmepackages.mixin." + shapes, verdict, true);
    }

    /** A start that looks for its mod only once runs again, now that the mod is present. */
    static void restart(Class<?> owner, String latch, Runnable start) {
        set(owner.getName(), latch, false);
        start.run();
    }

    /** A check that answers once and keeps its answer is asked again, now that the mod is present. */
    static void forget(Class<?> owner, String cache) {
        set(owner.getName(), cache, null);
    }

    /**
     * The field is read and written with a null receiver, so it must be static. Because the value
     * is boxed, forget's null only fits a Boolean-typed field.
     */
    private static void set(String owner, String name, Boolean value) {
        try {
            var field = Class.forName(owner).getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException broken) {
            // A renamed or missing field, or a field that cannot be written, fails the test here
            // instead of being ignored.
            throw new IllegalStateException(broken);
        }
    }
}
