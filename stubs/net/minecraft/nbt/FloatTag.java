// Stand-in for Minecraft's FloatTag (not served here): an immutable float value.
package net.minecraft.nbt;

public final class FloatTag extends NumericTag {
    private final float data;

    private FloatTag(float data) {
        this.data = data;
    }

    public static FloatTag valueOf(float data) { return new FloatTag(data); }

    @Override
    public byte getId() { return TAG_FLOAT; }

    // Immutable, so a copy may be the same object.
    @Override
    public FloatTag copy() { return this; }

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
    public float getAsFloat() { return data; }

    @Override
    public Number getAsNumber() { return data; }

    // Compared by bits so NaN equals itself and equality matches what is written.
    @Override
    public boolean equals(Object o) { return o instanceof FloatTag t && Float.floatToIntBits(t.data) == Float.floatToIntBits(data); }

    @Override
    public int hashCode() { return Float.hashCode(data); }
}
