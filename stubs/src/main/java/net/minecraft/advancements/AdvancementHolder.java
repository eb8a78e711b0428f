// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// A loaded advancement: its id, its criterion names (all needed to complete it) and its chat title.
package net.minecraft.advancements;

import java.util.List;
import net.minecraft.resources.Identifier;

/** title is null when the advancement has no display or does not announce to chat. */
public record AdvancementHolder(Identifier id, List<String> criteria, String title) {
}
