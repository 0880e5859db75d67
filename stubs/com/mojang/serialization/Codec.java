// Stand-in for Mojang's DataFixerUpper Codec (not served here): turns a value into an NBT tag and back.
// It offers only the NBT form that saved data and item components use.
package com.mojang.serialization;

import java.util.function.Function;
import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

public interface Codec<A> {
    /**
     * Values go straight to NBT here and a wrong tag throws, unlike DataFixerUpper, where codecs
     * work through DynamicOps and report failure in a DataResult.
     */
    Tag encode(A value);

    /** Throws IllegalArgumentException for a tag that does not hold such a value. */
    A decode(Tag tag);

    static <A> Codec<A> of(Function<A, Tag> encoder, Function<Tag, A> decoder) {
        return new Codec<>() {
            @Override public Tag encode(A value) { return encoder.apply(value); }
            @Override public A decode(Tag tag) { return decoder.apply(tag); }
        };
    }

    default <B> Codec<B> xmap(Function<? super A, ? extends B> to, Function<? super B, ? extends A> from) {
        Codec<A> self = this;
        return of(value -> self.encode(from.apply(value)), tag -> to.apply(self.decode(tag)));
    }

    Codec<String> STRING = of(StringTag::valueOf, tag -> {
        if (!(tag instanceof StringTag text)) throw new IllegalArgumentException("Not a string: " + tag);
        return text.getAsString();
    });
    Codec<Boolean> BOOL = of(value -> ByteTag.valueOf(value), tag -> {
        if (!(tag instanceof NumericTag number)) throw new IllegalArgumentException("Not a boolean: " + tag);
        return number.getAsByte() != 0;
    });
    Codec<Integer> INT = of(IntTag::valueOf, tag -> {
        if (!(tag instanceof NumericTag number)) throw new IllegalArgumentException("Not a number: " + tag);
        return number.getAsInt();
    });
    Codec<CompoundTag> COMPOUND = of(CompoundTag::copy, tag -> {
        if (!(tag instanceof CompoundTag compound)) throw new IllegalArgumentException("Not a compound: " + tag);
        return compound.copy();
    });
}
