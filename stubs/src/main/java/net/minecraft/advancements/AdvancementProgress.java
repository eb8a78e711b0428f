// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// Which criteria of one advancement a player has completed.
package net.minecraft.advancements;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class AdvancementProgress {
    private final List<String> criteria;
    private final Set<String> done = new LinkedHashSet<>();

    public AdvancementProgress(List<String> criteria) { this.criteria = criteria; }

    /** Done when every criterion is; an advancement without criteria never completes. */
    public boolean isDone() { return !criteria.isEmpty() && done.containsAll(criteria); }

    /** False for an unknown or already granted criterion. */
    public boolean grantProgress(String criterion) { return criteria.contains(criterion) && done.add(criterion); }
}
