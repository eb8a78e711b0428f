// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// GAME fires for each system (game) message the client player receives, with its overlay flag.
package net.fabricmc.fabric.api.client.message.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.network.chat.Component;

public final class ClientReceiveMessageEvents {
    private ClientReceiveMessageEvents() {}

    public static final Event<Game> GAME = EventFactory.createArrayBacked(Game.class,
            listeners -> (message, overlay) -> { for (Game l : listeners) l.onReceiveGameMessage(message, overlay); });

    @FunctionalInterface
    public interface Game { void onReceiveGameMessage(Component message, boolean overlay); }
}
