/*
 * Turns an item stack into a key made of its saved one-item form, its canonical text and its max
 * stack size. of normalizes to one item, and it rejects stacks that do not survive a save and
 * parse. decode accepts text only if re-saving the parsed stack gives the same tag. stack rebuilds
 * real stacks from the stored tag on demand.
 */
package dev.dalreto.feedmepackages.item;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import dev.dalreto.feedmepackages.domain.MaterialVariant;

import java.nio.charset.StandardCharsets;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.StringTagVisitor;
import net.minecraft.nbt.Tag;
import net.minecraft.nbt.TagParser;
import net.minecraft.world.item.ItemStack;

/**
 * Identifies an item by the canonical text of a one-item template, the item twin of
 * FluidVariantKey. Equality and hashing use only that text.
 */
public final class ItemVariantKey implements MaterialVariant {
    /**
     * Applies both to the canonical text built in the constructor and to raw text given to decode.
     */
    public static final int MAX_BYTES = 1024;
    private final CompoundTag template;
    private final String canonical;
    private final int stackSize;

    private ItemVariantKey(CompoundTag template, int stackSize) {
        // The tag is copied, so later edits to the caller's tag cannot change the key.
        this.template = template.copy();
        this.stackSize = stackSize;
        // canonical is derived once from the stored tag. equals, hashCode and encoded all rely on
        // it.
        canonical = new StringTagVisitor().visit(this.template);
        // The limit counts UTF-8 bytes of the canonical text, not characters.
        if (canonical.getBytes(StandardCharsets.UTF_8).length > MAX_BYTES) {
            throw new IllegalArgumentException("Item template exceeds 1024 bytes");
        }
    }

    public static ItemVariantKey of(ItemStack stack, HolderLookup.Provider registries) {
        if (stack.isEmpty()) throw new IllegalArgumentException("Empty item template");
        // Normalizing to one item gives the same stack one key at any count.
        var variant = stack.copyWithCount(1);
        // stackSize records the item's max stack size at key creation. It is not re-read later.
        var key = new ItemVariantKey((CompoundTag) variant.save(registries), variant.getMaxStackSize());
        // Rejects items whose components change when saved and parsed again.
        if (!ItemStack.matches(variant, key.stack(registries, 1))) {
            throw new IllegalArgumentException("Item components cannot round-trip without alteration");
        }
        return key;
    }

    public static ItemVariantKey decode(String encoded, HolderLookup.Provider registries) {
        // The size check runs before parsing, so oversized text is rejected without any parse
        // work.
        if (encoded.getBytes(StandardCharsets.UTF_8).length > MAX_BYTES) {
            throw new IllegalArgumentException("Item template exceeds 1024 bytes");
        }
        try {
            var tag = TagParser.parseTag(encoded);
            // Encodings must carry the count as an int equal to 1.
            if (!tag.contains("count", Tag.TAG_INT) || tag.getInt("count") != 1) {
                throw new IllegalArgumentException("Item template must contain exactly one item");
            }
            var stack = ItemStack.parse(registries, tag).orElseThrow(
                    () -> new IllegalArgumentException("Unknown item template"));
            // of runs the round-trip and size checks again on the parsed stack.
            var key = of(stack, registries);
            // Re-saving and comparing rejects extra fields and alternate spellings, so each item
            // has exactly one encoding.
            if (!key.template.equals(tag)) {
                throw new IllegalArgumentException("Item template has unknown or noncanonical data");
            }
            return key;
        } catch (CommandSyntaxException invalid) {
            throw new IllegalArgumentException("Malformed item template", invalid);
        }
    }

    @Override
    public int stackSize() {
        return stackSize;
    }

    public ItemStack stack(HolderLookup.Provider registries, int count) {
        // Zero or negative counts throw rather than produce an empty stack.
        if (count < 1) throw new IllegalArgumentException("Materialized item count must be positive");
        // The template is parsed on every call and throws if the registries no longer accept it.
        return ItemStack.parse(registries, template.copy())
                .orElseThrow(() -> new IllegalArgumentException("Item template no longer decodes"))
                .copyWithCount(count);
    }

    public String encoded() {
        return canonical;
    }

    @Override
    public boolean equals(Object other) {
        // Only canonical is compared. Two keys with equal text are equal even if their stackSize
        // values differ.
        return other instanceof ItemVariantKey key && canonical.equals(key.canonical);
    }

    @Override
    public int hashCode() {
        // Hashes the same text equals compares, keeping the two consistent.
        return canonical.hashCode();
    }

    @Override
    public String toString() {
        // Shows only the item id. Components are left out.
        return template.getString("id");
    }
}
