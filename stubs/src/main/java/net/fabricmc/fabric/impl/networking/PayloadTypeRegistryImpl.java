// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// One direction's payload codecs by id; encodes a payload into a buffer and decodes a fresh copy.
package net.fabricmc.fabric.impl.networking;

import io.netty.buffer.Unpooled;
import java.util.LinkedHashMap;
import java.util.Map;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public final class PayloadTypeRegistryImpl implements PayloadTypeRegistry<RegistryFriendlyByteBuf> {
    public static final PayloadTypeRegistryImpl CLIENTBOUND_PLAY = new PayloadTypeRegistryImpl("clientbound play");
    public static final PayloadTypeRegistryImpl SERVERBOUND_PLAY = new PayloadTypeRegistryImpl("serverbound play");

    private final String name;
    private final Map<String, StreamCodec<? super RegistryFriendlyByteBuf, ?>> codecs = new LinkedHashMap<>();

    private PayloadTypeRegistryImpl(String name) {
        this.name = name;
    }

    @Override
    public synchronized <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type,
                                                                       StreamCodec<? super RegistryFriendlyByteBuf, T> codec) {
        String id = type.id().toString();
        if (codecs.containsKey(id)) throw new IllegalArgumentException("Payload " + id + " is already registered for " + name);
        codecs.put(id, codec);
    }

    public synchronized boolean has(CustomPacketPayload.Type<?> type) {
        return codecs.containsKey(type.id().toString());
    }

    /** Writes the payload with its codec, then reads it back: what the other side would get. */
    @SuppressWarnings("unchecked")
    public <T extends CustomPacketPayload> T roundTrip(T payload, RegistryAccess access) {
        String id = payload.type().id().toString();
        StreamCodec<RegistryFriendlyByteBuf, Object> codec;
        synchronized (this) {
            codec = (StreamCodec<RegistryFriendlyByteBuf, Object>) codecs.get(id);
        }
        if (codec == null) throw new IllegalArgumentException("Payload " + id + " is not registered for " + name);
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), access);
        try {
            codec.encode(buf, payload);
            Object copy = codec.decode(buf);
            if (buf.readableBytes() > 0) {
                throw new IllegalStateException("Payload " + id + " left " + buf.readableBytes() + " unread bytes");
            }
            return (T) copy;
        } finally {
            buf.release();
        }
    }
}
