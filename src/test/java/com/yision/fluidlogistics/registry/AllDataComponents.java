// Test fake of FluidLogistics' data components; this version keeps a package's fluid in its tank.
package com.yision.fluidlogistics.registry;

/**
 * Declares no components; the private constructor prevents instances.
 */
public final class AllDataComponents {
    private AllDataComponents() {}
}
