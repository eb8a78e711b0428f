// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// A named place inside the world folder; MinecraftServer.getWorldPath resolves it.
package net.minecraft.world.level.storage;

public class LevelResource {
    public static final LevelResource ROOT = new LevelResource(".");

    private final String id;

    public LevelResource(String id) { this.id = id; }

    public String getId() { return id; }
}
