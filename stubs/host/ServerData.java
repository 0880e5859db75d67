// Stand-in for the data packs a server loads (not served here): item and fluid tags, advancements and Curios slot
// data, read from data/ in each mod's resources.
package host;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;
import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import top.theillusivec4.curios.api.CuriosApi;

record ServerData(Map<String, Map<ResourceLocation, List<String>>> tags,
                  Map<ResourceLocation, AdvancementHolder> advancements,
                  Map<String, List<String>> curioSlots) {

    static ServerData read(List<Path> roots) throws IOException {
        Map<String, Map<ResourceLocation, List<String>>> tags = new HashMap<>();
        Map<ResourceLocation, AdvancementHolder> advancements = new LinkedHashMap<>();
        Map<String, List<String>> curioSlots = new HashMap<>();
        for (Path root : roots) {
            Path data = root.resolve("data");
            if (!Files.isDirectory(data)) continue;
            for (Path file : files(data)) {
                Path relative = data.relativize(file);
                if (relative.getNameCount() < 3) continue;
                String namespace = relative.getName(0).toString();
                String kind = relative.getName(1).toString();
                JsonObject json = json(file);
                if (kind.equals("tags") && relative.getNameCount() >= 4) {
                    String registry = relative.getName(2).toString();
                    ResourceLocation id = ResourceLocation.fromNamespaceAndPath(namespace, path(relative.subpath(3, relative.getNameCount())));
                    List<String> values = tags.computeIfAbsent(registry, key -> new HashMap<>()).computeIfAbsent(id, key -> new ArrayList<>());
                    if (json.has("replace") && json.get("replace").getAsBoolean()) values.clear();
                    for (JsonElement value : json.getAsJsonArray("values"))
                        values.add(value.isJsonObject() ? value.getAsJsonObject().get("id").getAsString() : value.getAsString());
                } else if (kind.equals("advancement")) {
                    ResourceLocation id = ResourceLocation.fromNamespaceAndPath(namespace, path(relative.subpath(2, relative.getNameCount())));
                    // Only the criterion names are kept; a "requirements" list is ignored, so
                    // every criterion is needed here, while vanilla uses the listed requirement
                    // groups when given.
                    advancements.put(id, new AdvancementHolder(id, new Advancement(json.getAsJsonObject("criteria").keySet())));
                } else if (kind.equals("curios") && relative.getName(2).toString().equals("entities")) {
                    for (JsonElement entity : json.getAsJsonArray("entities"))
                        for (JsonElement slot : json.getAsJsonArray("slots"))
                            curioSlots.computeIfAbsent(entity.getAsString(), key -> new ArrayList<>()).add(slot.getAsString());
                }
            }
        }
        return new ServerData(tags, advancements, curioSlots);
    }

    /** Puts the tags into their registries and hands the slot data to Curios. */
    void bind() {
        bind(BuiltInRegistries.ITEM, tags.getOrDefault("item", Map.of()));
        bind(BuiltInRegistries.FLUID, tags.getOrDefault("fluid", Map.of()));
        CuriosApi.setEntitySlots(curioSlots);
    }

    private static <T> void bind(Registry<T> registry, Map<ResourceLocation, List<String>> entries) {
        Map<TagKey<T>, Set<T>> bound = new HashMap<>();
        for (ResourceLocation id : entries.keySet()) bound.put(TagKey.create(registry.key(), id), resolve(registry, entries, id, new HashSet<>()));
        registry.bindTags(bound);
    }

    /** Unknown ids are left out; "#" entries take in the other tag's values. */
    private static <T> Set<T> resolve(Registry<T> registry, Map<ResourceLocation, List<String>> entries, ResourceLocation id, Set<ResourceLocation> seen) {
        Set<T> values = new HashSet<>();
        if (!seen.add(id)) return values;
        for (String entry : entries.getOrDefault(id, List.of())) {
            if (entry.startsWith("#")) {
                values.addAll(resolve(registry, entries, ResourceLocation.parse(entry.substring(1)), seen));
            } else {
                ResourceLocation location = ResourceLocation.parse(entry);
                // Unknown ids and cyclic or missing tag references are dropped silently, while
                // vanilla fails to load a tag that is missing a required entry.
                if (registry.containsKey(location)) values.add(registry.get(location));
            }
        }
        return values;
    }

    private static List<Path> files(Path folder) throws IOException {
        try (Stream<Path> walk = Files.walk(folder)) {
            return walk.filter(file -> file.toString().endsWith(".json")).sorted().toList();
        }
    }

    private static String path(Path relative) {
        String text = relative.toString().replace(relative.getFileSystem().getSeparator(), "/");
        return text.substring(0, text.length() - ".json".length());
    }

    private static JsonObject json(Path file) throws IOException {
        try (Reader reader = Files.newBufferedReader(file)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        }
    }
}
