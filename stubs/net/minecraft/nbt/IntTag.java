// Stand-in for Minecraft's IntTag (not served here): an immutable int value.
package net.minecraft.nbt;

public final class IntTag extends NumericTag {
    private final int data;

    private IntTag(int data) {
        this.data = data;
    }

    /**
     * A new tag is made on each call here, while Minecraft reuses cached tags for small values.
     */
    public static IntTag valueOf(int data) { return new IntTag(data); }

    @Override
    public byte getId() { return TAG_INT; }

    // Immutable, so a copy may be the same object.
    @Override
    public IntTag copy() { return this; }

    @Override
    public long getAsLong() { return data; }

    @Override
    public int getAsInt() { return data; }

    @Override
    public short getAsShort() { return (short) data; }

    @Override
    public byte getAsByte() { return (byte) data; }

    @Override
    public double getAsDouble() { return data; }

    @Override
    public float getAsFloat() { return data; }

    @Override
    public Number getAsNumber() { return data; }

    @Override
    public boolean equals(Object o) { return o instanceof IntTag t && t.data == data; }

    @Override
    public int hashCode() { return Integer.hashCode(data); }
}
