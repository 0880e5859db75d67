// Stand-in for NeoForge's data attachments (not served here): per-entity data made on first use and, when it
// has a serializer, saved with the player.
package net.neoforged.neoforge.attachment;

import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;
import net.minecraft.nbt.Tag;
import net.minecraft.world.entity.Entity;

public final class AttachmentType<T> {
    private final String name;
    private final Function<Entity, T> factory;
    private final Function<T, Tag> writer;
    private final BiFunction<Entity, Tag, T> reader;

    public AttachmentType(String name, Function<Entity, T> factory, Function<T, Tag> writer, BiFunction<Entity, Tag, T> reader) {
        this.name = name;
        this.factory = factory;
        this.writer = writer;
        this.reader = reader;
    }

    public String name() { return name; }
    public T create(Entity holder) { return factory.apply(holder); }
    public Tag write(Object value) { return writer.apply(cast(value)); }
    public T read(Entity holder, Tag tag) { return reader.apply(holder, tag); }

    @SuppressWarnings("unchecked")
    private T cast(Object value) { return (T) value; }

    /**
     * NeoForge builds types with AttachmentType.builder; this helper gives a type with no
     * serializer, so serializable() is false.
     */
    public static <T> AttachmentType<T> transientType(String name, Supplier<T> factory) {
        return new AttachmentType<>(name, holder -> factory.get(), null, null);
    }

    public boolean serializable() { return writer != null; }
}
