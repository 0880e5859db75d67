// Stand-in for NeoForge's ModConfigSpec (not served here): typed values over a night-config TOML document,
// corrected to their defaults where missing or invalid, as NeoForge does on load.
package net.neoforged.neoforge.common;

import com.electronwill.nightconfig.core.CommentedConfig;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.Supplier;
import net.neoforged.fml.config.IConfigSpec;

public class ModConfigSpec implements IConfigSpec {
    private final Map<List<String>, String> sectionComments;
    private final List<ConfigValue<?>> values;
    private volatile CommentedConfig config;

    private ModConfigSpec(Map<List<String>, String> sectionComments, List<ConfigValue<?>> values) {
        this.sectionComments = sectionComments;
        this.values = values;
        values.forEach(value -> value.spec = this);
    }

    public boolean isLoaded() { return config != null; }

    /** Hands the loaded document to the values, or null when the config unloads. */
    public void acceptConfig(CommentedConfig config) { this.config = config; }

    /** Writes defaults over missing or invalid entries and adds the comments; true when anything changed. */
    public boolean correct(CommentedConfig document) {
        // In this stub entries the spec does not define are left in the document; NeoForge removes
        // them when it corrects.
        boolean changed = false;
        for (ConfigValue<?> value : values) {
            Object present = document.get(value.path);
            if (!value.valid(present)) {
                // In this stub every invalid entry gets its default; NeoForge clamps an
                // out-of-range number to the nearer bound instead, so 15 with a range of 0 to 10
                // becomes 10.
                document.set(value.path, value.defaultValue.get());
                changed = true;
            }
            if (value.comment != null) document.setComment(value.path, value.comment);
        }
        sectionComments.forEach(document::setComment);
        return changed;
    }

    public static class Builder {
        private final List<String> path = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private final Map<List<String>, String> sectionComments = new LinkedHashMap<>();
        private String comment;

        public Builder push(String name) {
            path.add(name);
            if (comment != null) sectionComments.put(List.copyOf(path), comment);
            comment = null;
            return this;
        }

        public Builder pop() {
            path.remove(path.size() - 1);
            return this;
        }

        public Builder comment(String text) {
            comment = text;
            return this;
        }

        public BooleanValue define(String name, boolean defaultValue) {
            return add(new BooleanValue(key(name), defaultValue));
        }

        public IntValue defineInRange(String name, int defaultValue, int min, int max) {
            return add(new IntValue(key(name), defaultValue, min, max));
        }

        public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(String name, List<? extends T> defaultValue,
                                                                      Supplier<T> newElement, Predicate<Object> elementValidator) {
            List<? extends T> copy = List.copyOf(defaultValue);
            return add(new ConfigValue<>(key(name), () -> copy,
                    raw -> raw instanceof List<?> list && list.stream().allMatch(elementValidator)));
        }

        public ModConfigSpec build() { return new ModConfigSpec(sectionComments, List.copyOf(values)); }

        private List<String> key(String name) {
            List<String> key = new ArrayList<>(path);
            key.add(name);
            return List.copyOf(key);
        }

        private <V extends ConfigValue<?>> V add(V value) {
            value.comment = comment;
            comment = null;
            values.add(value);
            return value;
        }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        private final List<String> path;
        private final Supplier<T> defaultValue;
        private final Predicate<Object> validator;
        String comment;
        private ModConfigSpec spec;

        ConfigValue(List<String> path, Supplier<T> defaultValue, Predicate<Object> validator) {
            this.path = path;
            this.defaultValue = defaultValue;
            this.validator = validator;
        }

        boolean valid(Object raw) { return raw != null && validator.test(raw); }

        public List<String> getPath() { return path; }
        public T getDefault() { return defaultValue.get(); }

        @Override
        public T get() {
            CommentedConfig document = spec == null ? null : spec.config;
            if (document == null) throw new IllegalStateException("Cannot get config value before config is loaded");
            Object raw = document.get(path);
            return raw == null ? defaultValue.get() : convert(raw);
        }

        @SuppressWarnings("unchecked")
        T convert(Object raw) { return (T) raw; }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, boolean defaultValue) {
            super(path, () -> defaultValue, raw -> raw instanceof Boolean);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(List<String> path, int defaultValue, int min, int max) {
            super(path, () -> defaultValue, raw -> raw instanceof Number number
                    && number.longValue() >= min && number.longValue() <= max);
        }

        @Override
        Integer convert(Object raw) { return ((Number) raw).intValue(); }
    }
}
