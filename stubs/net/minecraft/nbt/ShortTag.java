// Stand-in for Minecraft's ShortTag (not served here): an immutable short value.
package net.minecraft.nbt;

public final class ShortTag extends NumericTag {
    private final short data;

    private ShortTag(short data) {
        this.data = data;
    }

    /**
     * Always a new object here; the game's valueOf returns shared cached instances for small
     * values.
     */
    public static ShortTag valueOf(short data) { return new ShortTag(data); }

    @Override
    public byte getId() { return TAG_SHORT; }

    // Immutable, so a copy may be the same object.
    @Override
    public ShortTag copy() { return this; }

    @Override
    public long getAsLong() { return data; }

    @Override
    public int getAsInt() { return data; }

    @Override
    public short getAsShort() { return data; }

    @Override
    public byte getAsByte() { return (byte) data; }

    @Override
    public double getAsDouble() { return data; }

    @Override
    public float getAsFloat() { return data; }

    @Override
    public Number getAsNumber() { return data; }

    @Override
    public boolean equals(Object o) { return o instanceof ShortTag t && t.data == data; }

    @Override
    public int hashCode() { return Short.hashCode(data); }
}
