// Stand-in for Minecraft's ProjectileWeaponItem (not served here): a bow-like weapon and the ammunition it takes.
package net.minecraft.world.item;

import java.util.function.Predicate;

/**
 * Minecraft's class also sets a default range and does the shooting; this one only names
 * ammunition.
 */
public abstract class ProjectileWeaponItem extends Item {
    public static final Predicate<ItemStack> ARROW_ONLY = stack -> stack.getItem() instanceof ArrowItem;

    protected ProjectileWeaponItem(Properties properties) { super(properties); }

    /** What the weapon can fire from the inventory. */
    public abstract Predicate<ItemStack> getAllSupportedProjectiles();

    /** What the weapon can fire from the other hand. */
    public Predicate<ItemStack> getSupportedHeldProjectiles() { return getAllSupportedProjectiles(); }

    /** NeoForge's form that may look at the weapon stack. */
    public Predicate<ItemStack> getSupportedHeldProjectiles(ItemStack weapon) { return getSupportedHeldProjectiles(); }
}
