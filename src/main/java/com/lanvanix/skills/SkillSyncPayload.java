/*
 * Carries a player's full skill-XP map from server to client as a custom packet. TYPE identifies
 * the channel, which SkillManager.sync checks before sending. CODEC writes the map as UTF-8 keys
 * with VAR_INT values and builds a new record from a decoded HashMap.
 */
package com.lanvanix.skills;

import io.netty.buffer.ByteBuf;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Server → client: the full skill-XP map. */
public record SkillSyncPayload(Map<String, Integer> xp) implements CustomPacketPayload {
    public static final Type<SkillSyncPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("ziellskills", "skills_sync"));

    private static final StreamCodec<ByteBuf, HashMap<String, Integer>> MAP_CODEC =
            ByteBufCodecs.map(HashMap::new, ByteBufCodecs.STRING_UTF8, ByteBufCodecs.VAR_INT);

    public static final StreamCodec<ByteBuf, SkillSyncPayload> CODEC =
            MAP_CODEC.map(SkillSyncPayload::new, payload -> new HashMap<>(payload.xp()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
