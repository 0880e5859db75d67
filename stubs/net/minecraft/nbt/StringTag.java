// Stand-in for Minecraft's StringTag (not served here): an immutable text value.
package net.minecraft.nbt;

import java.util.Objects;

public final class StringTag implements Tag {
    private final String data;

    private StringTag(String data) {
        this.data = data;
    }

    public static StringTag valueOf(String data) { return new StringTag(Objects.requireNonNull(data, "Null string not allowed")); }

    @Override
    public byte getId() { return TAG_STRING; }

    // Immutable, so a copy may be the same object.
    @Override
    public StringTag copy() { return this; }

    /** The plain text, unquoted. */
    @Override
    public String getAsString() { return data; }

    @Override
    public boolean equals(Object o) { return o instanceof StringTag t && t.data.equals(data); }

    @Override
    public int hashCode() { return data.hashCode(); }

    @Override
    public String toString() { return new StringTagVisitor().visit(this); }
}
