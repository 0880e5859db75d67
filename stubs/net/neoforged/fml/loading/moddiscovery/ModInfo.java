// Stand-in for FML's discovered mod info (not served here).
package net.neoforged.fml.loading.moddiscovery;

public record ModInfo(String modId) {
    public String getModId() { return modId; }
}
