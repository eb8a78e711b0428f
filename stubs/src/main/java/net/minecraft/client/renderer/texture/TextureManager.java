// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// Textures by id: register replaces (and closes) an older one, release closes and forgets it.
package net.minecraft.client.renderer.texture;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.resources.Identifier;

public class TextureManager {
    private final Map<Identifier, AbstractTexture> byId = new LinkedHashMap<>();

    public void register(Identifier id, AbstractTexture texture) {
        AbstractTexture old = byId.put(id, texture);
        if (old != null && old != texture) old.close();
    }

    public AbstractTexture getTexture(Identifier id) { return byId.get(id); }

    public void release(Identifier id) {
        AbstractTexture t = byId.remove(id);
        if (t != null) t.close();
    }
}
