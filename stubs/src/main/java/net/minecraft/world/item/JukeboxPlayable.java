// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// Marks a music disc: the jukebox song it plays.
package net.minecraft.world.item;

import com.mojang.serialization.Codec;
import net.minecraft.core.component.ComponentCodecs;
import net.minecraft.resources.Identifier;

public record JukeboxPlayable(Identifier song) {
    public static final Codec<JukeboxPlayable> CODEC = ComponentCodecs.IDENTIFIER.xmap(JukeboxPlayable::new, JukeboxPlayable::song);
}
