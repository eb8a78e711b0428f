// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// Server side of custom payloads. Every payload really goes through its StreamCodec. Entry points for
// the stand-in: CLIENTBOUND (a client subscribes to decoded clientbound payloads), MODDED_CLIENT (which
// players run the mod's client) and receiveFromClient (deliver a serverbound payload).
package net.fabricmc.fabric.api.networking.v1;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Predicate;
import net.fabricmc.fabric.impl.networking.PayloadTypeRegistryImpl;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public final class ServerPlayNetworking {
    private ServerPlayNetworking() {}

    private static final Map<String, PlayPayloadHandler<?>> RECEIVERS = new LinkedHashMap<>();

    /** Gets each clientbound payload as the client decoded it (stand-in hook; default ignores it). */
    public static volatile BiConsumer<ServerPlayer, CustomPacketPayload> CLIENTBOUND = (player, payload) -> {};

    /** Whether a player's client has the mod (and so its channels); set by the stand-in client, default no. */
    public static volatile Predicate<ServerPlayer> MODDED_CLIENT = player -> false;

    /** Whether the modded client has a receiver for a payload type; set by the stand-in client, default yes. */
    public static volatile Predicate<CustomPacketPayload.Type<?>> CLIENT_RECEIVES = type -> true;

    /** Whether the server registered a receiver for a serverbound payload type (the channels it announces). */
    public static synchronized boolean hasReceiver(CustomPacketPayload.Type<?> type) {
        return RECEIVERS.containsKey(type.id().toString());
    }

    public static synchronized <T extends CustomPacketPayload> boolean registerGlobalReceiver(
            CustomPacketPayload.Type<T> type, PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(type.id().toString(), handler) == null;
    }

    public static boolean canSend(ServerPlayer player, CustomPacketPayload.Type<?> type) {
        return PayloadTypeRegistryImpl.CLIENTBOUND_PLAY.has(type) && MODDED_CLIENT.test(player) && CLIENT_RECEIVES.test(type);
    }

    public static PacketSender getSender(ServerPlayer player) {
        return payload -> send(player, payload);
    }

    public static void send(ServerPlayer player, CustomPacketPayload payload) {
        CustomPacketPayload copy = PayloadTypeRegistryImpl.CLIENTBOUND_PLAY.roundTrip(payload, player.registryAccess());
        player.receive("[payload] " + payload.type().id());
        if (MODDED_CLIENT.test(player)) CLIENTBOUND.accept(player, copy);
    }

    /**
     * Delivers a payload sent by the player's client: encoded and decoded through its serverbound
     * codec, then handed to the registered receiver (ignored when none is registered).
     */
    @SuppressWarnings("unchecked")
    public static void receiveFromClient(ServerPlayer player, CustomPacketPayload payload) {
        CustomPacketPayload copy = PayloadTypeRegistryImpl.SERVERBOUND_PLAY.roundTrip(payload, player.registryAccess());
        PlayPayloadHandler<CustomPacketPayload> handler;
        synchronized (ServerPlayNetworking.class) {
            handler = (PlayPayloadHandler<CustomPacketPayload>) RECEIVERS.get(payload.type().id().toString());
        }
        if (handler == null) return;
        handler.receive(copy, new Context() {
            @Override
            public MinecraftServer server() {
                return player.level().getServer();
            }

            @Override
            public ServerPlayer player() {
                return player;
            }
        });
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    public interface Context {
        MinecraftServer server();

        ServerPlayer player();
    }
}
