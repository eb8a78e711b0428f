// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// An asset the client loads by id; a texture asset also names its texture path.
package net.minecraft.core;

import net.minecraft.resources.Identifier;

public interface ClientAsset {
    Identifier id();

    interface Texture extends ClientAsset {
        Identifier texturePath();
    }

    record ResourceTexture(Identifier id, Identifier texturePath) implements Texture {
    }
}
