/*
 * Defines the server config for cache capacities, content deny and allow lists, and the on/off
 * switches for each integration, and exposes them as immutable snapshots. The spec is built once
 * in the static initializer. On load or reload, refreshServer reads every value into a new Enabled
 * and Rules and publishes them through volatile fields, so callers of rules() and the feature
 * getters never read the live config directly. Unloading the spec, a spec that is not loaded, or a
 * runtime error while reading all fall back to the full defaults: every integration on, default
 * capacities for levels one to five, and empty lists.
 */
package dev.dalreto.feedmepackages;

import dev.dalreto.feedmepackages.domain.CacheCapacity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.IntStream;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.neoforge.common.ModConfigSpec;

public final class FmpConfig {
    private FmpConfig() {}

    public static final ModConfigSpec SERVER_SPEC;
    public static final ModConfigSpec.BooleanValue TACZ;
    public static final ModConfigSpec.BooleanValue WAND;
    public static final ModConfigSpec.BooleanValue GADGETS;
    public static final ModConfigSpec.BooleanValue EFFORTLESS;
    public static final ModConfigSpec.BooleanValue JEI;
    public static final ModConfigSpec.BooleanValue EMI;
    public static final ModConfigSpec.BooleanValue FXNT;
    public static final ModConfigSpec.BooleanValue SOPHISTICATED;
    public static final ModConfigSpec.BooleanValue MAID;
    public static final ModConfigSpec.BooleanValue FACTORY;
    public static final ModConfigSpec.BooleanValue SBW;

    /**
     * Immutable snapshot of the switches, replaced as a whole so the getters below read one
     * consistent object.
     */
    private record Enabled(boolean tacz, boolean wand, boolean gadgets, boolean effortless,
                           boolean jei, boolean emi, boolean fxnt, boolean sophisticated,
                           boolean maid, boolean factory, boolean sbw) {}

    private static final Enabled DEFAULTS = new Enabled(
            true, true, true, true, true, true, true, true, true, true, true);
    /**
     * Volatile so that a snapshot published by a config event is seen by other threads reading the
     * getters.
     */
    private static volatile Enabled enabled = DEFAULTS;

    /**
     * Index i holds the value for level i + 1, filled in that order by the static initializer and
     * read by position in refreshServer.
     */
    public static final List<ModConfigSpec.IntValue> SLOTS = new ArrayList<>();
    public static final List<ModConfigSpec.IntValue> GROUPS = new ArrayList<>();
    public static final ModConfigSpec.ConfigValue<List<? extends String>> DENIED;
    public static final ModConfigSpec.ConfigValue<List<? extends String>> ALLOWED;

    public record Rules(List<CacheCapacity> levels, Set<String> denied, Set<String> allowed) {
        public Rules {
            // Copies into unmodifiable collections, so later changes to the caller's lists or sets
            // do not reach the snapshot; a null element makes these copies throw.
            levels = List.copyOf(levels);
            denied = Set.copyOf(denied);
            allowed = Set.copyOf(allowed);
            if (levels.size() != 5) throw new IllegalArgumentException("Five levels required");
        }
        /**
         * Levels are one-based: capacity(1) reads index 0 and capacity(5) reads index 4, while 0
         * or 6 throws IndexOutOfBoundsException.
         */
        public CacheCapacity capacity(int level) { return levels.get(level - 1); }
    }

    private static Rules defaults() {
        return new Rules(IntStream.rangeClosed(1, 5).mapToObj(CacheCapacity::defaults).toList(),
                Set.of(), Set.of());
    }
    private static volatile Rules rules = defaults();

    static {
        // Keys defined below are nested under this section, for example compatibility.tacz_ammo,
        // until the matching pop.
        ModConfigSpec.Builder b = new ModConfigSpec.Builder().push("compatibility");
        TACZ = b.comment("Supply cached loose ammunition to native TaCZ reload and inventory-fed shooting.")
                .define("tacz_ammo", true);
        WAND = b.comment("Supply the worn cache through Construction Wand KOTS native container API.")
                .define("construction_wand", true);
        GADGETS = b.comment("Supply cached blocks to Building Gadgets 2 with native placement payment verification.")
                .define("building_gadgets", true);
        EFFORTLESS = b.comment("Supply plain cached blocks to Effortless Building native inventory requests.")
                .define("effortless_building", true);
        JEI = b.comment("Supply cache materials to native JEI transfers.").define("jei_crafting", true);
        EMI = b.comment("Supply cache materials to native EMI transfers.").define("emi_crafting", true);
        FXNT = b.comment("Add cache sources to Create: Storage native recipe transfers.")
                .define("fxnt_materials", true);
        SOPHISTICATED = b.comment("Add cache sources to Sophisticated Backpacks and Storage crafting upgrades. Legacy setting name is retained.")
                .define("sophisticated_backpacks", true);
        MAID = b.comment("Allow ordinary pendant supplies and direct replenishment for tamed Touhou Little Maids.")
                .define("touhou_little_maid", true);
        FACTORY = b.comment("Use Factory Logistics native ordinary-item dispatch when it replaces Create logistics.")
                .define("factory_logistics", true);
        SBW = b.comment("Supply ordinary cached ammunition to native held Superb Warfare guns and the current vehicle weapon seat only.")
                .define("superb_warfare_ammo", true);
        b.pop();
        b.push("cache");
        for (int level = 1; level <= 5; level++) {
            CacheCapacity value = CacheCapacity.defaults(level);
            // Yields keys such as level_3_slots, defaulting to level 3's built-in capacity and
            // limited to 1 through MAX_SLOTS.
            SLOTS.add(b.defineInRange("level_" + level + "_slots", value.slots(), 1, CacheCapacity.MAX_SLOTS));
            GROUPS.add(b.comment("Native item stacks or 8000 mB groups; bounded to avoid integer overflow for either kind.")
                    .defineInRange("level_" + level + "_groups", value.groups(), 1, CacheCapacity.MAX_GROUPS));
        }
        b.pop();
        b.push("content");
        DENIED = b.comment("Item/fluid IDs or #tags denying new storage and requests. Existing stock remains extractable.")
                .defineListAllowEmpty("denied_items", List.of(), () -> "minecraft:dragon_egg", FmpConfig::contentId);
        ALLOWED = b.comment("Overrides configurable deny lists/tags only; never item identity, containment, or permission checks.")
                .defineListAllowEmpty("allowed_items", List.of(), () -> "minecraft:dragon_egg", FmpConfig::contentId);
        b.pop();
        SERVER_SPEC = b.build();
    }

