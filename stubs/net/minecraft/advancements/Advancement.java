// Stand-in for Minecraft's Advancement (not served here): the names of the criteria that complete it.
package net.minecraft.advancements;

import java.util.Set;

public record Advancement(Set<String> criteria) {}
