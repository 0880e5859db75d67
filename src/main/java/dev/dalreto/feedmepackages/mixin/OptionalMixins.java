/*
 * Decides, for each optional integration mixin, whether Mixin should apply it. It matches on the
 * mixin's class-name suffix and hands the check to MixinTransportShapes, MixinCraftingShapes,
 * MixinConsumptionShapes or MaidConsumptionPorts, or reads the target's bytecode itself. While
 * deciding, shouldApplyMixin records outcomes through setMobileStorageReady, recordFxntEmiOrigin,
 * recordFxnt and recordEmi. The public static methods forward compatibility queries to those shape
 * classes, so other code can read every result through this one class. The remaining plugin hooks
 * do nothing.
 */
package dev.dalreto.feedmepackages.mixin;

import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

/** Applies optional integration mixins only when their targets have the expected shape. */
public final class OptionalMixins implements IMixinConfigPlugin {
    /**
     * This field is assigned once, when the class is initialized, so it points at the same list
     * object as MixinCraftingShapes. If that class later assigned a new list to its own field,
     * this field would still hold the old one.
     */
    public static final List<String> CRAFTING_TWEAK_MESSAGES = MixinCraftingShapes.CRAFTING_TWEAK_MESSAGES;

    /** True when the Crafting Tweaks integration is compatible. */
    public static boolean craftingTweaksCompatible() { return MixinCraftingShapes.craftingTweaksCompatible(); }

    /** True when the mounted Crafting Tweaks shape is considered safe. */
    public static boolean craftingTweaksSafe() { return MixinCraftingShapes.craftingTweaksSafe(); }

    /** Profiles the mounted Crafting Tweaks shape. */
    public static boolean craftingTweaksShape(Map<String, ClassNode> nodes) { return MixinCraftingShapes.craftingTweaksShape(nodes); }

    /** True when the Sophisticated integration is compatible. */
    public static boolean sophisticatedCompatible() { return MixinCraftingShapes.sophisticatedCompatible(); }

    /** True when the Fxnt EMI origin hooks are compatible. */
    public static boolean fxntEmiOriginCompatible() { return MixinCraftingShapes.fxntEmiOriginCompatible(); }

    /** True when the EMI transfer hooks are compatible. */
    public static boolean emiTransferCompatible() { return MixinCraftingShapes.emiTransferCompatible(); }

    /** True when the EMI preview hooks are compatible. */
    public static boolean emiPreviewCompatible() { return MixinCraftingShapes.emiPreviewCompatible(); }

    /** True when the Fxnt transfer handler hooks are compatible. */
    public static boolean fxntTransferCompatible() { return MixinCraftingShapes.fxntTransferCompatible(); }

    /**
     * Passes MixinCraftingShapes.fxntPreviewFailures() through and does no filtering of its own.
     */
    public static Set<String> fxntPreviewFailures() { return MixinCraftingShapes.fxntPreviewFailures(); }

    /** Always false. */
    public static boolean emiCompatible() { return false; }

    /** True when the Biotech integration is compatible. */
    public static boolean biotechCompatible() { return MixinTransportShapes.biotechCompatible(); }

    /**
     * Reads the field directly rather than through a method. shouldApplyMixin uses the same value
     * as the required prefix for the target of every Biotech mixin.
     */
    public static String biotechRoot() { return MixinTransportShapes.biotechRoot; }

    /** True when the Phantom 100 flight hooks are compatible. */
    public static boolean phantom100FlightCompatible() { return MixinTransportShapes.phantom100FlightCompatible(); }

    /** True when the factory integration is compatible. */
    public static boolean factoryCompatible() { return MixinTransportShapes.factoryCompatible(); }

    /** True when the mobile storage hook is compatible. */
    public static boolean mobileStorageCompatible() { return MixinTransportShapes.mobileStorageCompatible(); }

    /** True when the maid paper transport hooks are compatible. */
    public static boolean maidPaperCompatible() { return MixinTransportShapes.maidPaperCompatible(); }

