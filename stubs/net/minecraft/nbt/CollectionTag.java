// Stand-in for Minecraft's CollectionTag (not served here): a tag that is also a list of tags.
package net.minecraft.nbt;

import java.util.AbstractList;

public abstract class CollectionTag<T extends Tag> extends AbstractList<T> implements Tag {
    CollectionTag() {
    }

    /** The type id of the elements, or TAG_END when there are none. */
    public abstract byte getElementType();

    @Override
    public String getAsString() { return new StringTagVisitor().visit(this); }

    @Override
    public String toString() { return getAsString(); }
}
