/*
 * Sends a player's complete home list from server to client as a map from home name to a position
 * string. MAP_CODEC writes the entries as UTF-8 key and value pairs. CODEC wraps it, copying the
 * map into a HashMap on write because the map codec is typed to HashMap.
 */
package com.lanvanix.skills.homes;

import io.netty.buffer.ByteBuf;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record HomesSyncPayload(Map<String, String> homes) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<HomesSyncPayload> TYPE =
            new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("ziellskills", "homes_sync"));
    /**
     * On read, HashMap::new builds the map that becomes the record's homes.
     */
    private static final StreamCodec<ByteBuf, HashMap<String, String>> MAP_CODEC =
            ByteBufCodecs.map(HashMap::new, ByteBufCodecs.STRING_UTF8, ByteBufCodecs.STRING_UTF8);
    public static final StreamCodec<ByteBuf, HomesSyncPayload> CODEC =
            MAP_CODEC.map(HomesSyncPayload::new, p -> new HashMap<>(p.homes()));

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
