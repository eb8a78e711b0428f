// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// One player's advancement progress (ServerPlayer.getAdvancements()); completing one is announced in chat.
package net.minecraft.server;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

public class PlayerAdvancements {
    private final Map<Identifier, AdvancementProgress> progress = new HashMap<>();
    private ServerPlayer player;

    public PlayerAdvancements(ServerPlayer player) { this.player = player; }

    /** The player object changes on respawn; the progress stays. */
    public void setPlayer(ServerPlayer player) { this.player = player; }

    public AdvancementProgress getOrStartProgress(AdvancementHolder advancement) {
        return progress.computeIfAbsent(advancement.id(), k -> new AdvancementProgress(advancement.criteria()));
    }

    public boolean award(AdvancementHolder advancement, String criterion) {
        AdvancementProgress p = getOrStartProgress(advancement);
        boolean wasDone = p.isDone();
        if (!p.grantProgress(criterion)) return false;
        if (!wasDone && p.isDone() && advancement.title() != null) {
            player.getServer().getPlayerList().broadcastSystemMessage(Component.literal(
                    player.getGameProfile().name() + " has made the advancement [" + advancement.title() + "]"), false);
        }
        return true;
    }
}
