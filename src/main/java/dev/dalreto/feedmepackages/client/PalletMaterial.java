package dev.dalreto.feedmepackages.client;

import dev.dalreto.feedmepackages.fluid.FluidVariantKey;
import dev.dalreto.feedmepackages.item.ItemVariantKey;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.fluids.FluidStack;

/** Client cargo state as an encoded variant plus cached template geometry. */
public record PalletMaterial(String encoded, TemplateBrowsers.Template template) {
    /** Empty cargo state. */
    public static final PalletMaterial EMPTY = new PalletMaterial("", TemplateBrowsers.Template.EMPTY);

    /** Return empty or a fresh item/fluid cargo template from one stack. */
    public static PalletMaterial of(ItemStack stack) {
        // An empty stack maps to the shared EMPTY. A non-empty stack reads the local player's
        // registries, so a player must exist.
        return stack.isEmpty()
                ? EMPTY
                : new PalletMaterial(
                        ItemVariantKey.of(stack, Minecraft.getInstance().player.registryAccess()).encoded(),
                        TemplateBrowsers.Template.of(stack));
    }

    /** Rebuild the reusable client template for one encoded material. */
    public static PalletMaterial decode(String encoded) {
        if (encoded.isEmpty()) {
            return EMPTY;
        }
        RegistryAccess registries = Minecraft.getInstance().player.registryAccess();
        // The "fluid:" prefix selects fluid decoding with the prefix stripped, and any other
        // non-empty string is decoded as an item. Either way the template is built from a one-unit
        // stack.
        return new PalletMaterial(encoded, encoded.startsWith("fluid:")
                ? TemplateBrowsers.Template.of(FluidVariantKey.decode(
                        encoded.substring("fluid:".length()), registries).stack(registries, 1))
                : TemplateBrowsers.Template.of(ItemVariantKey.decode(encoded, registries).stack(registries, 1)));
    }

    /** Return whether no material remains. */
    public boolean isEmpty() {
        return encoded.isEmpty();
    }

    /** Return whether cached item geometry is {@code item}. */
    public boolean is(Item item) {
        return this.template.item().is(item);
    }

    /** Return the cached item template. */
    public ItemStack item() {
        return this.template.item();
    }

    /** Return the cached fluid template. */
    public FluidStack fluid() {
        return this.template.fluid();
    }

    /** Return the cached fluid or item hover name. */
    public Component getHoverName() {
        // Fluid wins whenever the cached fluid is non-empty, and the item name is used only
        // otherwise.
        return fluid().isEmpty() ? item().getHoverName() : fluid().getHoverName();
    }

    /** Render cached fluid or item geometry through the template. */
    public void render(GuiGraphics g, int x, int y) {
        this.template.render(g, x, y);
    }

    /** Compare cargo by stable encoded variant identity. */
    @Override
    public boolean equals(Object other) {
        // Equality ignores the template, so two materials with the same encoded string are equal
        // even if their cached geometry differs. hashCode matches this.
        return other instanceof PalletMaterial material && encoded.equals(material.encoded);
    }

    /** Hash cargo by stable encoded variant identity. */
    @Override
    public int hashCode() {
        return encoded.hashCode();
    }
}
