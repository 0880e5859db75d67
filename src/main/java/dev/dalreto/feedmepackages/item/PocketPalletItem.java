/*
 * Declares the pocket pallet as a plain item that adds nothing to Item's own behaviour.
 */
package dev.dalreto.feedmepackages.item;

import net.minecraft.world.item.Item;

/** The pocket pallet. Its uses are taken over by PalletService and PalletUse through mixins. */
public class PocketPalletItem extends Item {
    public PocketPalletItem(Properties properties) {
        super(properties);
    }
}
