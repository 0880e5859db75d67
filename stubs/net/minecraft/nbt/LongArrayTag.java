// Stand-in for Minecraft's LongArrayTag (not served here): a long array, copied deeply and compared by value.
package net.minecraft.nbt;

import java.util.Arrays;
import java.util.Objects;

public final class LongArrayTag implements Tag {
    private final long[] data;

    private LongArrayTag(long[] data) {
        this.data = data;
    }

    /** Holds the given array itself, not a copy. */
    public static LongArrayTag valueOf(long[] data) { return new LongArrayTag(Objects.requireNonNull(data)); }

    @Override
    public byte getId() { return TAG_LONG_ARRAY; }

    @Override
    public LongArrayTag copy() { return new LongArrayTag(data.clone()); }

    /** The backing array; changes to it change the tag. */
    public long[] getAsLongArray() { return data; }

    @Override
    public String getAsString() { return new StringTagVisitor().visit(this); }

    @Override
    public boolean equals(Object o) { return o instanceof LongArrayTag t && Arrays.equals(t.data, data); }

    @Override
    public int hashCode() { return Arrays.hashCode(data); }

    @Override
    public String toString() { return getAsString(); }
}
