package dev.dalreto.feedmepackages;

import com.mojang.logging.LogUtils;

import dev.dalreto.feedmepackages.registry.FmpRegistries;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import org.slf4j.Logger;

@Mod("create_feed_me_packages")
public final class FeedMePackages {
    public static final Logger LOGGER = LogUtils.getLogger();

    /** Wires every part that nothing else starts. */
    public FeedMePackages(IEventBus modBus, ModContainer container) {
        FmpRegistries.register(modBus);
        FmpConfig.register(container, modBus);
        LOGGER.info("Create: Feed Me Packages loaded");
    }
}