    /** True when the maid bee transport hooks are compatible. */
    public static boolean maidBeeCompatible() { return MixinTransportShapes.maidBeeCompatible(); }

    /** True when the Phantom 102 integration is compatible. */
    public static boolean phantom102Compatible() { return MixinTransportShapes.phantom102Compatible(); }

    /** True when the Phantom 102 flight hooks are compatible. */
    public static boolean phantom102FlightCompatible() { return MixinTransportShapes.phantom102FlightCompatible(); }

    /** True when the Phantom 102 belt hooks are compatible. */
    public static boolean phantom102BeltCompatible() { return MixinTransportShapes.phantom102BeltCompatible(); }

    /** True when the Phantom 102 port-return hooks are compatible. */
    public static boolean phantom102PortReturnCompatible() { return MixinTransportShapes.phantom102PortReturnCompatible(); }

    /** True when the Phantom 103 flight hooks are compatible. */
    public static boolean phantom103FlightCompatible() { return MixinTransportShapes.phantom103FlightCompatible(); }

    /** True when the Phantom 103 port hooks are compatible. */
    public static boolean phantom103PortCompatible() { return MixinTransportShapes.phantom103PortCompatible(); }

    /** True when the Phantom 103 belt hooks are compatible. */
    public static boolean phantom103BeltCompatible() { return MixinTransportShapes.phantom103BeltCompatible(); }

    /**
     * This is package-private. shouldApplyMixin uses it as the bytecode check for
     * MobileStorageMixin.
     */
    static boolean hasStorageHook(ClassNode target) { return MixinTransportShapes.hasStorageHook(target); }

    /** True when the SBW ammo hooks are compatible. */
    public static boolean sbwCompatible() { return MixinConsumptionShapes.sbwCompatible(); }

    /** True when the Effortless Building hooks are compatible. */
    public static boolean effortlessCompatible() { return MixinConsumptionShapes.effortlessCompatible(); }

    /** True when the gadget hooks are compatible. */
    public static boolean gadgetsCompatible() { return MixinConsumptionShapes.gadgetsCompatible(); }

    /** True when the TaCZ server hooks are compatible. */
    public static boolean taczCompatible() { return MixinConsumptionShapes.taczCompatible(); }

    /** True when the TaCZ client hooks are compatible. */
    public static boolean taczClientCompatible() { return MixinConsumptionShapes.taczClientCompatible(); }

    /**
     * Callers supply the already-loaded ClassNodes. This class does not load any of them.
     */
    public static boolean hasEffortlessPorts(ClassNode sources, ClassNode build) { return MixinConsumptionShapes.hasEffortlessPorts(sources, build); }

    /**
     * Same contract as hasEffortlessPorts: the caller supplies both nodes.
     */
    public static boolean hasGadgetsPorts(ClassNode sources, ClassNode build) { return MixinConsumptionShapes.hasGadgetsPorts(sources, build); }

    /**
     * Takes the HUD and shoot class nodes. Whether they are read is up to MixinConsumptionShapes.
     */
    public static boolean hasTaczClientPorts(ClassNode hud, ClassNode shoot) { return MixinConsumptionShapes.hasTaczClientPorts(hud, shoot); }

    /**
     * Extends the client check with count and holder nodes. All four are passed through in the
     * order given.
     */
    public static boolean hasTaczCountPorts(ClassNode hud, ClassNode shoot, ClassNode count, ClassNode holder) { return MixinConsumptionShapes.hasTaczCountPorts(hud, shoot, count, holder); }

    /**
     * Server-side TaCZ check over the gun, script and shoot nodes.
     */
    public static boolean hasTaczPorts(ClassNode gun, ClassNode script, ClassNode shoot) { return MixinConsumptionShapes.hasTaczPorts(gun, script, shoot); }

    /**
     * Nothing is prepared here. Every shape check runs lazily, once per mixin, inside
     * shouldApplyMixin.
     */
    @Override
    public void onLoad(String mixinPackage) {
    }

    @Override
    public String getRefMapperConfig() {
        // Returning null makes Mixin use the refmap named in the mixin config itself.
        return null;
    }

