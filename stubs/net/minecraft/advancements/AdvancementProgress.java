// Stand-in for Minecraft's AdvancementProgress (not served here): the criteria a player has completed.
package net.minecraft.advancements;

import java.util.HashSet;
import java.util.Set;

public class AdvancementProgress {
    private final Set<String> criteria;
    private final Set<String> done = new HashSet<>();

    public AdvancementProgress(Set<String> criteria) { this.criteria = Set.copyOf(criteria); }

    /** True when the criterion exists and was not yet done. */
    public boolean grantProgress(String criterion) { return criteria.contains(criterion) && done.add(criterion); }

    /**
     * Needs every criterion, while vanilla needs one per requirement group.
     */
    public boolean isDone() { return !criteria.isEmpty() && done.containsAll(criteria); }
}
