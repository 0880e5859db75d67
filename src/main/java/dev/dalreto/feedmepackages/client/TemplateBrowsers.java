/*
 * Resolves the template a cell takes from what is under the mouse. Each registered supplier is
 * asked in registration order and the first non-empty answer wins; failing that, the item in the
 * hovered slot of a container screen is used. Template holds one item or one fluid, normalized to
 * a single unit, and can draw itself as an icon or encode itself as the server's filter key.
 * Registration and lookup share one static map, so hovered sees every supplier registered so far.
 * The cursor helpers turn raw window coordinates into the GUI-scaled ones that screens use.
 */
package dev.dalreto.feedmepackages.client;

import dev.dalreto.feedmepackages.fluid.FluidVariantKey;
import dev.dalreto.feedmepackages.item.ItemVariantKey;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.HolderLookup;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.extensions.common.IClientFluidTypeExtensions;
import net.neoforged.neoforge.fluids.FluidStack;

/**
 * Where a cell template comes from: the material under the mouse in a registered recipe-viewer
 * list, otherwise the item in the hovered menu slot.
 */
public final class TemplateBrowsers {
    private TemplateBrowsers() {}

    /** One item or one fluid, as an icon and as the filter a cell can take. */
    public record Template(ItemStack item, FluidStack fluid) {
        /**
         * Shared empty value: both parts are empty, so isEmpty is true and render draws nothing.
         */
        public static final Template EMPTY = new Template(ItemStack.EMPTY, FluidStack.EMPTY);

        public Template {
            // Callers read both parts without null checks.
            item = item == null ? ItemStack.EMPTY : item;
            fluid = fluid == null ? FluidStack.EMPTY : fluid;
        }

        /** A one-item copy, since stock stacks may carry any count. */
        public static Template of(ItemStack stack) {
            // A null or empty stack maps to EMPTY; any other stack, for example one of 64, becomes
            // a template holding one unit.
            return stack == null || stack.isEmpty() ? EMPTY : new Template(stack.copyWithCount(1), FluidStack.EMPTY);
        }

        public static Template of(FluidStack fluid) {
            // The same rule holds for fluids: the amount is set to 1, so it carries no meaning in
            // a template.
            return fluid == null || fluid.isEmpty() ? EMPTY : new Template(ItemStack.EMPTY, fluid.copyWithAmount(1));
        }

        /** A fresh copy each time, since a caller may use it as a held stack and shrink it. */
        @Override
        public ItemStack item() {
            return item.copy();
        }

        public boolean isEmpty() {
            // A template is empty only when both parts are; the factories never fill both, so a
            // template they build holds either an item or a fluid.
            return item.isEmpty() && fluid.isEmpty();
        }

        /** A 16x16 icon without a count: the item, or the fluid's still texture tinted. */
        public void render(GuiGraphics g, int x, int y) {
            // Item templates take this branch; when a fluid is present, it is drawn instead of any
            // item.
            if (fluid.isEmpty()) {
                if (!item.isEmpty()) g.renderItem(item, x, y);
                return;
            }
            var extensions = IClientFluidTypeExtensions.of(fluid.getFluid());
            ResourceLocation texture = extensions.getStillTexture(fluid);
            // A fluid with no still texture draws nothing.
            if (texture == null) return;
            // Fluid still textures are looked up in the block atlas.
            var sprite = Minecraft.getInstance().getTextureAtlas(InventoryMenu.BLOCK_ATLAS).apply(texture);
            int tint = extensions.getTintColor(fluid);
            // The tint is read as ARGB: bits 16-23 are red, 8-15 green, 0-7 blue, and the unsigned
            // top byte is alpha, each scaled to 0..1. For example, 0x80FF0000 gives red 1.0, green
            // and blue 0, and alpha 128/255, about 0.50.
            g.blit(x, y, 0, 16, 16, sprite, (tint >> 16 & 0xFF) / 255F, (tint >> 8 & 0xFF) / 255F,
                    (tint & 0xFF) / 255F, (tint >>> 24) / 255F);
        }

        /** The key the server decodes for a filter; throws IllegalArgumentException when it has none. */
        String encoded(HolderLookup.Provider registries) {
            // A fluid template encodes as a fluid key; anything else, EMPTY included, goes through
            // the item key.
            return fluid.isEmpty() ? ItemVariantKey.of(item, registries).encoded()
                    : FluidVariantKey.of(fluid, registries).encoded();
        }
    }

    /** Keyed by id, so a viewer that registers again on reload replaces its earlier browser. */
    private static final Map<String, Supplier<Template>> BROWSERS = new LinkedHashMap<>();

    public static void registerMaterial(String id, Supplier<Template> hovered) {
        // Registration order fixes the priority in hovered; putting an id that is already present
        // replaces its supplier in place.
        BROWSERS.put(id, hovered);
    }

    /** The mouse position in GUI-scaled coordinates. */
    public static int cursorX() {
        var mc = Minecraft.getInstance();
        var window = mc.getWindow();
        // Raw window pixels are scaled by the ratio of GUI-scaled width to screen width. For
        // example, x 960 on a 1920-wide screen with a 480-wide scaled GUI gives 240. Math.max
        // keeps a zero width from dividing by zero.
        return (int) (mc.mouseHandler.xpos() * window.getGuiScaledWidth() / Math.max(1, window.getScreenWidth()));
    }

    public static int cursorY() {
        var mc = Minecraft.getInstance();
        var window = mc.getWindow();
        // The vertical axis uses the same scaling.
        return (int) (mc.mouseHandler.ypos() * window.getGuiScaledHeight() / Math.max(1, window.getScreenHeight()));
    }

    /** The first material any browser reports under the mouse, then the hovered slot's item. */
    static Template hovered(Screen screen) {
        // Earlier suppliers shadow later ones: the first non-empty template returned ends the
        // search.
        for (var browser : BROWSERS.values()) {
            try {
                var template = browser.get();
                if (template != null && !template.isEmpty()) return template;
            } catch (RuntimeException | LinkageError notReady) {
                // A viewer that is still loading, or missing, reports nothing.
            }
        }
        // Only container screens have slots; any other screen falls through to EMPTY.
        if (screen instanceof AbstractContainerScreen<?> container) {
            var slot = container.getSlotUnderMouse();
            // Template.of copies one unit, so the slot's own stack is not held.
            if (slot != null && slot.hasItem()) return Template.of(slot.getItem());
        }
        return Template.EMPTY;
    }
}
