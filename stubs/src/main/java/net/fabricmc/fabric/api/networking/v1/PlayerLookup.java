// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// Which players see an entity: the others in its level within the server's view distance.
package net.fabricmc.fabric.api.networking.v1;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public final class PlayerLookup {
    private PlayerLookup() {}

    /** Ten chunks, the default view distance. */
    private static final double RANGE = 10 * 16;

    public static Collection<ServerPlayer> tracking(Entity entity) {
        List<ServerPlayer> out = new ArrayList<>();
        if (!(entity.level() instanceof ServerLevel level)) return out;
        for (ServerPlayer p : level.players()) {
            if (p == entity) continue;
            double dx = p.getX() - entity.getX(), dz = p.getZ() - entity.getZ();
            if (Math.max(Math.abs(dx), Math.abs(dz)) <= RANGE) out.add(p);
        }
        return out;
    }
}