    /**
     * Mixin calls this once per mixin and target pair, and a false result skips that mixin. The
     * suffix tests run top to bottom and the first match returns, so a broader test placed above a
     * narrower one would take its mixins.
     */
    @Override
    public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
        if (mixinClassName.endsWith("PaperLegacyAddressMixin")) return MixinTransportShapes.inspectLegacyPaper(targetClassName);
        // Matches every mixin whose simple name starts with Biotech. Because && short-circuits,
        // inspectBiotech() runs before biotechRoot and biotechRouteLanding are read. The two
        // landing mixins are exclusive: if biotechRouteLanding is true, BiotechRouteLandingMixin
        // applies and BiotechTaskLandingMixin is skipped, and if it is false the reverse happens.
        if (mixinClassName.contains(".Biotech")) {
            return MixinTransportShapes.inspectBiotech() && targetClassName.startsWith(MixinTransportShapes.biotechRoot)
                    && (!mixinClassName.endsWith("BiotechRouteLandingMixin") || MixinTransportShapes.biotechRouteLanding)
                    && (!mixinClassName.endsWith("BiotechTaskLandingMixin")
                        || !MixinTransportShapes.biotechRouteLanding);
        }
        if (mixinClassName.endsWith("Phantom100FlightMixin"))
            return MixinTransportShapes.inspectPhantom100Flight(targetClassName);
        // This gate covers every Phantom103 mixin before the specific checks below. A Phantom103
        // mixin that matches none of those checks falls through to the catch-all and applies,
        // provided Phantom 103 is loaded.
        if (mixinClassName.contains(".Phantom103") && !MixinTransportShapes.isPhantom103Loaded()) return false;
        if (mixinClassName.endsWith("Phantom103PortReturnMixin") || mixinClassName.endsWith("Phantom103CarrierBeltMixin"))
            return MixinTransportShapes.inspectPhantom103PortOrBelt(targetClassName, mixinClassName);
        if (mixinClassName.endsWith("Phantom103FlightMixin"))
            return MixinTransportShapes.inspectPhantom103Flight(targetClassName);
        if (mixinClassName.endsWith("Phantom102SettlementMixin"))
            return MixinTransportShapes.inspectPhantom102Settlement(targetClassName);
        if (mixinClassName.endsWith("Phantom102FlightMixin"))
            return MixinTransportShapes.inspectPhantom102Flight(targetClassName);
        if (mixinClassName.endsWith("Phantom102LaunchMixin"))
            return MixinTransportShapes.inspectPhantom102Launch(targetClassName);
        if (mixinClassName.endsWith("Phantom102PortReturnMixin"))
            return MixinTransportShapes.inspectPhantom102PortReturn(targetClassName);
        if (mixinClassName.endsWith("Phantom102BeltMixin"))
            return MixinTransportShapes.inspectPhantom102Belt(targetClassName);
        // The boolean argument selects which maid transport variant is inspected: false here, true
        // for the three bee mixins below.
        if (mixinClassName.endsWith("MaidPaperMixin"))
            return MixinTransportShapes.inspectMaidTransport(false);
        if (mixinClassName.endsWith("MaidBeeTargetMixin") || mixinClassName.endsWith("MaidBeePortMixin")
                || mixinClassName.endsWith("MaidBeeDeliveryMixin"))
            return MixinTransportShapes.inspectMaidTransport(true);
        if (mixinClassName.endsWith("FactoryOrderStampMixin"))
            return MixinTransportShapes.inspectFactoryOrderStamp(targetClassName);
        // Takes no target name, so the decision depends only on the Crafting Tweaks inspection.
        if (mixinClassName.endsWith("CraftingTweaksEditMixin")) return MixinCraftingShapes.inspectCraftingTweaks();
        if (mixinClassName.endsWith("JeiServerEditMixin") || mixinClassName.endsWith("JeiServerResultEditMixin"))
            return MixinCraftingShapes.inspectJeiServerEdit(targetClassName, mixinClassName);
        if (mixinClassName.endsWith("JeiSourcesMixin") || mixinClassName.endsWith("JeiContextSourcesMixin"))
            return MixinCraftingShapes.inspectJeiSources(targetClassName, mixinClassName);
        if (mixinClassName.endsWith("QuarkScreenAllowMixin"))
            return MixinCraftingShapes.inspectQuarkScreenAllow(targetClassName);
        if (mixinClassName.endsWith("SophisticatedRefillMixin") || mixinClassName.endsWith("SophisticatedSourcesMixin"))
            return MixinCraftingShapes.inspectSophisticated();
        if (mixinClassName.endsWith("SophisticatedEmiMixin"))
            return MixinCraftingShapes.inspectSophisticatedEmi(targetClassName);
        if (mixinClassName.endsWith("SophisticatedJeiMixin"))
            return MixinCraftingShapes.inspectSophisticatedJei(targetClassName);
        if (mixinClassName.endsWith("SbwAmmoSourcesMixin") || mixinClassName.endsWith("SbwAmmoCountMixin"))
            return MixinConsumptionShapes.inspectSbw();
        if (mixinClassName.endsWith("MaidMealSourcesMixin") || mixinClassName.endsWith("MaidBowSourcesMixin")
                || mixinClassName.endsWith("MaidProjectileSourcesMixin") || mixinClassName.endsWith("MaidCrossbowSourcesMixin"))
            return MaidConsumptionPorts.inspect(targetClassName, mixinClassName);
        if (mixinClassName.endsWith("MaidPickupMixin")) return MixinConsumptionShapes.inspectMaidPickup(targetClassName);
        if (mixinClassName.endsWith("EffortlessSourcesMixin") || mixinClassName.endsWith("EffortlessBuildMixin"))
            return MixinConsumptionShapes.inspectEffortless();
        if (mixinClassName.endsWith("GadgetSourcesMixin") || mixinClassName.endsWith("GadgetBuildMixin"))
            return MixinConsumptionShapes.inspectGadgets();
        if (mixinClassName.endsWith("TaczAnimationSourcesMixin"))
            return MixinConsumptionShapes.inspectTaczAnimation(targetClassName);
        if (mixinClassName.endsWith("TaczHudSourcesMixin"))
            return MixinConsumptionShapes.inspectTaczClient();
        // These two mixins apply only when taczSharedCount() is false, and TaczAmmoCountMixin
        // below applies only when it is true. So at most one of the two count paths is ever woven.
        // For example, a shared count enables TaczAmmoCountMixin alone.
        if (mixinClassName.endsWith("TaczLegacyHudSourcesMixin") || mixinClassName.endsWith("TaczClientShootMixin"))
            return MixinConsumptionShapes.inspectTaczClient() && !MixinConsumptionShapes.taczSharedCount();
        if (mixinClassName.endsWith("TaczAmmoCountMixin"))
            return MixinConsumptionShapes.inspectTaczClient() && MixinConsumptionShapes.taczSharedCount();
        if (mixinClassName.endsWith("TaczGunSourcesMixin") || mixinClassName.endsWith("TaczScriptSourcesMixin")
                || mixinClassName.endsWith("TaczShootSourcesMixin"))
            return MixinConsumptionShapes.inspectTacz();

