// Stand-in for Minecraft's DoubleTag (not served here): an immutable double value.
package net.minecraft.nbt;

public final class DoubleTag extends NumericTag {
    private final double data;

    private DoubleTag(double data) {
        this.data = data;
    }

    public static DoubleTag valueOf(double data) { return new DoubleTag(data); }

    @Override
    public byte getId() { return TAG_DOUBLE; }

    // Immutable, so a copy may be the same object.
    @Override
    public DoubleTag copy() { return this; }

    // Whole-number views round down, as the game does.
    @Override
    public long getAsLong() { return (long) Math.floor(data); }

    @Override
    public int getAsInt() { return (int) Math.floor(data); }

    @Override
    public short getAsShort() { return (short) getAsInt(); }

    @Override
    public byte getAsByte() { return (byte) getAsInt(); }

    @Override
    public double getAsDouble() { return data; }

    @Override
    public float getAsFloat() { return (float) data; }

    @Override
    public Number getAsNumber() { return data; }

    // Compared by bits so NaN equals itself and equality matches what is written.
    @Override
    public boolean equals(Object o) { return o instanceof DoubleTag t && Double.doubleToLongBits(t.data) == Double.doubleToLongBits(data); }

    @Override
    public int hashCode() { return Double.hashCode(data); }
}
