// Stand-in for Minecraft's CompoundTag (not served here): named tags, copied deeply and compared by value.
package net.minecraft.nbt;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

public class CompoundTag implements Tag {
    /** For contains(key, type): any of byte, short, int, long, float or double. */
    private static final int ANY_NUMERIC = 99;

    private final Map<String, Tag> tags = new HashMap<>();

    public CompoundTag() {
    }

    @Override
    public byte getId() { return TAG_COMPOUND; }

    @Override
    public CompoundTag copy() {
        CompoundTag copy = new CompoundTag();
        tags.forEach((key, tag) -> copy.tags.put(key, tag.copy()));
        return copy;
    }

    public Set<String> getAllKeys() { return tags.keySet(); }

    public int size() { return tags.size(); }

    public boolean isEmpty() { return tags.isEmpty(); }

    public Tag get(String key) { return tags.get(key); }

    /** Returns the tag previously under key, or null. */
    public Tag put(String key, Tag tag) {
        return tags.put(Objects.requireNonNull(key), Objects.requireNonNull(tag, "Invalid null NBT value"));
    }

    public void remove(String key) { tags.remove(key); }

    public boolean contains(String key) { return tags.containsKey(key); }

    public boolean contains(String key, int type) {
        byte id = getTagType(key);
        return id == type || type == ANY_NUMERIC && id >= TAG_BYTE && id <= TAG_DOUBLE;
    }

    /** The type id of the tag under key, or TAG_END if absent. */
    public byte getTagType(String key) {
        Tag tag = tags.get(key);
        return tag == null ? TAG_END : tag.getId();
    }

    public void putByte(String key, byte value) { put(key, ByteTag.valueOf(value)); }

    public void putShort(String key, short value) { put(key, ShortTag.valueOf(value)); }

    public void putInt(String key, int value) { put(key, IntTag.valueOf(value)); }

    public void putLong(String key, long value) { put(key, LongTag.valueOf(value)); }

    public void putFloat(String key, float value) { put(key, FloatTag.valueOf(value)); }

    public void putDouble(String key, double value) { put(key, DoubleTag.valueOf(value)); }

    public void putString(String key, String value) { put(key, StringTag.valueOf(value)); }

    public void putIntArray(String key, int[] value) { put(key, IntArrayTag.valueOf(value)); }

    public void putBoolean(String key, boolean value) { put(key, ByteTag.valueOf(value)); }

    /** Stored as four ints: most significant bits high and low, then least significant high and low. */
    public void putUUID(String key, UUID value) {
        long most = value.getMostSignificantBits();
        long least = value.getLeastSignificantBits();
        put(key, IntArrayTag.valueOf(new int[] {(int) (most >> 32), (int) most, (int) (least >> 32), (int) least}));
    }

    public boolean hasUUID(String key) {
        return tags.get(key) instanceof IntArrayTag array && array.getAsIntArray().length == 4;
    }

    /** Throws IllegalArgumentException if key does not hold a UUID. */
    public UUID getUUID(String key) {
        if (!hasUUID(key)) {
            throw new IllegalArgumentException("Expected UUID-Tag to be of type IntArrayTag of length 4 under '" + key + "'");
        }
        int[] ints = ((IntArrayTag) tags.get(key)).getAsIntArray();
        return new UUID((long) ints[0] << 32 | ints[1] & 0xFFFFFFFFL, (long) ints[2] << 32 | ints[3] & 0xFFFFFFFFL);
    }

    public byte getByte(String key) { return tags.get(key) instanceof NumericTag n ? n.getAsByte() : 0; }

    public short getShort(String key) { return tags.get(key) instanceof NumericTag n ? n.getAsShort() : 0; }

    public int getInt(String key) { return tags.get(key) instanceof NumericTag n ? n.getAsInt() : 0; }

    public long getLong(String key) { return tags.get(key) instanceof NumericTag n ? n.getAsLong() : 0L; }

    public float getFloat(String key) { return tags.get(key) instanceof NumericTag n ? n.getAsFloat() : 0.0F; }

    public double getDouble(String key) { return tags.get(key) instanceof NumericTag n ? n.getAsDouble() : 0.0; }

    public boolean getBoolean(String key) { return getByte(key) != 0; }

    /** The text under key, or "" if absent or not a string. */
    public String getString(String key) { return tags.get(key) instanceof StringTag s ? s.getAsString() : ""; }

    /** The backing array under key, or a new empty one if absent or not an int array. */
    public int[] getIntArray(String key) { return tags.get(key) instanceof IntArrayTag a ? a.getAsIntArray() : new int[0]; }

    /** The compound under key, or a new empty one (not stored) if absent or not a compound. */
    public CompoundTag getCompound(String key) { return tags.get(key) instanceof CompoundTag c ? c : new CompoundTag(); }

    /** The list under key, or a new empty one (not stored) if absent, not a list, or holding another element type. */
    public ListTag getList(String key, int elementType) {
        if (tags.get(key) instanceof ListTag list && (list.isEmpty() || list.getElementType() == elementType)) {
            return list;
        }
        return new ListTag();
    }

    @Override
    public String getAsString() { return new StringTagVisitor().visit(this); }

    @Override
    public boolean equals(Object o) { return o instanceof CompoundTag other && other.tags.equals(tags); }

    @Override
    public int hashCode() { return tags.hashCode(); }

    @Override
    public String toString() { return getAsString(); }
}
