// Stand-in for Create's package items (not served here): one box style is enough for the network stand-in.
package com.simibubi.create.content.logistics.box;

import com.simibubi.create.Create;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

public final class AllPackages {
    private AllPackages() {}

    public static final PackageItem CARDBOARD_BOX = Registry.register(BuiltInRegistries.ITEM,
            ResourceLocation.fromNamespaceAndPath(Create.ID, "cardboard_package_12x12"), new PackageItem(new Item.Properties().stacksTo(1)));
}
