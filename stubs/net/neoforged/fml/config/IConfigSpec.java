// Stand-in for FML's config spec interface (not served here).
package net.neoforged.fml.config;

public interface IConfigSpec {
}
