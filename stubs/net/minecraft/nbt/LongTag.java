// Stand-in for Minecraft's LongTag (not served here): an immutable long value.
package net.minecraft.nbt;

public final class LongTag extends NumericTag {
    private final long data;

    private LongTag(long data) {
        this.data = data;
    }

    /**
     * Always a new object here; the game's valueOf returns shared cached instances for small
     * values.
     */
    public static LongTag valueOf(long data) { return new LongTag(data); }

    @Override
    public byte getId() { return TAG_LONG; }

    // Immutable, so a copy may be the same object.
    @Override
    public LongTag copy() { return this; }

    @Override
    public long getAsLong() { return data; }

    @Override
    public int getAsInt() { return (int) data; }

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
    public boolean equals(Object o) { return o instanceof LongTag t && t.data == data; }

    @Override
    public int hashCode() { return Long.hashCode(data); }
}
