// Stand-in for Minecraft's NumericTag (not served here): a number tag that converts to every numeric type.
package net.minecraft.nbt;

public abstract class NumericTag implements Tag {
    NumericTag() {
    }

    public abstract long getAsLong();

    public abstract int getAsInt();

    public abstract short getAsShort();

    public abstract byte getAsByte();

    public abstract double getAsDouble();

    public abstract float getAsFloat();

    public abstract Number getAsNumber();

    @Override
    public String getAsString() { return new StringTagVisitor().visit(this); }

    @Override
    public String toString() { return getAsString(); }
}
