// Test fake of Construction Wand's mod class, which holds its container registry.
package dev.polaris_light.constructionwand;

import dev.polaris_light.constructionwand.containers.ContainerManager;

public class ConstructionWand {
    /**
     * A single static registry shared by every test; ContainerManager offers no way to unregister
     * a handler.
     */
    public static final ContainerManager containerManager = new ContainerManager();
}
