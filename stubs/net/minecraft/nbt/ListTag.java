// Stand-in for Minecraft's ListTag (not served here): tags of one type in order, copied deeply and compared by value.
package net.minecraft.nbt;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class ListTag extends CollectionTag<Tag> {
    private final List<Tag> list = new ArrayList<>();
    private byte type = TAG_END;

    public ListTag() {
    }

    @Override
    public byte getId() { return TAG_LIST; }

    @Override
    public byte getElementType() { return type; }

    @Override
    public ListTag copy() {
        ListTag copy = new ListTag();
        for (Tag tag : list) {
            copy.list.add(tag.copy());
        }
        copy.type = type;
        return copy;
    }

    @Override
    public int size() { return list.size(); }

    @Override
    public boolean isEmpty() { return list.isEmpty(); }

    @Override
    public Tag get(int index) { return list.get(index); }

    /** Refuses (returns false for) a tag of another type than the elements already held. */
    @Override
    public boolean add(Tag tag) {
        if (!accepts(tag)) {
            return false;
        }
        list.add(tag);
        type = tag.getId();
        modCount++;
        return true;
    }

    @Override
    public void add(int index, Tag tag) {
        if (!accepts(tag)) {
            throw mismatch(tag);
        }
        list.add(index, tag);
        type = tag.getId();
        modCount++;
    }

    @Override
    public Tag set(int index, Tag tag) {
        Objects.requireNonNull(tag);
        // Replacing the only element may change the list's type.
        if (tag.getId() != type && list.size() != 1) {
            throw mismatch(tag);
        }
        Tag previous = list.set(index, tag);
        type = tag.getId();
        return previous;
    }

    @Override
    public Tag remove(int index) {
        Tag removed = list.remove(index);
        if (list.isEmpty()) {
            type = TAG_END;
        }
        modCount++;
        return removed;
    }

    /** The compound at index, or a new empty one if there is none. */
    public CompoundTag getCompound(int index) {
        if (index >= 0 && index < list.size() && list.get(index) instanceof CompoundTag compound) {
            return compound;
        }
        return new CompoundTag();
    }

    /** The string at index, or "" if there is none. */
    public String getString(int index) {
        // A tag that is not a string gives the empty string here, unlike the game's ListTag, which
        // returns that tag's SNBT text.
        if (index >= 0 && index < list.size() && list.get(index) instanceof StringTag string) {
            return string.getAsString();
        }
        return "";
    }

    /** The number at index as an int, or 0 if there is none. */
    public int getInt(int index) {
        // Any numeric tag is read here, while the game's ListTag.getInt returns a value only for
        // int tags and 0 for other numbers.
        if (index >= 0 && index < list.size() && list.get(index) instanceof NumericTag number) {
            return number.getAsInt();
        }
        return 0;
    }

    @Override
    public boolean equals(Object o) { return o instanceof ListTag other && other.type == type && other.list.equals(list); }

    @Override
    public int hashCode() { return list.hashCode(); }

    private boolean accepts(Tag tag) {
        Objects.requireNonNull(tag);
        return list.isEmpty() || tag.getId() == type;
    }

    private static UnsupportedOperationException mismatch(Tag tag) {
        return new UnsupportedOperationException("Trying to add tag of type " + tag.getId() + " to list of another type");
    }
}
