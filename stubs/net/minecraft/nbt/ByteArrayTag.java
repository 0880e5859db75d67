// Stand-in for Minecraft's ByteArrayTag (not served here): a byte array, copied deeply and compared by value.
package net.minecraft.nbt;

import java.util.Arrays;
import java.util.Objects;

public final class ByteArrayTag implements Tag {
    private final byte[] data;

    private ByteArrayTag(byte[] data) {
        this.data = data;
    }

    /** Holds the given array itself, not a copy. */
    public static ByteArrayTag valueOf(byte[] data) { return new ByteArrayTag(Objects.requireNonNull(data)); }

    @Override
    public byte getId() { return TAG_BYTE_ARRAY; }

    @Override
    public ByteArrayTag copy() { return new ByteArrayTag(data.clone()); }

    /** The backing array; changes to it change the tag. */
    public byte[] getAsByteArray() { return data; }

    @Override
    public String getAsString() { return new StringTagVisitor().visit(this); }

    @Override
    public boolean equals(Object o) { return o instanceof ByteArrayTag t && Arrays.equals(t.data, data); }

    @Override
    public int hashCode() { return Arrays.hashCode(data); }

    @Override
    public String toString() { return getAsString(); }
}
