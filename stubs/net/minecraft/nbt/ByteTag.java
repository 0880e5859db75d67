// Stand-in for Minecraft's ByteTag (not served here): an immutable byte value.
package net.minecraft.nbt;

public final class ByteTag extends NumericTag {
    private final byte data;

    private ByteTag(byte data) {
        this.data = data;
    }

    /**
     * A new tag is made on each call here, while Minecraft hands out cached instances.
     */
    public static ByteTag valueOf(byte data) { return new ByteTag(data); }

    public static ByteTag valueOf(boolean data) { return new ByteTag(data ? (byte) 1 : 0); }

    @Override
    public byte getId() { return TAG_BYTE; }

    // Immutable, so a copy may be the same object.
    @Override
    public ByteTag copy() { return this; }

    @Override
    public long getAsLong() { return data; }

    @Override
    public int getAsInt() { return data; }

    @Override
    public short getAsShort() { return data; }

    @Override
    public byte getAsByte() { return data; }

    @Override
    public double getAsDouble() { return data; }

    @Override
    public float getAsFloat() { return data; }

    @Override
    public Number getAsNumber() { return data; }

    @Override
    public boolean equals(Object o) { return o instanceof ByteTag t && t.data == data; }

    @Override
    public int hashCode() { return Byte.hashCode(data); }
}