        // The remaining adapters are checked against the target's bytecode.
        boolean mobileReceive = mixinClassName.endsWith("MobileReceiveMixin");
        // Exactly one of these flags can be true, because the suffixes are distinct. They choose
        // both the check and the bookkeeping done after it.
        boolean mobile = mixinClassName.endsWith("MobileStorageMixin");
        boolean paperStorage = mixinClassName.endsWith("PaperStorageMixin");
        boolean fxntTransfer = mixinClassName.endsWith("FxntTransferMixin");
        boolean fxntJei = mixinClassName.endsWith("FxntJeiMixin");
        boolean fxntEmi = mixinClassName.endsWith("FxntEmiOriginMixin");
        boolean emiService = mixinClassName.endsWith("EmiPacketSourcesMixin")
                || mixinClassName.endsWith("EmiStandardSourcesMixin")
                || mixinClassName.endsWith("EmiRecipeSourcesMixin")
                || mixinClassName.endsWith("EmiInventorySourcesMixin");
        // Without this line, EmiHandlersMixin would match no flag and the catch-all below would
        // apply it.
        if (mixinClassName.endsWith("EmiHandlersMixin")) return false;
        // Any mixin not matched by name above applies unconditionally, without its target being
        // loaded.
        if (!mobileReceive && !mobile && !paperStorage && !fxntTransfer && !fxntJei && !fxntEmi && !emiService) return true;
        try {
            // A missing target class and an unreadable target are handled separately in the catch
            // blocks below.
            ClassNode target = MixinBytecodeHelper.getClassNode(targetClassName);
            // The nested ternary picks one check per flag. The last branch is reached only when
            // emiService is true, since the line above guarantees one flag is set.
            // MobileReceiveMixin needs sendPackageToPlayer with exactly the descriptor (Player,
            // ItemStack) returning boolean; an overload with other parameters does not count.
            boolean compatible = mobileReceive ? target.methods.stream().anyMatch(m ->
                            m.name.equals("sendPackageToPlayer") && m.desc.equals(
                                    "(Lnet/minecraft/world/entity/player/Player;Lnet/minecraft/world/item/ItemStack;)Z"))
                    : mobile ? hasStorageHook(target)
                        : paperStorage ? MixinTransportShapes.hasPaperStorageHooks(target)
                            : fxntTransfer ? MixinCraftingShapes.hasFxntTransfer(target)
                                : fxntJei ? MixinCraftingShapes.hasFxntPreview(target)
                                    :fxntEmi ? MixinCraftingShapes.hasOriginSend(target, "craft", "(Ldev/emi/emi/api/recipe/EmiRecipe;Ldev/emi/emi/api/recipe/handler/EmiCraftContext;)Z")
                                        : MixinCraftingShapes.hasEmiPort(target,mixinClassName);
            // Records readiness whether the check passed or failed.
            if (mobile) MixinTransportShapes.setMobileStorageReady(compatible);
            // The origin is recorded only on success, keyed by the target class name.
            if (fxntEmi && compatible)  MixinCraftingShapes.recordFxntEmiOrigin(targetClassName);
            // Every incompatible result from a bytecode check is logged, whatever its kind.
            if (!compatible) LogUtils.getLogger().warn("FMP optional adapter {} disabled: incompatible method shape", mixinClassName);
            // recordFxnt and recordEmi run for every bytecode-checked mixin. The flags tell them
            // whether this mixin was one of theirs.
            MixinCraftingShapes.recordFxnt(targetClassName, fxntTransfer, fxntJei, compatible);
           MixinCraftingShapes. recordEmi(mixinClassName, emiService, compatible);
            return compatible;
        } catch (ClassNotFoundException absent) {
           // A missing target class is recorded as incompatible but, unlike an unreadable one, is
           // not logged.
           MixinCraftingShapes. recordFxnt(targetClassName, fxntTransfer, fxntJei, false);
            MixinCraftingShapes.recordEmi(mixinClassName, emiService, false);
            return false;
        } catch (IOException unreadable) {
            // Because the exception is the last logger argument, SLF4J prints its stack trace
            // after the message.
            MixinCraftingShapes.recordFxnt(targetClassName, fxntTransfer, fxntJei, false);
            MixinCraftingShapes.recordEmi(mixinClassName, emiService, false);
            LogUtils.getLogger().warn("FMP optional service port disabled: cannot inspect {}", targetClassName, unreadable);
            return false;
        }
    }

    /**
     * Target sets are not used. Every decision is made per mixin in shouldApplyMixin.
     */
    @Override
    public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {
    }

    @Override
    public List<String> getMixins() {
        // Null adds no mixins beyond those listed in the config.
        return null;
    }

    /**
     * No bytecode is changed before application; the shape checks have already run.
     */
    @Override
    public void preApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
    }

    /**
     * Nothing is done after application.
     */
    @Override
    public void postApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
    }
}
