// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// A player's connection: packets sent to it become lines the player is shown (ServerPlayer.receive).
package net.minecraft.server.network;

import java.util.function.BiConsumer;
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

    /** Chat, titles, subtitles and sounds are shown; other packets (block updates, passengers, title timing) only update the client's view. */
    public void send(Packet<?> packet) {
        if (packet instanceof ClientboundSystemChatPacket c) player.receive((c.overlay() ? "[overlay] " : "") + c.content().getString());
        else if (packet instanceof ClientboundSetTitleTextPacket t) player.receive("[title] " + t.text().getString());
        else if (packet instanceof ClientboundSetSubtitleTextPacket t) player.receive("[subtitle] " + t.text().getString());
        else if (packet instanceof ClientboundSoundPacket s) player.receive("[sound] " + s.getSound().value().location());
        CLIENT.accept(player, packet);
    }
}
