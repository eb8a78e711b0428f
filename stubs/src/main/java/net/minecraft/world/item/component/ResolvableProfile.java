// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// The player whose skin a player head shows.
package net.minecraft.world.item.component;

import com.mojang.authlib.GameProfile;
import com.mojang.serialization.Codec;
import java.util.UUID;
import net.minecraft.core.component.ComponentCodecs;
import net.minecraft.nbt.CompoundTag;

public final class ResolvableProfile {
    public static final Codec<ResolvableProfile> CODEC = ComponentCodecs.viaTag(p -> {
        CompoundTag t = new CompoundTag();
        t.putString("id", p.profile.id().toString());
        t.putString("name", p.profile.name());
        return t;
    }, t -> createResolved(new GameProfile(UUID.fromString(t.getStringOr("id", "")), t.getStringOr("name", ""))));

    private final GameProfile profile;

    private ResolvableProfile(GameProfile profile) { this.profile = profile; }

    public static ResolvableProfile createResolved(GameProfile profile) { return new ResolvableProfile(profile); }

    /** A profile known only by its id (the name is looked up later; empty until then). */
    public static ResolvableProfile createUnresolved(UUID id) { return new ResolvableProfile(new GameProfile(id, "")); }

    public GameProfile partialProfile() { return profile; }

    @Override public boolean equals(Object o) { return o instanceof ResolvableProfile r && r.profile.equals(profile); }

    @Override public int hashCode() { return profile.hashCode(); }
}
