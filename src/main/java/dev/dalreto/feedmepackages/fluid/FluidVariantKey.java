/*
 * Identifies a fluid and its components apart from amount by saving a 1 mB copy as an NBT template
 * and using that tag's SNBT text as the canonical form for equality, hashing and encoding. of
 * builds a key from a stack and requires the template to reload into a matching stack. decode
 * parses text, requires an amount of exactly 1, rebuilds through of and accepts only when the
 * rebuilt template equals the parsed tag, so only canonical text decodes. stack makes a FluidStack
 * of any positive amount from the template.
 */
package dev.dalreto.feedmepackages.fluid;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import dev.dalreto.feedmepackages.domain.MaterialVariant;

import java.nio.charset.StandardCharsets;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.StringTagVisitor;
import net.minecraft.nbt.Tag;
import net.minecraft.nbt.TagParser;
import net.neoforged.neoforge.fluids.FluidStack;

public final class FluidVariantKey implements MaterialVariant {
    public static final int MILLIBUCKETS_PER_BUCKET = 1000;
    /**
     * One group is 8000 mB, eight buckets.
     */
    public static final int MILLIBUCKETS_PER_GROUP = 8000;
    public static final int MAX_BYTES = 1024;
    private final CompoundTag template;
    private final String canonical;

    private FluidVariantKey(CompoundTag template) {
        // Copying the tag keeps later changes to the caller's tag from altering the key, and
        // canonical is taken from that copy.
        this.template = template.copy();
        canonical = new StringTagVisitor().visit(this.template);
        // The 1024-byte limit counts UTF-8 bytes of the canonical text.
        if (canonical.getBytes(StandardCharsets.UTF_8).length > MAX_BYTES) {
            throw new IllegalArgumentException("Fluid template exceeds 1024 bytes");
        }
    }

    public static FluidVariantKey of(FluidStack stack, HolderLookup.Provider registries) {
        if (stack.isEmpty()) throw new IllegalArgumentException("Empty fluid template");
        // Setting the amount to 1 makes 500 mB and 2000 mB of the same fluid give equal keys.
        var variant = stack.copyWithAmount(1);
        var key = new FluidVariantKey((CompoundTag) variant.save(registries));
        // Fluids whose saved data do not reload into a matching stack are refused.
        if (!FluidStack.matches(variant, key.stack(registries, 1))) {
            throw new IllegalArgumentException("Fluid components cannot round-trip without alteration");
        }
        return key;
    }

    public static FluidVariantKey decode(String encoded, HolderLookup.Provider registries) {
        // Length is checked before parsing, so oversized text is refused without being parsed.
        if (encoded.getBytes(StandardCharsets.UTF_8).length > MAX_BYTES) {
            throw new IllegalArgumentException("Fluid template exceeds 1024 bytes");
        }
        try {
            var tag = TagParser.parseTag(encoded);
            // The amount must be an int tag equal to 1; amount 2 is refused.
            if (!tag.contains("amount", Tag.TAG_INT) || tag.getInt("amount") != 1) {
                throw new IllegalArgumentException("Fluid template must contain exactly one mB");
            }
            var stack = FluidStack.parse(registries, tag).orElseThrow(
                    () -> new IllegalArgumentException("Unknown fluid template"));
            var key = of(stack, registries);
            // Re-saving the parsed stack and comparing with the parsed tag refuses extra keys and
            // any data that would not save back identically.
            if (!key.template.equals(tag)) {
                throw new IllegalArgumentException("Fluid template has unknown or noncanonical data");
            }
            return key;
        } catch (CommandSyntaxException invalid) {
            throw new IllegalArgumentException("Malformed fluid template", invalid);
        }
    }

    @Override
    public int stackSize() {
        return MILLIBUCKETS_PER_GROUP;
    }

    @Override
    public int batchLimit() {
        return Integer.MAX_VALUE;
    }

    public FluidStack stack(HolderLookup.Provider registries, int amount) {
        if (amount < 1) throw new IllegalArgumentException("Materialized fluid amount must be positive");
        // Parsing a copy leaves the template untouched, and a fluid that the registries no longer
        // resolve throws.
        return FluidStack.parse(registries, template.copy())
                .orElseThrow(() -> new IllegalArgumentException("Fluid template no longer decodes"))
                .copyWithAmount(amount);
    }

    public String encoded() {
        return canonical;
    }

    @Override
    public boolean equals(Object other) {
        // Equality and hashing use only the canonical text.
        return other instanceof FluidVariantKey key && canonical.equals(key.canonical);
    }

    @Override
    public int hashCode() {
        return canonical.hashCode();
    }

    @Override
    public String toString() {
        // Shows only the template's id entry.
        return template.getString("id");
    }
}
