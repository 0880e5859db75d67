// Stand-in for Superb Warfare (not served here): the ammo box, an item that holds ammo of several kinds.
package com.atsuishio.superbwarfare.item.ammo;

import net.minecraft.world.item.Item;

public class AmmoBoxItem extends Item {
    public AmmoBoxItem() { super(new Item.Properties().stacksTo(1)); }
}
