// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// A player's connection: packets sent to it become lines the player is shown (ServerPlayer.receive);
// its tick kicks a player idle for longer than the server's idle timeout.
package net.minecraft.server.network;

import java.util.function.BiConsumer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    public final ServerPlayer player;

    /** Hands the packets to a connected stand-in client (which takes only its own player's). */
    public static BiConsumer<ServerPlayer, Packet<?>> CLIENT = (p, packet) -> {};

    public ServerGamePacketListenerImpl(ServerPlayer player) { this.player = player; }

    public ServerPlayer getPlayer() { return player; }

    /** The game's idle kick: a player who did nothing for the idle timeout (minutes, 0 = off) is disconnected. */
    public void tick() {
        int minutes = player.getServer().getPlayerIdleTimeout();
        if (minutes > 0 && System.currentTimeMillis() - player.getLastActionTime() > minutes * 60_000L)
            disconnect(Component.literal("You have been idle for too long!"));
    }

    /** Shows the player the reason ("[disconnected] reason") and logs it out. */
    public void disconnect(Component reason) {
        player.receive("[disconnected] " + reason.getString());
        player.getServer().getPlayerList().leave(player);
    }

    /** Chat, titles, subtitles and sounds are shown; other packets (block updates, passengers, title timing) only update the client's view. */
    public void send(Packet<?> packet) {
        if (packet instanceof ClientboundSystemChatPacket c) player.receive((c.overlay() ? "[overlay] " : "") + c.content().getString());
        else if (packet instanceof ClientboundSetTitleTextPacket t) player.receive("[title] " + t.text().getString());
        else if (packet instanceof ClientboundSetSubtitleTextPacket t) player.receive("[subtitle] " + t.text().getString());
        else if (packet instanceof ClientboundSoundPacket s) player.receive("[sound] " + s.getSound().value().location());
        CLIENT.accept(player, packet);
    }
}
