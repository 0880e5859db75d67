/*
 * EMI plugin that connects the logistics panel to EMI during registration. It hides three access
 * items from EMI's list and teaches the panel to recognise EMI's recipe and BoM screens. It also
 * registers the hovered EMI stack as a template source, reserves the panel's rectangles as
 * exclusion areas, and accepts drag-and-drop onto panel cells to set their template. template
 * converts an ingredient of exactly one stack into either a fluid or an item template.
 */
package dev.dalreto.feedmepackages.compat.emi;

import dev.emi.emi.api.EmiApi;
import dev.emi.emi.api.EmiEntrypoint;
import dev.emi.emi.api.EmiPlugin;
import dev.emi.emi.api.EmiRegistry;
import dev.emi.emi.api.stack.EmiIngredient;
import dev.emi.emi.api.stack.EmiStack;
import dev.emi.emi.api.widget.Bounds;
import dev.dalreto.feedmepackages.client.LogisticsPanel;
import dev.dalreto.feedmepackages.client.PanelLayout;
import dev.dalreto.feedmepackages.client.TemplateBrowsers;
import dev.dalreto.feedmepackages.registry.FmpRegistries;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.material.Fluid;
import net.neoforged.neoforge.fluids.FluidStack;

@EmiEntrypoint
public final class FmpEmiPlugin implements EmiPlugin {
    @Override
    public void register(EmiRegistry registry) {
        // Hide the personal access items from EMI's item list.
        registry.removeEmiStacks(stack -> {
            ItemStack item = stack.getItemStack();
            return item.is(FmpRegistries.PERSONAL_PENDANT.get())
                    || item.is(FmpRegistries.PRIVATE_LINK.get())
                    || item.is(FmpRegistries.INCOMPLETE_PRIVATE_LINK.get());
        });
        // EMI screens are recognised by exact class name.
        LogisticsPanel.recipeOverlay("emi", candidate -> candidate != null
                && (candidate.getClass().getName().equals("dev.emi.emi.screen.RecipeScreen")
                || candidate.getClass().getName().equals("dev.emi.emi.screen.BoMScreen")));
        TemplateBrowsers.registerMaterial("emi", () -> template(EmiApi.getHoveredStack(
                TemplateBrowsers.cursorX(), TemplateBrowsers.cursorY(), false).getStack()));
        // Each panel exclusion rectangle is turned into EMI Bounds so EMI keeps its widgets clear
        // of it.
        registry.addGenericExclusionArea((screen, consumer) -> LogisticsPanel.exclusions(screen).forEach(
                rectangle -> consumer.accept(new Bounds(
                        rectangle.x(), rectangle.y(), rectangle.width(), rectangle.height()))));
        // A drop is accepted only when the ingredient converts to a template. The first visible
        // cell containing the point then receives it, and the setTemplate result is returned.
        registry.addGenericDragDropHandler((screen, ingredient, x, y) -> {
            TemplateBrowsers.Template stack = template(ingredient);
            if (stack.isEmpty()) return false;
            for (PanelLayout.CellBox cell : LogisticsPanel.visibleCells(screen)) {
                if (cell.bounds().contains(x, y)) return LogisticsPanel.setTemplate(cell.slot(), stack);
            }
            return false;
        });
    }

    private static TemplateBrowsers.Template template(EmiIngredient ingredient) {
        // Ingredients that expand to several stacks, such as alternatives, yield the empty
        // template.
        if (ingredient == null || ingredient.isEmpty() || ingredient.getEmiStacks().size() != 1) return TemplateBrowsers.Template.EMPTY;
        EmiStack stack = ingredient.getEmiStacks().getFirst();
        // A fluid key becomes a one-unit FluidStack carrying the stack's component changes.
        if (stack.getKey() instanceof Fluid fluid) {
            FluidStack liquid = new FluidStack(fluid, 1);
            liquid.applyComponents(stack.getComponentChanges());
            return TemplateBrowsers.Template.of(liquid);
        }
        return TemplateBrowsers.Template.of(stack.getItemStack());
    }
}
