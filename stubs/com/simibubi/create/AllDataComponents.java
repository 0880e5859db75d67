// Stand-in for Create's data components (not served here): the ones a package box carries.
package com.simibubi.create;

import com.mojang.serialization.Codec;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemContainerContents;

public final class AllDataComponents {
    private AllDataComponents() {}

    public static final DataComponentType<ItemContainerContents> PACKAGE_CONTENTS = register("package_contents", ItemContainerContents.CODEC);
    public static final DataComponentType<String> PACKAGE_ADDRESS = register("package_address", Codec.STRING);
    /** The order fragment: order id, link index, final link, fragment index, final fragment. */
    public static final DataComponentType<CustomData> PACKAGE_ORDER_DATA = register("package_order_data", CustomData.CODEC);

    private static <T> DataComponentType<T> register(String name, Codec<T> codec) {
        return Registry.register(BuiltInRegistries.DATA_COMPONENT_TYPE, ResourceLocation.fromNamespaceAndPath(Create.ID, name),
                DataComponentType.<T>builder().persistent(codec).build());
    }
}
