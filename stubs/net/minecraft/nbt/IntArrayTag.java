// Stand-in for Minecraft's IntArrayTag (not served here): an int array, copied deeply and compared by value.
package net.minecraft.nbt;

import java.util.Arrays;
import java.util.Objects;

public final class IntArrayTag implements Tag {
    private final int[] data;

    private IntArrayTag(int[] data) {
        this.data = data;
    }

    /** Holds the given array itself, not a copy. */
    public static IntArrayTag valueOf(int[] data) { return new IntArrayTag(Objects.requireNonNull(data)); }

    @Override
    public byte getId() { return TAG_INT_ARRAY; }

    @Override
    public IntArrayTag copy() { return new IntArrayTag(data.clone()); }

    /** The backing array; changes to it change the tag. */
    public int[] getAsIntArray() { return data; }

    @Override
    public String getAsString() { return new StringTagVisitor().visit(this); }

    @Override
    public boolean equals(Object o) { return o instanceof IntArrayTag t && Arrays.equals(t.data, data); }

    @Override
    public int hashCode() { return Arrays.hashCode(data); }

    @Override
    public String toString() { return getAsString(); }
}
