// Test fake of Construction Wand's registry of container handlers.
package dev.polaris_light.constructionwand.containers;

import dev.polaris_light.constructionwand.api.IContainerHandler;

import java.util.ArrayList;
import java.util.List;

public class ContainerManager {
    /**
     * Keeps handlers in registration order and is open to direct reads.
     */
    public final List<IContainerHandler> handlers = new ArrayList<>();

    /**
     * ArrayList.add always returns true, so duplicates are accepted and register never reports
     * failure.
     */
    public boolean register(IContainerHandler handler) { return handlers.add(handler); }
}
