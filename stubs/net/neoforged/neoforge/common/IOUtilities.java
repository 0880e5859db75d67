// Stand-in for NeoForge's IO utilities (not served here): the stand-in writes synchronously, so there is
// never pending work to wait for.
package net.neoforged.neoforge.common;

public final class IOUtilities {
    private IOUtilities() {}

    public static void waitUntilIOWorkerComplete() {}
}
