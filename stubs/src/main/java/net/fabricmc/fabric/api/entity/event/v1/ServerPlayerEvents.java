// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// JOIN / LEAVE fire from the player list; AFTER_RESPAWN after the respawned ServerPlayer replaces the old one.
package net.fabricmc.fabric.api.entity.event.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.fabricmc.fabric.impl.attachment.AttachmentStore;
import net.minecraft.server.level.ServerPlayer;

public final class ServerPlayerEvents {
    private ServerPlayerEvents() {}

    public static final Event<AfterRespawn> AFTER_RESPAWN = EventFactory.createArrayBacked(AfterRespawn.class,
            listeners -> (oldPlayer, newPlayer, alive) -> {
                // Attachments move to the new player first (on death only the copyOnDeath ones),
                // as Fabric does while the player is copied, so listeners already see them.
                AttachmentStore.transfer(oldPlayer, newPlayer, !alive);
                for (AfterRespawn l : listeners) l.afterRespawn(oldPlayer, newPlayer, alive);
            });

    public static final Event<Join> JOIN = EventFactory.createArrayBacked(Join.class,
            listeners -> player -> { for (Join l : listeners) l.onJoin(player); });

    public static final Event<Leave> LEAVE = EventFactory.createArrayBacked(Leave.class,
            listeners -> player -> { for (Leave l : listeners) l.onLeave(player); });

    @FunctionalInterface
    public interface AfterRespawn { void afterRespawn(ServerPlayer oldPlayer, ServerPlayer newPlayer, boolean alive); }

    @FunctionalInterface
    public interface Join { void onJoin(ServerPlayer player); }

    @FunctionalInterface
    public interface Leave { void onLeave(ServerPlayer player); }
}