    public static Rules rules() { return rules; }
    /**
     * Accepts strings of at most 256 characters that parse as a resource location after dropping
     * one leading '#' for tags; "#minecraft:logs" is checked as "minecraft:logs", and non-strings
     * fail.
     */
    private static boolean contentId(Object value) {
        if (!(value instanceof String text) || text.length() > 256) return false;
        return ResourceLocation.tryParse(text.startsWith("#") ? text.substring(1) : text) != null;
    }

    public static boolean taczAmmoEnabled() { return enabled.tacz; }
    public static boolean constructionWandEnabled() { return enabled.wand; }
    public static boolean gadgetsEnabled() { return enabled.gadgets; }
    public static boolean effortlessEnabled() { return enabled.effortless; }
    public static boolean jeiCraftingEnabled() { return enabled.jei; }
    public static boolean emiCraftingEnabled() { return enabled.emi; }
    public static boolean fxntMaterialsEnabled() { return enabled.fxnt; }
    public static boolean sophisticatedEnabled() { return enabled.sophisticated; }
    public static boolean factoryLogisticsEnabled() { return enabled.factory; }
    public static boolean sbwEnabled() { return enabled.sbw; }
    public static boolean maidEnabled() { return enabled.maid; }

    public static void register(ModContainer container, IEventBus bus) {
        container.registerConfig(ModConfig.Type.SERVER, SERVER_SPEC);
        // Loading and reloading share one path, and refresh ignores events for any other spec.
        bus.addListener((ModConfigEvent.Loading event) -> refresh(event.getConfig()));
        bus.addListener((ModConfigEvent.Reloading event) -> refresh(event.getConfig()));
        bus.addListener((ModConfigEvent.Unloading event) -> {
            // Only this spec's unload resets the snapshots, so other configs unloading leave them
            // in place.
            if (event.getConfig().getSpec() == SERVER_SPEC) {
                enabled = DEFAULTS;
                rules = defaults();
            }
        });
    }

    private static void refresh(ModConfig config) {
        if (config.getSpec() == SERVER_SPEC) refreshServer();
    }

    public static void refreshServer() {
        // Without a loaded spec there are no values to read, so the defaults are published and the
        // try is skipped.
        if (!SERVER_SPEC.isLoaded()) {
            enabled = DEFAULTS;
            rules = defaults();
            return;
        }
        try {
            ArrayList<CacheCapacity> levels = new ArrayList<>();
            for (int i = 0; i < 5; i++) {
                // CacheCapacity.configured turns each level's slot and group counts into a
                // capacity, and a RuntimeException from it lands in the catch.
                levels.add(CacheCapacity.configured(SLOTS.get(i).get(), GROUPS.get(i).get()));
            }
            // The config lists are copied into sets, so duplicate entries collapse; building next
            // before assigning either field means a failure here leaves both snapshots untouched
            // until the catch resets them.
            Rules next = new Rules(levels, new HashSet<>(DENIED.get()), new HashSet<>(ALLOWED.get()));
            enabled = new Enabled(TACZ.get(), WAND.get(), GADGETS.get(), EFFORTLESS.get(),
                    JEI.get(), EMI.get(), FXNT.get(), SOPHISTICATED.get(), MAID.get(),
                    FACTORY.get(), SBW.get());
            // enabled is published before rules, so a reader between these two writes can see the
            // new switches with the previous rules.
            rules = next;
        } catch (RuntimeException invalid) {
            // Reject both rules and feature switches together.
            enabled = DEFAULTS;
            rules = defaults();
            FeedMePackages.LOGGER.error("FMP configuration rejected; using complete defaults", invalid);
        }
    }
}
