// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// Built-in resource packs shipped inside a mod (its resourcepacks/<path> folder) are offered in the
// client's pack repository under the id "namespace:path".
package net.fabricmc.fabric.api.resource.v1;

import net.fabricmc.fabric.api.resource.v1.pack.PackActivationType;
import net.fabricmc.loader.api.ModContainer;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.repository.Pack;

public final class ResourceLoader {
    private ResourceLoader() {}

    /** False (and nothing registered) when the mod has no resourcepacks/<path> folder. */
    public static boolean registerBuiltinPack(Identifier id, ModContainer container, Component displayName,
                                              PackActivationType activationType) {
        String dir = "resourcepacks/" + id.getPath() + "/";
        ClassLoader cl = ResourceLoader.class.getClassLoader();
        if (cl.getResource(dir + "pack.mcmeta") == null && cl.getResource(dir) == null) return false;
        Minecraft.getInstance().getResourcePackRepository().addPack(
                new Pack(id.toString(), displayName, activationType == PackActivationType.ALWAYS_ENABLED),
                activationType.isEnabledByDefault());
        return true;
    }
}
