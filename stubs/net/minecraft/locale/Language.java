// Stand-in for Minecraft's Language (not served here): the en_us.json files on the class path, with %s and %1$s arguments.
package net.minecraft.locale;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.network.chat.Component;

public final class Language {
    private static final Pattern ARGUMENT = Pattern.compile("%(?:(\\d+)\\$)?s|%%");
    private static volatile Language instance;
    private final Map<String, String> entries;

    private Language(Map<String, String> entries) { this.entries = entries; }

    public static Language getInstance() {
        if (instance == null) instance = load();
        return instance;
    }

    private static Language load() {
        Map<String, String> entries = new HashMap<>();
        try {
            // Each mod's file lies under assets/<modid>/lang, with the ids read from the mods' metadata.
            ClassLoader loader = Language.class.getClassLoader();
            for (URL metadata : Collections.list(loader.getResources("META-INF/neoforge.mods.toml"))) {
                List<Config> mods = new TomlParser().parse(metadata).get("mods");
                for (Config mod : mods) {
                    URL file = loader.getResource("assets/" + mod.get("modId") + "/lang/en_us.json");
                    if (file != null) read(file, entries);
                }
            }
        } catch (IOException failure) {
            throw new UncheckedIOException(failure);
        }
        return new Language(Map.copyOf(entries));
    }

    private static void read(URL file, Map<String, String> entries) throws IOException {
        try (Reader reader = new InputStreamReader(file.openStream(), StandardCharsets.UTF_8)) {
            JsonParser.parseReader(reader).getAsJsonObject().entrySet()
                    .forEach(entry -> entries.put(entry.getKey(), entry.getValue().getAsString()));
        }
    }

    public boolean has(String key) { return entries.containsKey(key); }

    public String getOrDefault(String key) { return entries.getOrDefault(key, key); }

    /** The translated text with its arguments put in; components are read as text. */
    public String format(String key, Object[] args) {
        Matcher matcher = ARGUMENT.matcher(getOrDefault(key));
        StringBuilder text = new StringBuilder();
        int next = 0;
        while (matcher.find()) {
            String replacement;
            if (matcher.group().equals("%%")) replacement = "%";
            else {
                int index = matcher.group(1) != null ? Integer.parseInt(matcher.group(1)) - 1 : next++;
                // A missing argument becomes empty text here, whereas Minecraft's translatable
                // text counts it as a format error and shows the translation with no arguments put
                // in.
                Object arg = index < args.length ? args[index] : "";
                replacement = arg instanceof Component component ? component.getString() : String.valueOf(arg);
            }
            matcher.appendReplacement(text, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(text);
        return text.toString();
    }
}
