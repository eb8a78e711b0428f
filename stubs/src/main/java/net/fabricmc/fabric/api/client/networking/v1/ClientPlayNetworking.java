// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// Client side of custom payloads. send hands the payload to the integrated server (through its
// serverbound codec); clientbound payloads for the client player reach the receivers registered here.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.LinkedHashMap;
import java.util.Map;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

public final class ClientPlayNetworking {
    private ClientPlayNetworking() {}

    private static final Map<String, PlayPayloadHandler<?>> RECEIVERS = new LinkedHashMap<>();

    public static synchronized <T extends CustomPacketPayload> boolean registerGlobalReceiver(
            CustomPacketPayload.Type<T> type, PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(type.id().toString(), handler) == null;
    }

    /** Whether a receiver for this clientbound type is registered. */
    public static synchronized boolean hasReceiver(CustomPacketPayload.Type<?> type) {
        return RECEIVERS.containsKey(type.id().toString());
    }

    /** True while connected to a server that registered a receiver for this type. */
    public static boolean canSend(CustomPacketPayload.Type<?> type) {
        return Minecraft.getInstance().serverPlayer() != null && ServerPlayNetworking.hasReceiver(type);
    }

    public static void send(CustomPacketPayload payload) {
        ServerPlayer sp = Minecraft.getInstance().serverPlayer();
        if (sp == null) throw new IllegalStateException("Cannot send payloads while not in game");
        ServerPlayNetworking.receiveFromClient(sp, payload);
    }

    /** Delivers a (decoded) clientbound payload to its receiver; ignored when there is none. */
    @SuppressWarnings("unchecked")
    public static void deliver(CustomPacketPayload payload) {
        PlayPayloadHandler<CustomPacketPayload> handler;
        synchronized (ClientPlayNetworking.class) {
            handler = (PlayPayloadHandler<CustomPacketPayload>) RECEIVERS.get(payload.type().id().toString());
        }
        Minecraft mc = Minecraft.getInstance();
        if (handler == null || mc.player == null) return;
        LocalPlayer player = mc.player;
        handler.receive(payload, new Context() {
            @Override public Minecraft client() { return mc; }
            @Override public LocalPlayer player() { return player; }
            @Override public PacketSender responseSender() { return ClientPlayNetworking::send; }
        });
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    public interface Context {
        Minecraft client();

        LocalPlayer player();

        PacketSender responseSender();
    }
}
