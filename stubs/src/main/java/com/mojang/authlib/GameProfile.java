// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// A player's account identity: UUID and name.
package com.mojang.authlib;

import java.util.UUID;

public record GameProfile(UUID id, String name) {
}
