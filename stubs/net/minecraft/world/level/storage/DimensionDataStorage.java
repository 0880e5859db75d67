// Stand-in for Minecraft's DimensionDataStorage (not served here): saved data by name, read from and written to
// <world>/data/<name>.dat as {"data": ..., "DataVersion": ...}.
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.SavedData;

public class DimensionDataStorage {
    private static final int DATA_VERSION = 3955;
    private final Path folder;
    private final HolderLookup.Provider registries;
    private final Map<String, SavedData> cache = new LinkedHashMap<>();

    public DimensionDataStorage(Path folder, HolderLookup.Provider registries) {
        this.folder = folder;
        this.registries = registries;
    }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
        T present = (T) cache.get(name);
        if (present != null) return present;
        Path file = folder.resolve(name + ".dat");
        T data;
        if (Files.exists(file)) {
            try {
                // Here the stored DataVersion upgrades nothing and a read failure throws, while
                // Minecraft runs its data fixer and logs the failure.
                data = factory.deserializer().apply(NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap()).getCompound("data"), registries);
            } catch (IOException failure) {
                throw new UncheckedIOException(failure);
            }
        } else {
            data = factory.constructor().get();
        }
        cache.put(name, data);
        return data;
    }

    /** Writes every dirty entry and marks it clean. */
    public void save() {
        cache.forEach((name, data) -> {
            if (!data.isDirty()) return;
            CompoundTag file = new CompoundTag();
            file.put("data", data.save(new CompoundTag(), registries));
            file.putInt("DataVersion", DATA_VERSION);
            try {
                Files.createDirectories(folder);
                NbtIo.writeCompressed(file, folder.resolve(name + ".dat"));
            } catch (IOException failure) {
                // A failed write throws here and skips the later entries; Minecraft logs the
                // failure.
                throw new UncheckedIOException(failure);
            }
            data.setDirty(false);
        });
    }
}
